/*
 * Takes the PCL service that Android hands over on bind and stores it in the PclServiceHolder. It
 * calls the PaymentListener's begin when isReady reports the expected status byte. On disconnect
 * it clears the holder's service and calls end. PairingManager creates a new instance for each
 * bind.
 */
package app.pos.io;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.pos.session.callback.PaymentListener;
import app.pos.session.callback.PclServiceHolder;

import com.alnolix.pclservice.PclService;

/**
 * Connection to the PCL service
 */
public class PclServiceConnection implements ServiceConnection {

    private final String tag = "PCL_operation";
    private PaymentListener listener;
    private PclService service;
    private PclServiceHolder callback;

    public PclServiceConnection(PaymentListener listener, PclServiceHolder callback) {
        super();
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to PclService.a_2, so binding this connection to any other service
        // throws ClassCastException.
        service = ((PclService.a_2) binder).a();
        service.a(6000, 0);
        /**
         * Updating session service
         */
        if (service != null)
            callback.setPclService(service);
        /**
         * Checking if the service is fully ready
         */
        if (isReady())
            listener.begin();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;

        /**
         * Clearing the session service
         */
        callback.setPclService(service);

        /**
         * notifing the listener about payment service state
         */
        listener.end();
    }

    /**
     * Reads a one-byte status into result and returns true only when the call succeeds and that
     * byte equals 16; it returns false whenever service is null, for example after a disconnect.
     */
    public boolean isReady() {
        if (service != null) {
            byte[] result = new byte[1];
            if (service.a(result) && result[0] == 16) {
                return true;
            }
        }
        return false;
    }
}
