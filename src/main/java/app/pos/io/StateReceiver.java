/*
 * Passes PCL state broadcasts to the PaymentListener: the "state" string extra is compared with
 * the names of ConnectionState.CONNECTED and DISCONNECTED, and begin or end is called to match.
 */
package app.pos.io;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.pos.connection.state.ConnectionState;
import app.pos.session.callback.PaymentListener;

/**
 * StateReceiver
 * <p>
 * This class extend the BrodCastReceiver
 * <p>
 * It allows to listen when the state is changed
 */
public class StateReceiver extends BroadcastReceiver {

    private PaymentListener listener;

    @SuppressLint("UseValueOf")
    @Override
    public void onReceive(Context context, Intent intent) {
        final String value = intent.getStringExtra("state");
        // A missing extra comes back as null, which equals on the constant's name rejects, so a
        // missing extra and any other value are ignored.
        if (ConnectionState.CONNECTED.name().equals(value)) {
            listener.begin();
        } else if (ConnectionState.DISCONNECTED.name().equals(value)) {
            listener.end();
        }
    }

    public StateReceiver(PaymentListener listener) {
        this.listener = listener;
    }
}
