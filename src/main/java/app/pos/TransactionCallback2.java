package app.pos;

import app.pos.transaction.DeviceInfo2;
import app.pos.transaction.TransactionRequest2;
import app.pos.transaction.TransactionResult2;

import java.util.List;

/**
 * Listener for transaction progress; onReady carries no details, unlike onResult and onFinished,
 * which each pass a TransactionResult2.
 */
public interface TransactionCallback2 {

    void onStart();

    void onMessage(final String message);

    void onResult(final TransactionResult2 data);

    void onRequest(final TransactionRequest2 data);

    void onDeviceInfo(final DeviceInfo2 data);

    void onReady();

    void onFinished(final TransactionResult2 data);

    void onStop();

    void onDevices(final List<String> data);
}
