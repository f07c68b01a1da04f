/*
 * Adapts a HoneywellUsbReader to the BarCodeReader interface through a small connection state
 * machine of IDLE, CONNECTING and CONNECTED. Requests that need the device, such as setEnabled and
 * setKbMode, go through runWhenReady. It runs them at once when connected, or queues them and
 * starts listening. The listener's Connected notification drains that queue in order and then
 * marks the state CONNECTED. Scanned data is handed to the registered BarcodeReadCallback, and
 * registering a non-null callback is another way a connection is started. The lock object guards
 * connectState, runOnConnect and onReadCallback, which are shared between caller threads and
 * reader callbacks.
 */
package com.brivetor.device.paypoint2_0;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import scanner.usb.HoneywellUsbReader;

import com.brivetor.device.enums.BeepType;
import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;
import com.brivetor.device.peripherals.BarCodeReader;
import com.jalmetro.paypoint.register2.barcodereader.BarcodeReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class BarCodeReaderImpl implements BarCodeReader{

    private static final String TAG = "BarCodeReaderImpl";
    /**
     * Used by sendCommandInternal: every command gets this timeout, and the reply buffer is
     * allocated at REPLY_BUFSIZE bytes, with that length passed as the limit.
     */
    private static final int COMMAND_TIMEOUT = 500;
    private static final int REPLY_BUFSIZE = 512;
    /**
     * Arguments for bcrCon.setTriggerMode: setEnabled(true) sends PRESENTATION_MODE and
     * setEnabled(false) sends TRIGGER_MODE.
     */
    private static final byte TRIGGER_MODE = 0;
    private static final byte PRESENTATION_MODE = 3;
    /**
     * IDLE means listening has not been started, CONNECTING means startListening was called but no
     * Connected event has arrived yet, and CONNECTED is set after the queued work has run.
     */
    private enum ConnectState { IDLE, CONNECTING, CONNECTED};

    /**
     * A single instance is passed as all three listeners to the HoneywellUsbReader, so every
     * reader event for this object arrives here.
     */
    private class HEDCListener implements HoneywellUsbReader.BarcodeDataListener, HoneywellUsbReader.ConnectionStateListener, HoneywellUsbReader.ImageDataListener{

        @Override
        public void OnBarcodeData(byte[] barcodeData, int dataLength) {
            debugConnectState("Received barcode data");
            BarcodeReadCallback callback;
            // The callback reference is read under lock but invoked outside it, so a slow or
            // re-entrant callback does not hold the lock that setBarcodeReadCallback and
            // sendCommand need.
            synchronized (lock) {
                callback = onReadCallback;
            }
            if(callback != null) {
                // Only the first dataLength bytes are kept: a 512-byte buffer holding a 12-byte
                // scan gives the callback a new 12-byte array.
                byte[] data = Arrays.copyOf(barcodeData, dataLength);

                callback.onBarcodeRead(data);
            }
        }

        @Override
        public void OnConnectionStateEvent(HoneywellUsbReader.ConnectionState connectionState) {
            synchronized (lock) {
                if (connectionState == HoneywellUsbReader.ConnectionState.Connected) {
                    debugConnectState("Received Connect notification");
                    // Queued actions run here, still under lock and before connectState becomes
                    // CONNECTED. That is why they call sendCommandInternal or bcrCon directly:
                    // sendCommand would see a state other than CONNECTED and return null.
                    while (!runOnConnect.isEmpty()) {
                        runOnConnect.poll().run();
                    }
                    connectState = ConnectState.CONNECTED;
                    if (onReadCallback == null) {
                        //No read callback registered
                        disconnect();
                    }
                } else {
                    //Any other state is treated as a disconnect
                    debugConnectState("Received Disconnect notification");
                    Log.e(TAG, "Received disconnect from Barcode device!");
                    //Transition Back to IDLE
                    connectState = ConnectState.IDLE;
                    //Clear any pending connect actions
                    runOnConnect.clear();
                }
            }

            debugConnectState("Exiting notification");
        }

        @Override
        public void OnImageData(byte[] data, int dataSize) {
           //NOP
        }
    }

    Context mContext;
    private boolean isEnabled = false;
    /**
     * Guarded by lock; only connect and the connection-state handler assign it.
     */
    private ConnectState connectState = ConnectState.IDLE;
    private HEDCListener hedcListener = new HEDCListener();
    private HoneywellUsbReader bcrCon;
    /**
     * FIFO of device actions deferred until the Connected event. It is guarded by lock, and it is
     * emptied either by running each action on Connected or by clearing it on any other state,
     * which drops requests made during a failed attempt.
     */
    private Queue<Runnable> runOnConnect = new LinkedList<>();
    private BarcodeReadCallback onReadCallback = null;
    /**
     * Monitor for connectState, runOnConnect and onReadCallback; connect does not lock and relies
     * on its callers already holding it.
     */
    private final Object lock = new Object();
    BarcodeReader barcodeReader;

    public BarCodeReaderImpl(Context context)
    {
        mContext = context;

        barcodeReader = new BarcodeReader(context);
        // The same HEDCListener is registered for barcode data, connection state and image data.
        bcrCon = new HoneywellUsbReader(context, hedcListener, hedcListener, hedcListener);

    }

    @Override
    public void beep(BeepType type) {

    }

    @Override
    public void setEnabled(boolean enable) {
        debugConnectState("Setting BCR " + (enable ? "enabled" : "disabled"));
        // The flag is set at once, so getStatus reports the requested state even while the
        // trigger-mode command is still queued waiting for a connection.
        isEnabled = enable;

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if(enable) {
                    bcrCon.setTriggerMode(PRESENTATION_MODE);
                } else {
                    bcrCon.setTriggerMode(TRIGGER_MODE);
                }
            }
        });
    }

    @Override
    public void setTriggerMode(TriggerMode triggerMode) {

    }

    @Override
    public Status getStatus() {

        return isEnabled? Status.ENABLED: Status.DISABLED;

    }

    @Override
    public String getModelName() {
        // Returns the same fixed platform name whatever device is attached.
        return EloPlatform.PAYPOINT_REFRESH.toString();
    }

    @Override
    public String getFirmwareVersion() throws UnsupportedPeripheralMethodException {
        throw new UnsupportedPeripheralMethodException("Firmware Version not available in platform", "getFirmwareVersion", "Bar Code Reader");
    }
    @Override

    public void  setKbMode() {
        debugConnectState("Setting Keyboard Mode ");
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The command bytes come from getBytes with the platform default charset; the
                // reply from sendCommandInternal is discarded.
                byte[] changeToKbCommand = "TERMID124.".getBytes();
                sendCommandInternal(changeToKbCommand);

                Log.d(TAG, "Sent Change-to-keyboard command");
            }
        });
    }

    /**
     * Reads current USB Devices and determines which are BCR Keyboard Devices
     * based on their vendor and product IDs.
     * @return TRUE if Barcode Scanner is currently in Keyboard mode
     */
    @Override
    public boolean isKbMode() {
        final int KB_VENDOR_ID = 3118;
        final int KB_PRODUCT_ID = 3649;

        final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // Any attached USB device matching both IDs counts. With no devices the loop does not run
        // and false is returned. bcrCon is not consulted.
        for (UsbDevice device : deviceList.values()) {
            final int vid = device.getVendorId();
            final int pid = device.getProductId();

            if(vid == KB_VENDOR_ID && pid == KB_PRODUCT_ID)
            {
                Log.d(TAG, "Device in keyboard mode found");
                return true;
            }
        }
        Log.d(TAG, "Device in keyboard mode not found");
        return false;
    }


    @Override
    public void setBarcodeReadCallback(BarcodeReadCallback readCallback) {
        // A non-null callback starts a connection if the state is IDLE; the Connected handler
        // checks onReadCallback again after draining queued work.
        synchronized (lock) {
            onReadCallback = readCallback;
            if (readCallback == null) {
                disconnect();
            } else {
                connect();
            }
        }
    }

    @Override
    public byte[] sendCommand(byte[] bcrCommand) {

        synchronized (lock) {
            // Null is returned both here when not connected and from sendCommandInternal when the
            // reader reports a non-zero result, so callers cannot tell the two cases apart.
            if (connectState != ConnectState.CONNECTED) {
                return null;
            }

            return sendCommandInternal(bcrCommand);
        }
    }

    private byte[] sendCommandInternal(byte[] bcrCommand){
        byte[] replyBuffer = new byte[REPLY_BUFSIZE];
        // A single-element array acts as an out parameter for the reply length that the reader
        // writes.
        final int[] replySize = new int[1];
        int hr = bcrCon.sendCommand(bcrCommand, bcrCommand.length,
                replyBuffer, replyBuffer.length, replySize,
                COMMAND_TIMEOUT);
        // Zero is treated as success. The reply is trimmed to replySize[0], so a 20-byte reply
        // yields a 20-byte array rather than 512 bytes.
        if (hr == 0) {
            return Arrays.copyOf(replyBuffer, replySize[0]);
        }
        return null;
    }

    private void runWhenReady(final Runnable r){
        synchronized (lock) {
            // When already connected, the action runs on the calling thread while holding lock.
            // Otherwise it is queued and connect is called; connect starts listening only from
            // IDLE, so several requests made during CONNECTING share one startListening.
            if (connectState == ConnectState.CONNECTED) {
                //Already connected, run immediately
                r.run();
            } else {
                //Defer the operation until connected
                runOnConnect.offer(r);
                connect();
            }
        }
    }


    private void connect() {
        debugConnectState("Attempting connect");

        // CONNECTING and CONNECTED are left alone, so repeated calls do not restart listening;
        // because callers hold lock, this check and set happen together.
        if (connectState == ConnectState.IDLE) {
            connectState = ConnectState.CONNECTING;
            bcrCon.startListening(mContext);
        }
        debugConnectState("Exiting Connect");
    }


    private void disconnect() {
        debugConnectState("Disconnect requested, but not disconnecting");
    }

    private void debugConnectState(String message){
        // CB shows T when a read callback is registered and F otherwise.
        Log.d(TAG, "State: " + connectState.toString() + ", CB: " + (onReadCallback == null ? "F" : "T") + ".  " + message);
    }

}
