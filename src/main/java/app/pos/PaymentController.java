/*
 * Wires the payment stack together and forwards lifecycle calls to it. initialize must run first.
 * It prepares the Bluetooth adapter and creates the shared terminal session. It then builds the
 * print controller, the dispatcher and the connection service around that session, and all of them
 * hold it. Before initialize, the other methods do nothing except the amount check in
 * processTransaction. onStart and onStop only act when the connection state calls for it.
 * processTransaction dispatches at most one transaction at a time, gated by the session's busy
 * flag.
 */
package app.pos;

import android.content.Context;

import app.pos.connection.PaymentService;
import app.pos.connection.PaymentServiceImpl;
import app.pos.session.PclTerminal;
import app.pos.session.callback.PaymentListenerAdapter;
import app.pos.session.guard.TriggerImpl;
import app.pos.session.printer.ControllerImpl;
import app.pos.transaction.TransactionInputData;
import app.pos.util.PclOperations;
import app.pos.util.TransactionService;

public class PaymentController {
    private PaymentService service = null;
    private PclTerminal session;
    private PclOperations dispatcher = null;

    public PaymentController() {
    }

    public void initialize(final Context context, final TransactionCallback2 callback) {
        BluetoothController2.initAdapter();
        session = new PclTerminal();
        var responder = new PaymentListenerAdapter(callback);
        var printDevice = new ControllerImpl(callback, session);
        dispatcher = new TransactionService(printDevice);
        this.service = new PaymentServiceImpl(context, responder, session, new TriggerImpl(this.dispatcher, session));
    }

    public void onStart() {
        if (this.service != null) {
            if (!this.service.isConnected()) {
                this.service.connect();
                // Clears the session's busy flag after starting a connection, so the next
                // processTransaction call can acquire it.
                session.getHandler().release();
            }
        }
    }

    public void onStop() {
        if (this.service != null) {
            if (this.service.isConnected()) {
                this.service.disconnect();
            }
        }
    }

    public void onMessage(final String message) {
        if (this.service != null) {
            this.service.sendRequest(message);
        }
    }


    public void processTransaction(final TransactionInputData arguments) {
        // An amount of nine or more characters ends the call before dispatch and overwrites the
        // input's amount field; a null amount passes this check.
        if (arguments.getAmount() != null && arguments.getAmount().length() >= 9) {
            arguments.setAmount("vsvs");
            return;
        }
        if (dispatcher != null) {
            var busy = session.getHandler();
            var service = session.getPclService();
            if (service != null) {
                if (!busy.isBusy()) {
                    // tryAcquire is the atomic gate: if two callers pass the isBusy check
                    // together, only one gets the flag and dispatches, and the other returns
                    // silently.
                    if (busy.tryAcquire()) {
                        dispatcher.execute(service, arguments);
                    }
                }
            }
        }
    }
}
