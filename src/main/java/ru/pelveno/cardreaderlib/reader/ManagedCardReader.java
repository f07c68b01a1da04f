/*
 * Card reader driven by a PaymentController: it creates and initializes the controller with itself
 * as the callback, turns reader commands into controller calls, and turns controller callbacks
 * into base-class events. A transaction starts in setHandlerForTransaction or onRequest, which
 * store the caller's handler and the operation type and then send a mapped request. onResult and
 * onFinished later encode the controller's result with that type and deliver it to the handler.
 * Any controller message is treated as a failure.
 */
package ru.pelveno.cardreaderlib.reader;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.pos.PaymentController;
import app.pos.transaction.DeviceInfo2;
import app.pos.transaction.TransactionRequest2;
import app.pos.transaction.TransactionResult2;
import ru.pelveno.cardreaderlib.extract.FieldExtractor;
import ru.pelveno.cardreaderlib.extract.ReversalFieldExtractor;
import ru.pelveno.cardreaderlib.model.MerchantListResult;
import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.callbacks.ReaderHandler;
import ru.pelveno.cardreaderlib.callbacks.TransactionCallback2;
import ru.pelveno.cardreaderlib.readers.requests.FullTransactionRequestMapper;
import ru.pelveno.cardreaderlib.readers.host.TransactionTypeMapper;
import ru.pelveno.cardreaderlib.readers.host.pos.HostEventEncoder;
import ru.pelveno.cardreaderlib.types.OperationType;

public class ManagedCardReader extends BaseCardReader implements app.pos.TransactionCallback2 {
    private ReaderHandler readerHandler;
    private PaymentController reader;
    private OperationType operation;

    private ManagedCardReader(Context context, ReaderEventListener listener) {
        super(context, listener);
    }

    /**
     * Instances come only from here, so the controller is always initialized with this reader as
     * its callback.
     */
    public static ManagedCardReader create(Context context, ReaderEventListener listener) {
        ManagedCardReader reader = new ManagedCardReader(context, listener);
        reader.reader = new PaymentController();
        reader.reader.initialize(context, reader);
        return reader;
    }

    @Override
    public void initDevices() {
        reader.onStart();
    }

    @Override
    public void requestPermission(String deviceName) {
        // The device name is passed to the controller as a message; no Android permission request
        // is made here.
        reader.onMessage(deviceName);
    }

    @Override
    public void stopOperation() {
        reader.onStop();
    }

    @Override
    public void setHandlerForTransaction(TransactionRecord transactionRecord, TransactionCallback2 handler) {
        super.setHandlerForTransaction(transactionRecord, handler);
        // Stored before the request goes out because onResult and onFinished map this type when
        // encoding the result.
        operation = transactionRecord.getTransactionType();
        reader.processTransaction(new FullTransactionRequestMapper()
                .mapFullTransaction(transactionRecord));
    }

    @Override
    public void onRequest(TransactionCallback2 responseSink){
        super.onRequest(responseSink);
        this.handler = responseSink;
        sendReconciliation();
    }

    /**
     * Builds a record carrying only the RECONCILIATION type, remembers that type for result
     * encoding, and sends it through the same full mapper as a normal transaction.
     */
    public void sendReconciliation(){
        TransactionRecord transactionRecord = new TransactionRecord();
        transactionRecord.setTransactionType(OperationType.RECONCILIATION);
        this.operation = transactionRecord.getTransactionType();

        reader.processTransaction(new FullTransactionRequestMapper()
                .mapFullTransaction(transactionRecord));
    }

    /**
     * Device connected event
     */
    @Override
    public void onStart() {
        onStarted();
    }

    @Override
    public void onMessage(String message) {
        // Any controller message stops the controller and reports an error, which clears the
        // connected flag.
        reader.onStop();
        onError();
    }

    /**
     * Device disconnected event
     */
    @Override
    public void onStop() {
        onStopped();
    }


    /**
     * Event listener for device search request
     *
     * @param deviceList - list of connected available devices
     */
    @Override
    public void onDevices(List<String> deviceList) {
        // The controller's list is not passed on; listeners receive an empty map.
        onDevicesFound(new HashMap<>());
    }

    @Override
    public void onDeviceInfo(DeviceInfo2 params) {
        // Both extraction steps run on the same extractor before it is handed on; nothing is
        // delivered while readerHandler is null.
        FieldExtractor fieldExtractor = new ReversalFieldExtractor();
        fieldExtractor.extractFirst(params);
        fieldExtractor.extractSecond(params);
        if (readerHandler != null) {
            readerHandler.handle(fieldExtractor);
        }
    }

    @Override
    public void onResult(TransactionResult2 response) {
        // Requires a handler from setHandlerForTransaction or onRequest; the result is encoded
        // with the stored operation type after mapping it to the host's type.
        handler.onTransactionCompleted(new HostEventEncoder()
                .encode(response, new TransactionTypeMapper().mapTransactionType(operation)));

    }

    @Override
    public void onFinished(TransactionResult2 transactionResult) {
        // Handled exactly like onResult.
        handler.onTransactionCompleted(new HostEventEncoder()
                .encode(transactionResult, new TransactionTypeMapper().mapTransactionType(operation)));
    }

    /**
     * Passes the merchant list to the result handler when it has any data
     *
     * @param transactionRequest - merchant list and result code
     */
    @Override
    public void onRequest(TransactionRequest2 transactionRequest) {
        // Controller callback, separate from onRequest(TransactionCallback2). It passes when either
        // parameters or type is present, so the other may be null.
        if (transactionRequest != null &&
                (transactionRequest.getParameters() != null || transactionRequest.getType() != null)) {
            // The parameters become the merchant list and the type string becomes the result code.
            resultHandler.attachListener(new MerchantListResult(transactionRequest.getParameters(),
                    transactionRequest.getType()));
        }
    }

    @Override
    public void onReady() {
        resultHandler.onReady();
    }
}
