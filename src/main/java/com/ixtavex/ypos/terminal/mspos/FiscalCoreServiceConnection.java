/*
 * Binds to an external fiscal service, through either its fiscal-core interface or its LCD
 * interface, and reports the result of connecting as an RxJava Single. connectAsSingle stores the
 * subscriber in one shared field and calls connect. connect either starts and binds the service
 * or, when a binder is already held, reports readiness at once. When Android delivers the binder,
 * onServiceConnected polls the service until it is ready, then completes or fails the pending
 * subscriber. A disconnect drops the binder, and a newer connect request fails the older pending
 * one.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.fiscal.driver.remote.ExceptionCallback;
import com.fiscal.driver.remote.FiscalCore;
import com.fiscal.driver.remote.LcdInterface;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

public class FiscalCoreServiceConnection implements ServiceConnection {
    final static String LOG_TAG = "FCServiceConnection";
    /**
     * Each HandleException call is turned into a logged PosFailThrowable that carries all four
     * values; nothing is rethrown.
     */
    private final ExceptionCallback.ExceptionCallbackStub callback = new ExceptionCallback.ExceptionCallbackStub() {
        @Override
        public void HandleException(int nErrorCode, String errorText, int nZ_Code, String comment) {
            AppLogger.logException(new PosFailThrowable("currentSubscriber receive error " + nErrorCode + " " + errorText + " " + nZ_Code + " " + comment));
        }
    };
    private final Context context;
    /**
     * Holds a FiscalCore or LcdInterface proxy, depending on isFiscalCore, and is null while
     * unbound; the getters below cast it without checking.
     */
    private Object _core;
    /**
     * Holds the single connect request in flight, or null when none is pending.
     */
    private SingleSubscriber<? super Object> currentSubscriber;
    private final boolean isFiscalCore;

    public FiscalCoreServiceConnection(Context context, boolean isFiscalCore) {
        this.context = context;
        this.isFiscalCore = isFiscalCore;
    }

    public FiscalCore getCore() {
        return (FiscalCore) _core;
    }

    public LcdInterface getLCD() {
        return (LcdInterface) _core;
    }

    private void connect(String lang, String env) {
        // When already bound, repeated connects reuse the existing binding: they succeed if it is ready, else fail.
        if (_core == null) {
            // The lang and env values travel to the service as intent extras; starting the service
            // before binding keeps it running apart from the binding.
            Intent intent = new Intent();
            intent.setPackage("com.multisoft.drivers.fiscalcore");
            intent.setAction(isFiscalCore ? "com.multisoft.drivers.fiscalcore.IFiscalCore" : "com.multisoft.drivers.fiscalcore.ILCD");
            intent.setComponent(new ComponentName("com.multisoft.drivers.fiscalcore", "com.multisoft.fiscalcore"));
            Bundle bundle = new Bundle();
            bundle.putString("lang", lang);
            bundle.putString("env", env);
            intent.putExtras(bundle);
            context.startService(intent);
            // On a successful bind the subscriber is completed later in onServiceConnected; on a
            // failed bind it is failed here and cleared.
            if (context.bindService(intent, this, 1)) {
                AppLogger.logInfo(LOG_TAG, "Service bind success");
            } else if (currentSubscriber != null) {
                currentSubscriber.onError(new PosFailThrowable("FiscalCoreServiceConnection bindService failed"));
                currentSubscriber = null;
            }
        } else {
            boolean ready;
            try {
                // Any exception from the remote isReady call, such as a remote failure, counts as
                // not ready.
                ready = isFiscalCore ? getCore().isReady() : getLCD().isReady();
            } catch (Throwable th) {
                AppLogger.logException(th);
                ready = false;
            }
            if (currentSubscriber != null) {
                if (ready) {
                    currentSubscriber.onSuccess(true);
                } else {
                    currentSubscriber.onError(new PosFailThrowable("FiscalCoreServiceConnection is not ready"));
                }
                currentSubscriber = null;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLogger.logInfo(LOG_TAG, "onServiceConnected");
        if (isFiscalCore) {
            // Wraps the raw binder in the typed proxy that matches the requested interface.
            _core = FiscalCore.Stub.asInterface(service);
        } else {
            _core = LcdInterface.LcdStub.asInterface(service);
        }
        long startedAt = System.currentTimeMillis();
        // poll the service until it reports ready, then complete the pending subscriber
        Observable.interval(0, 100, TimeUnit.MILLISECONDS, Schedulers.computation())
        .filter((tick)-> {
            AppLogger.logDebug(LOG_TAG, "check it is ready with delay " + (System.currentTimeMillis() - startedAt) + ", it is LCD " + !isFiscalCore);
            try {
                if (isFiscalCore)
                    return getCore().isReady();
                return getLCD().isReady();
            } catch (Throwable th) {
                AppLogger.logException(th);
                return false;
            }
        })
        .take(1)
        .timeout(1, TimeUnit.MINUTES, Schedulers.computation())
        .observeOn(MainThreadRunner.observeOnMain())
        .subscribe(tick -> {
            if (currentSubscriber != null) {
                // A subscriber that has already unsubscribed is not notified but is still cleared.
                if (!currentSubscriber.isUnsubscribed())
                    currentSubscriber.onSuccess(true);
                currentSubscriber = null;
            }
        }, (t) -> {
            // After a timeout or other error the binding is released and _core is cleared, so the
            // next connect binds again from scratch.
            context.unbindService(FiscalCoreServiceConnection.this);
            _core = null;
            if (currentSubscriber != null) {
                if (!currentSubscriber.isUnsubscribed())
                    currentSubscriber.onError(t);
                currentSubscriber = null;
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLogger.logInfo(LOG_TAG, "onServiceDisconnected");
        // With _core cleared, the next connect call starts and binds the service again instead of
        // checking readiness.
        _core = null;
        if (currentSubscriber != null)
            currentSubscriber.onError(new PosFailThrowable("FiscalCoreServiceConnection onServiceDisconnected"));
    }

    public Single<Object> connectAsSingle() {
        Ref<SingleSubscriber<? super Object>> subRef = new Ref<>(null);
        // The lambda parameter hides the field; this.currentSubscriber is the field, and an older
        // pending request is failed before being replaced.
        return Single.create((Single.OnSubscribe<Object>) currentSubscriber -> {
            if (this.currentSubscriber != null) {
                this.currentSubscriber.onError(new PosFailThrowable("connectAsSingle called again"));
            }
            this.currentSubscriber = currentSubscriber;
            // subRef remembers which subscriber this subscription owns, so the cleanup below
            // cannot clear a newer request.
            subRef.value = currentSubscriber;
            // The language and env values are fixed for every connect made through this method.
            connect("Ru-ru", "");
        }).doAfterTerminate(()-> {
            // Here currentSubscriber is the field, and it is cleared only if it still points to
            // this subscription's subscriber.
            if (currentSubscriber == subRef.value) {
                currentSubscriber = null;
            }
        });
    }
}
