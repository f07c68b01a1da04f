/*
 * Binds to the SmartSkyPos remote service and exposes the binding as an RxJava Single.
 * connectAsSingle stores the subscriber in currentSubscriber and then starts and binds the
 * service. After a 120 ms delay on the handler, onServiceConnected registers a state callback and
 * completes that subscriber with true. A failed bind, a disconnect or a user-cancel notification
 * fails it instead. Only one subscriber is pending at a time, and each new subscription fails the
 * previous one. State changes from the service are reposted as skyTechStateChanged notifications,
 * and a generation counter drops callbacks from earlier registrations.
 */
package com.ixtavex.ypos.terminal.mspos.skytech.smartskypos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.skytech.smartskyposlib.ISmartSkyPos;
import com.skytech.smartskyposlib.StateCallback;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import rx.Single;
import rx.SingleSubscriber;

public class SmartSkyPosServiceConnection implements ServiceConnection, NotificationCenter.NotificationObserver {
    private static final String TAG = "SmartSkyPosServiceConnection";
    private static final String REMOTE_SERVICE_PACKAGE_NAME = "com.skytech.smartskypos";
    private static final String REMOTE_SERVICE_ACTION_NAME = REMOTE_SERVICE_PACKAGE_NAME + ".ISmartSkyPos";

    private ISmartSkyPos core;
    private Context context;

    /**
     * volatile so state callbacks, which arrive on binder threads, see the latest increment made
     * in registerCallback.
     */
    private volatile int callbackGeneration = 0;
    /**
     * The single pending connect request. connectAsSingle sets it; the connect, disconnect, cancel
     * and terminate paths complete, fail or clear it.
     */
    private SingleSubscriber<? super Object> currentSubscriber;

    public SmartSkyPosServiceConnection() {
        final SmartSkyPosServiceConnection connection = this;
        // Observer registration is posted to the UI thread, so it may happen after the constructor
        // returns.
        ThreadUtils.runOnUiThread(() -> {
            NotificationCenter center = NotificationCenter.getInstance();
            center.addObserver(connection, NotificationCenter.userCancelledOperation);
        });
    }

    public void connect(Context context) {
        this.context = context;
        Intent serviceIntent = new Intent(REMOTE_SERVICE_ACTION_NAME);
        serviceIntent.setPackage(REMOTE_SERVICE_PACKAGE_NAME);
        // Starting the service as well as binding it keeps the remote service running
        // independently of this binding.
        context.startService(serviceIntent);
        boolean result = context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        if (result) {
            AppLogger.logInfo(TAG, "SmartSkyPosService service bound successfully");
        } else {
            // Cleared before onError so that no other path reports the same subscriber a second
            // time.
            SingleSubscriber<? super Object> subscriber = currentSubscriber;
            if (subscriber != null) {
                currentSubscriber = null;
                subscriber.onError(new PosFailThrowable("SmartSkyPosService bind failed"));
            }
        }
    }

    public void disconnect() {
        // unbindService throws when this connection is not bound, for example before connect or
        // after an earlier disconnect; that case is only logged.
        try {
            context.unbindService(this);
        } catch (Exception e) {
            AppLogger.logDebug(TAG, "trying unbind not binded server");
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        AppLogger.logInfo("SmartSkyPosManager service connected");
        core = ISmartSkyPos.Stub.asInterface(iBinder);
        final SmartSkyPosServiceConnection connection = this;
        Handler handler = ThreadUtils.getHandler();
        // The subscriber is read when the delayed task runs, not when the service connects. If
        // connectAsSingle replaced it in the meantime, the newer subscriber is the one completed.
        // An unsubscribed subscriber gets no callback registration, but it is still cleared.
        handler.postDelayed(() -> {
            SingleSubscriber subscriber = connection.currentSubscriber;
            if (subscriber != null) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        registerCallback(connection.core);
                        connection.currentSubscriber.onSuccess(true);
                    } catch (Throwable t) {
                        connection.currentSubscriber.onError(t);
                    }
                }
                connection.currentSubscriber = null;
            }
        }, 120);
    }

    private void registerCallback(ISmartSkyPos core) throws RemoteException {
        // Increment and then capture: the first registration holds 1, and a reconnect registers 2.
        // A later call into stub 1 then sees 1 != 2 and is logged and dropped.
        callbackGeneration++;
        final int savedCallbackGeneration = callbackGeneration;
        core.registerStateCallback(new StateCallback.Stub() {
            @Override
            public void onStateChanged(final int status, final String msg) throws RemoteException {
                // callbacks registered by an earlier connection are ignored
                if (savedCallbackGeneration != callbackGeneration) {
                    AppLogger.logException(new PosFailThrowable("Sky Tech: callback called for dead connection?"));
                    return;
                }
                // Status and message are passed through unchanged as the notification arguments.
                Notifications.postNotification(NotificationCenter.skyTechStateChanged, status, msg);
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        AppLogger.logInfo("SmartSkyPosManager service disconnected");
        // currentSubscriber is failed but not cleared here; the doAfterTerminate hook in
        // connectAsSingle clears it if it is still the one set there.
        core = null;
        SingleSubscriber<? super Object> subscriber = currentSubscriber;
        if (subscriber != null) {
            subscriber.onError(new PosFailThrowable("FiscalCoreServiceConnection onServiceDisconnected"));
        }
    }

    public ISmartSkyPos getCore() {
        return core;
    }

    public Single<Object> connectAsSingle(Context context) {
        // Remembers which subscriber this Single installed, so the terminate hook clears
        // currentSubscriber only when no newer subscription has replaced it.
        final Ref<SingleSubscriber<? super Object>> subscriberRef = new Ref<>(null);
        final SmartSkyPosServiceConnection connection = this;
        // Each subscription fails any still-pending one with "connectAsSingle called again" before
        // taking its place. For example, two subscriptions before the service binds leave only the
        // second waiting.
        Single<Object> result = Single.create((Single.OnSubscribe<Object>) subscriber -> {
            SingleSubscriber previousSubscriber = connection.currentSubscriber;
            if (previousSubscriber != null) {
                previousSubscriber.onError(new PosFailThrowable("connectAsSingle called again"));
            }
            connection.currentSubscriber = subscriber;
            subscriberRef.value = subscriber;
            connection.connect(context);
        });

        result = result.doAfterTerminate(() -> {
            if (connection.currentSubscriber == subscriberRef.value) {
                connection.currentSubscriber = null;
            }
        });
        return result;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // On user cancel, the pending subscriber is cleared and, if still subscribed, failed with
        // USER_CANCELS_OPERATION; anything thrown by onError is only logged.
        if (id == NotificationCenter.userCancelledOperation) {
            try {
                SingleSubscriber<? super Object> subscriber = currentSubscriber;
                currentSubscriber = null;
                if (subscriber != null && !subscriber.isUnsubscribed()) {
                    subscriber.onError(PosFail.fromType(PosFailType.USER_CANCELS_OPERATION).toThrowable());
                }
            } catch (Throwable e) {
                AppLogger.logException(e);
            }
        }
    }
}
