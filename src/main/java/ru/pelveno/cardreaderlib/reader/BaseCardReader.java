/*
 * Shared base for card readers that holds the Android context, the caller's event listener and the
 * current transaction handler, and keeps a connected flag in step with reader events. Subclasses
 * turn their device callbacks into onStarted, onStopped and onError, which update the flag first
 * and then forward to the listener; onDevicesFound only forwards. The default device, permission
 * and stop methods do little or nothing, and both readers here override them.
 */
package ru.pelveno.cardreaderlib.reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.cardreaderlib.callbacks.ReaderCallback;
import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.callbacks.TransactionCallback2;

public abstract class BaseCardReader implements ReaderEventListener {
    protected List<String> devices;
    protected Context context;
    protected TransactionCallback2 handler;
    protected ReaderCallback resultHandler;
    private ReaderEventListener callback;
    /**
     * True between onStarted and the next onStopped or onError; UsbCardReader disconnects only
     * while it is set.
     */
    protected boolean connected = false;

    public BaseCardReader(Context context, ReaderEventListener callback) {
        this.context = context;
        this.callback = callback;
        this.connected = false;
    }

    public void initDevices() {

        devices = new ArrayList<>();
    }

    public void stopOperation() {

    }

    public void setHandlerForTransaction(TransactionRecord transactionRecord, TransactionCallback2 handler) {
        this.handler = handler;
    }

    public void onRequest(TransactionCallback2 handler) {
        this.handler = handler;
    }

    public void requestPermission(String deviceName) {

    }

    @Override
    public void onStarted() {
        this.connected = true;
        if (callback != null) callback.onStarted();
    }

    @Override
    public void onStopped() {
        this.connected = false;
        if (callback != null) callback.onStopped();
    }

    @Override
    public void onError() {
        this.connected = false;
        if (callback != null) callback.onError();
    }

    @Override
    public void onDevicesFound(HashMap<String, UsbDevice> deviceList) {
        if (callback != null) callback.onDevicesFound(deviceList);
    }

}
