/*
 * Card reader over Android USB host mode, talking to the device through a CardReaderManager
 * protocol. The expected order is initDevices, which lists attached devices and builds a name
 * lookup, then requestPermission for a chosen name, whose broadcast reply connects the protocol.
 * Protocol callbacks then raise the base-class started, stopped and error events. Transactions and
 * reconciliations are mapped to requests and dispatched, and each received receipt is encoded with
 * the remembered operation type and passed to the handler.
 */
package ru.pelveno.cardreaderlib.reader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelveno.cardreaderlib.extract.FieldExtractor;
import ru.pelveno.cardreaderlib.extract.PaymentFieldExtractor;
import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.callbacks.ReaderHandler;
import ru.pelveno.cardreaderlib.callbacks.TransactionCallback2;
import ru.pelveno.cardreaderlib.readers.requests.TransactionRequestMapper;
import ru.pelveno.cardreaderlib.readers.usb.converters.UsbDeviceNameConverter;
import ru.pelveno.cardreaderlib.readers.usb.lists.UsbDeviceListFinder;
import ru.pelveno.cardreaderlib.readers.host.TransactionTypeMapper;
import ru.pelveno.cardreaderlib.readers.host.usb.HostRequestEncoder;
import ru.pelveno.cardreaderlib.types.OperationType;
import ru.pelveno.usb.ReaderCallback;
import ru.pelveno.usb.CardReaderManager;
import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.model.TransactionReceipt;

public class UsbCardReader extends BaseCardReader implements ReaderCallback {

    UsbManager usbManager;
    UsbDevice usbDevice;
    /**
     * Set in requestPermission; the permission receiver looks the device up again by this key.
     */
    String selectedDeviceName = "";
    private ReaderHandler responseSink;
    private OperationType operation;
    private CardReaderManager protocol;
    private UsbDeviceListFinder deviceFinder;

    private UsbCardReader(Context context, ReaderEventListener listener) {
        super(context, listener);
    }

    /**
     * The protocol is created with this reader as its callback and initialized before the reader
     * is returned.
     */
    public static UsbCardReader create(Context context, ReaderEventListener listener) {
        UsbCardReader reader = new UsbCardReader(context, listener);
        reader.protocol = new CardReaderManager(reader);
        reader.protocol.init();
        return reader;
    }

    @Override
    public void initDevices() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        List<UsbDevice> commonList = new ArrayList(deviceList.values());
        List<String> devices = new ArrayList(deviceList.keySet());
        deviceFinder = new UsbDeviceListFinder(commonList, new UsbDeviceNameConverter());
        // Listeners get the map even when it is empty; the empty case is only logged.
        onDevicesFound(deviceList);
        if (devices.isEmpty()) {
            Log.e("CardReaderD200", "No available connected devices");
        }
    }

    @Override
    public void requestPermission(String deviceName) {
        // Does nothing until initDevices has built the lookup, which also sets the usbManager used
        // below.
        if (deviceFinder != null) {
            selectedDeviceName = deviceName;
            // Registered on each call; the receiver unregisters itself once it handles a
            // permission reply.
            context.registerReceiver(permissionReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.android.example.USB_PERMISSION"), 0);
            // Kept so the receiver can check that the lookup found a device before connecting.
            usbDevice = deviceFinder.findByKey(deviceName);
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    @Override
    public void stopOperation() {
        // Disconnects only while the connected flag is set, so a stop before connection does
        // nothing.
        if (connected) protocol.disconnect();
    }

    @Override
    public void setHandlerForTransaction(TransactionRecord transactionRecord, TransactionCallback2 handler) {
        super.setHandlerForTransaction(transactionRecord, handler);
        // Remembered before dispatch because onPacket maps it when encoding the receipt.
        operation = transactionRecord.getTransactionType();
        protocol.dispatch(new TransactionRequestMapper()
                .mapTransaction(transactionRecord));
    }

    /**
     * Event listener for reconciliation request
     *
     * @param responseSink - request callback for result
     */
    @Override
    public void onRequest(TransactionCallback2 responseSink) {
        super.onRequest(responseSink);
        sendReconciliation();
    }

    private void sendReconciliation(){
        TransactionRecord transactionRecord = new TransactionRecord();
        // The reconciliation record carries only a track2 of "0" and the RECONCILIATION type.
        transactionRecord.setTrack2("0");
        transactionRecord.setTransactionType(OperationType.RECONCILIATION);
        this.operation = transactionRecord.getTransactionType();
        protocol.dispatch(new TransactionRequestMapper()
                .mapTransaction(transactionRecord));
    }

    /**
     * Device connected event
     */
    @Override
    public void onConnected() {
        onStarted();
    }

    public void cancelOperation(String errorMessage) {
        // Disconnects the protocol, then raises onError, which clears the connected flag.
        protocol.disconnect();
        onError();
    }

    @Override
    public void onError2() {
        onError();
    }


    @Override
    public void onDisconnected() {
        onStopped();
    }

    @Override
    public void onSessionEvent(TerminalId params) {
        // Only the first extraction step runs here, and the result is delivered only while
        // responseSink is set.
        FieldExtractor fieldExtractor = new PaymentFieldExtractor();
        fieldExtractor.extractFirst(params);
        if (responseSink != null) responseSink.handle(fieldExtractor);
    }

    @Override
    public void onPacket(TransactionReceipt response) {
        // Requires a handler from setHandlerForTransaction or onRequest.
        handler.onTransactionCompleted(new HostRequestEncoder()
                .encode(response, new TransactionTypeMapper().mapTransactionType(operation)));
    }


    /**
     * Handles the system's reply to requestPermission for the selected device and then unregisters
     * itself; intents with other actions are ignored and leave it registered.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // A missing extra counts as denied.
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        if (usbDevice != null) {
                            // Connects with the device found again by the stored name rather than
                            // with the usbDevice field.
                            protocol.connect(deviceFinder.findByKey(selectedDeviceName), usbManager);
                        }
                    } else {
                        Log.d("CardReaderD200", "permission denied for device " + selectedDeviceName);
                        // A denial disconnects the protocol and reports an error to the listener.
                        cancelOperation("Permission denied for device");
                    }
                }
                context.unregisterReceiver(permissionReceiver);
            }
        }
    };
}
