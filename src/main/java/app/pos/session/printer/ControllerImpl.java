/*
 * Implements Controller so that each method first calls ensureReady on the gate and then passes
 * its argument to one TransactionCallback2 method. submitCard goes to onResult, submitReceipt to
 * onDeviceInfo and submitError to onRequest.
 */
package app.pos.session.printer;

import app.pos.TransactionCallback2;
import app.pos.transaction.DeviceInfo2;
import app.pos.transaction.TransactionRequest2;
import app.pos.transaction.TransactionResult2;

public class ControllerImpl implements Controller {

    /**
     * May be null; each method then only calls the gate and reports nothing.
     */
    private TransactionCallback2 callback;
    private Gate gate;

    public ControllerImpl(TransactionCallback2 callback, Gate gate) {
        this.callback = callback;
        this.gate = gate;
    }

    @Override
    public void ensureReady() {
        // Delegates to the gate; when the gate is a PclTerminal, this releases that terminal's
        // BusyFlag.
        gate.ensureReady();
    }

    @Override
    public void submitCard(TransactionResult2 result2) {
        // The gate is called before the null check, so it runs even when no callback is set.
        ensureReady();
        if (null != callback) {
            callback.onResult(result2);
        }
    }

    @Override
    public void submitReceipt(DeviceInfo2 info2) {
        ensureReady();
        if (null != callback) {
            callback.onDeviceInfo(info2);
        }
    }

    @Override
    public void submitError(TransactionRequest2 error2) {
        ensureReady();
        if (null != callback) {
            callback.onRequest(error2);
        }
    }

    /**
     * finish reports through onReady, and retry through onFinished.
     */
    @Override
    public void finish() {
        ensureReady();
        if (null != callback) {
            callback.onReady();
        }
    }

    @Override
    public void retry(TransactionResult2 result2) {
        ensureReady();
        if (null != callback) {
            callback.onFinished(result2);
        }
    }
}
