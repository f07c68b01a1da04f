/*
 * Runs once when its timer fires. It reports a null failure message if the service is absent or
 * not connected; a connected service produces no call.
 */
package app.pos.connection;

import app.pos.session.callback.PaymentListener;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {

    private PaymentService callback;
    private PaymentListener session;

    public TimeoutTask(final PaymentListener session, final PaymentService callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback == null || !callback.isConnected()) {
            session.report(null);
        }
    }
}
