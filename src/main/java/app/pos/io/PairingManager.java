/*
 * Manages the PCL service for one Android context. openAddressFile creates a PclDeviceManager over
 * "pairing_addr.txt" in the app's package. publishAddress hands that manager's Bluetooth devices
 * to the PaymentListener, and savePairingAddress stores a chosen address and then restarts the
 * service. The bound and started flags make repeated start, bind, stop and unbind calls no-ops
 * until the opposite call succeeds. The package name and file name go to the service as intent
 * extras on both start and bind. openAddressFile must run first, or publishAddress and
 * savePairingAddress do nothing.
 */
package app.pos.io;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.pos.session.callback.PaymentListener;
import app.pos.session.callback.PclServiceHolder;

import com.alnolix.pclutil.PclDeviceManager;
import com.alnolix.pclservice.PclService;

public class PairingManager {

    private Context context;
    private PaymentListener listener;
    private PclServiceHolder callback;
    private StateReceiver stateReceiver = null;
    /**
     * Stays null until openAddressFile runs, and both publishAddress and savePairingAddress check
     * it before use.
     */
    private PclDeviceManager addressFile;

    /**
     * A new connection is created on each bind that passes the guard, and unbindPclService must
     * pass this same instance back to the context.
     */
    protected PclServiceConnection connection;
    /**
     * Holds what bindService returned, so a failed bind leaves it false and the next
     * bindPclService call tries again.
     */
    protected boolean bound = false;
    protected boolean started = false;

    public PairingManager(Context context, PaymentListener listener, PclServiceHolder callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
    }

    public void openAddressFile() {
        addressFile = new PclDeviceManager(
                context,
                context.getPackageName(),
                "pairing_addr.txt");
    }

    public void publishAddress() {
        if (addressFile != null) {
            listener.addCards(addressFile.getBluetoothDevices());
        }
    }

    public void savePairingAddress(String address) {
        if (addressFile != null &&
                address != null &&
                !address.isEmpty()) {
            // Keeps only the first 17 characters, so a non-empty address shorter than that throws
            // StringIndexOutOfBoundsException before anything is saved or restarted.
            address = address.substring(0, 17);
            addressFile.saveActivatedName(address);
            /**
             * Stoping pcl services
             */
            registerStateReceiver();
            // Unbinding comes before stopping because Android does not destroy a service that is
            // still bound with BIND_AUTO_CREATE when stopService is called.
            unbindPclService();
            stopPclService();
            /**
             * RE-starting pcl services
             */
            startPclService();
            bindPclService();
        }
    }

    public void bindPclService() {
        if (!bound) {
            connection = new PclServiceConnection(listener, callback);
            Intent service = new Intent(context, PclService.class);
            service.putExtra("PACKAGE_NAME", context.getPackageName());
            service.putExtra("FILE_NAME", "pairing_addr.txt");
            // BIND_AUTO_CREATE creates the service if it is not running, so a bind works even when
            // startPclService was never called.
            bound = context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void startPclService() {
        if (!started) {
            Intent service = new Intent(context, PclService.class);
            service.putExtra("PACKAGE_NAME", context.getPackageName());
            service.putExtra("FILE_NAME", "pairing_addr.txt");
            ComponentName resultService = context.startService(service);
            // startService returns null when the service cannot be found; started then stays false
            // and a later call tries again.
            if (resultService != null)
                started = true;
        }
    }

    public void stopPclService() {
        if (started) {
            Intent service = new Intent(context, PclService.class);
            // started is cleared only when stopService reports that a running service was stopped;
            // when it returns false, the flag stays as it was.
            if (context.stopService(service))
                started = false;
        }
    }

    public void unbindPclService() {
        if (bound) {
            // The flag is cleared before unbinding, so the manager counts itself unbound even when
            // unbindService rejects an unregistered connection with IllegalArgumentException.
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public void registerStateReceiver() {
        // stateReceiver also serves as the registration flag; unregisterStateReceiver sets it back
        // to null so a later call registers a new receiver.
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver(listener);
            IntentFilter stateFilter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    public void unregisterStateReceiver() {
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }
}
