/*
 * Implements the three HoneywellUsbReader listener interfaces, and each callback only writes a
 * debug log line under TAG; the barcode and image bytes are never read, and the connection state
 * is logged through its toString.
 */
package com.brivetor.device.paypoint2_0;

import android.util.Log;

import scanner.usb.HoneywellUsbReader;

public class BCR_Callbacks implements HoneywellUsbReader.BarcodeDataListener, HoneywellUsbReader.ConnectionStateListener, HoneywellUsbReader.ImageDataListener {

    String TAG = "BCR_Callbacks";
    @Override
    public void OnBarcodeData(byte[] data, int dataSize) {
        Log.d(TAG, "OnBarcodeData Received");
    }

    @Override
    public void OnImageData(byte[] data, int dataSize) {
        Log.d(TAG, "OnImageData Received");
    }

    @Override
    public void OnConnectionStateEvent(HoneywellUsbReader.ConnectionState connectionState) {
        Log.d(TAG, "OnConnectionStateEvent Received, " + connectionState.toString());
    }
}
