/*
 * Runs the terminal connection on background threads and relays its events to the outer listener.
 * connect, disconnect and sendRequest each start a new thread and take one shared lock, so those
 * steps never overlap. The pairing manager receives this object as its listener. begin marks the
 * link up, while end and report mark it down and release the PCL service, its binding and the
 * state receiver. sendRequest arms a 30-second timer whose task reports a failure if begin has not
 * marked the link up by then.
 */
package app.pos.connection;

import android.content.Context;

import app.pos.BluetoothController2;
import app.pos.io.PairingManager;
import app.pos.session.callback.PaymentListener;
import app.pos.session.callback.PclServiceHolder;
import app.pos.session.guard.Trigger;

import com.alnolix.pclutil.PclDeviceManager.BluetoothPclDevice;

import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentServiceImpl implements PaymentService, PaymentListener {
    private final Object lock = new Object();
    /**
     * Read by isConnected; begin sets it, while end and report clear it.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    private PairingManager connection;
    private PaymentListener listener;
    private PclServiceHolder sessionHandle;
    private Trigger guard;
    private Timer timer = null;

    public PaymentServiceImpl(final Context context, final PaymentListener listener, final PclServiceHolder sessionHandle, final Trigger guard) {
        this.listener = listener;
        this.sessionHandle = sessionHandle;
        this.guard = guard;
        this.connection = new PairingManager(context, this, sessionHandle);
    }

    @Override
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Keeps re-requesting enable until the adapter reports on, holding the lock
                    // meanwhile, so a disconnect or sendRequest thread waits behind it.
                    while (!BluetoothController2.isAdapterEnabled()) {
                        BluetoothController2.enableAdapter();
                    }
                    connection.openAddressFile();
                    connection.publishAddress();
                }
            }
        }.start();
    }

    @Override
    public void disconnect() {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    end();
                }
            }
        }.start();
    }

    @Override
    public void sendRequest(final String message) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The timer is armed before the address is saved, so the 30-second window
                    // covers the whole pairing attempt.
                    scheduleTimeout();
                    connection.savePairingAddress(message);
                }
            }
        }.start();
    }

    @Override
    public boolean isConnected() {
        return this.busy != null ? this.busy.get() : false;
    }

    @Override
    public void begin() {
        cancelTimer();
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.busy.set(true);
        this.listener.begin();
    }

    @Override
    public void end() {
        guard.fire();
        // Clears the PCL service on the shared session holder before the link is marked down and
        // resources are released.
        sessionHandle.setPclService(null);
        cancelTimer();
        this.busy.set(false);
        releaseResources();
        this.listener.end();
    }

    @Override
    public void report(final String message) {
        // Unlike end, this neither fires the guard nor clears the session's service; TimeoutTask
        // calls it with a null message.
        this.busy.set(false);
        releaseResources();
        this.listener.report(message);
    }

    @Override
    public void addCards(final Set<BluetoothPclDevice> cards) {
        this.listener.addCards(cards);
    }

    /**
     * Releases all resources associated with the connection, including unbinding the PCL service,
     * stopping the PCL service, and unregistering the state receiver.
     */
    private void releaseResources() {
        connection.unbindPclService();
        connection.stopPclService();
        connection.unregisterStateReceiver();
    }

    /**
     * Schedules a timeout task to monitor the connection state.
     * Cancels any existing timer before scheduling a new one.
     * The timeout task will be executed after 30 seconds.
     */
    private void scheduleTimeout() {
        cancelTimer();
        this.timer = new Timer();
        // Both constructor arguments are this object, so the task checks isConnected and calls
        // report on the same instance after 30000 ms.
        this.timer.schedule(new TimeoutTask(this, this), 30000);
    }

    /**
     * Cancels the existing timer, if one was created.
     */
    private void cancelTimer() {
        if (timer != null) {
            this.timer.cancel();
        }
    }


}
