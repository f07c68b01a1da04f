/*
 * Drives a text display through the external service connection as a single shared instance, which
 * registers itself with HardwareRegister when the class loads. Each showText call creates the
 * connection on first use and checks whether a ready display is already bound. If not, it
 * connects, then waits until the display is ready and sends the text. An optional ThrowableMapper
 * can turn failures into retries. All calls share the connection, the initialized flag and a
 * scheduler backed by a dedicated handler thread, and most other device-interface methods return
 * fixed values.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import androidx.fragment.app.FragmentManager;

import com.fiscal.driver.remote.LcdInterface;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.TextDisplayDevice;
import com.ixtavex.ypos.terminal.mspos.fragments.MsPosSettingsFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MsPosLCD implements TextDisplayDevice {

    private static final String LOG_TAG = "MsPosFiscalPrinter";
    public static final String SETTINGS_SP_KEY = "mspos_lcd_settings_";

    /**
     * Static initializers run in textual order, so the instance exists before the static block
     * registers it.
     */
    private static MsPosLCD instance =  new MsPosLCD();

    private FiscalCoreServiceConnection conn;

    private boolean initialized;
    
    /**
     * Work scheduled here runs on one handler thread, one task at a time and in order.
     */
    private Scheduler printerScheduler =  AndroidSchedulers.from(MainThreadRunner.createHandlerThread("MsPosLcd").getLooper());
    private Single.Transformer composeSchedulers;
    private OperationStage stage = new OperationStage();

    static {
        HardwareRegister.registerLcd(instance);
    }

    public static MsPosLCD getInstance() {
        return instance;
    }

    @Override
    public String getDisplayname() {
        return "MSPOS LCD";
    }

    @Override
    public String getId() {
        return "MS_POS_LCD_ID";
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    public <T> Single.Transformer<T, T> composeSchedulers() {
            if (composeSchedulers == null) {
                // The transformer is built once and cached; it subscribes on the display thread
                // and delivers results on the main thread, and the unchecked cast holds because it
                // only changes threads.
                composeSchedulers = source -> ((Single<T>)source).subscribeOn(MsPosLCD.this.printerScheduler).observeOn(AndroidSchedulers.mainThread());
            }
        return (Single.Transformer<T, T>)composeSchedulers;
    }

    @Override
    public void openConfiguration(BaseActivity activity ) {
        FragmentManager fm = activity.getSupportFragmentManager();
        BaseFragment dlg = MsPosSettingsFragment.newInstance();
        dlg.show(fm, dlg.getLogTag());
    }


    private Single<Object> ensureInitializedAndConnected() {
        // The seed value is ignored; it only gives the steps something to chain onto.
        Single<Object> result = Single.just(new Object());
        if (!initialized) {
            result = result.flatMap((Object o) -> {
                    return initDevice();
                });
        }
        // Example: on the first call initDevice creates the connection, isConnected yields false
        // because no binder is held, and connect binds the service; later calls with a ready
        // display finish with ignoreToken without binding.
        return result.flatMap((Object o) -> {
            return isConnected();
        }).flatMap((Boolean isConnected) -> {
            if (isConnected)
                return Single.just(Utilities.ignoreToken);
            return connect();
        });
    }

    private Single<Object> connect() {
        return conn.connectAsSingle();
    }

    private Single<Boolean> isConnected() {
        // The connection is read when the Single is subscribed, not when it is built; this needs
        // initDevice to have run already, or conn is null.
        return Single.fromCallable(()-> {
            return conn.getLCD();
        }).flatMap((LcdInterface display)-> {
            if (display == null)
                return Single.just(false);
            // Polls every 100 ms and yields true once the display is ready within 30 seconds; a
            // timeout or other error yields false, which leads to a fresh connect.
            return Observable.interval(0, 100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .filter((tick) -> {
                try {
                    return display.isReady();
                } catch (Throwable e) {
                    AppLogger.logException(e);
                    return false;
                }
            })
            .take(1)
            .toSingle()
            .timeout(30, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(printerScheduler)
            .map((tick)-> {
                return true;
            })
            .onErrorReturn((e) -> {
                return false;
            });
        });

    }


    public Single<?> initDevice() {
        if (initialized) {
            return Single.just(Utilities.ignoreToken);
        }
        // initialized becomes true only when the returned Single is subscribed, not when this
        // method is called.
        return Single.fromCallable(()-> {
            // Passing false selects the service's LCD interface.
            conn = new FiscalCoreServiceConnection(Application.getInstance(), false);
            initialized = true;
            return "";
        });
    }

    private Single<LcdInterface> tryInitializeAndConnect(ThrowableMapper errorMapper) {
        return ensureInitializedAndConnected()
        .doOnSuccess((Object object) -> {
            // wait until the display reports ready
            try {
                // Polls once per second on the calling thread, for at most 42 seconds. If the service
                // disconnects, getLCD() returns null and the resulting exception fails the chain.
                long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(42);
                while (!conn.getLCD().isReady() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .timeout(42, TimeUnit.SECONDS, Single.error(new PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
        .retryWhen(notification -> {
            if (errorMapper == null)
                return notification.flatMap((Func1) (Func1<Throwable, Observable>) Observable::error);
            return notification.flatMap((Throwable error) ->
                    errorMapper.call(error).take(1).observeOn(printerScheduler)
            );
        })
        .map((Object readyed)-> {
            // The binder is read again after the ready wait, so the current proxy is returned.
            return conn.getLCD();
        });
    }


    @Override
    public Single<Object> test(ThrowableMapper error, HardwareRegister.DeviceType deviceType) {
        // Shows a random amount from 0 up to 30000, formatted by Formatter; this path subscribes
        // on the display thread and delivers on the main thread.
        return showText(Formatter.formatAmount(new BigDecimal(Math.random() * 30000)), error)
            .compose(composeSchedulers());
    }

    @Override
    public Single<Object> showText(String text) {
        // With no mapper a failure is reported once without retry, and no schedulers are applied,
        // so the work runs on the subscribing thread.
        return showText(text, null);
    }

    private Single<Object> showText(String text, ThrowableMapper errorMapper) {
        return tryInitializeAndConnect(errorMapper)
            .doOnSuccess((display)-> {
                try {
                    display.showText(text);
                } catch (RemoteException e) {
                    // A remote failure is wrapped so that it fails the Single rather than being
                    // lost.
                    throw new RuntimeException(e);
                }
            })
            .cast(Object.class);
    }

    @Override
    public Single<Object> warmUp() {
        // Nothing needs preparing, so this completes at once with ignoreToken.
        return Single.just(Utilities.ignoreToken);
    }

    public String getDebugInfo() {
        return "nothing to say, mspos lcd";
    }

    @Override
    public HardwareDevice tryLoad(String debugIfo, HardwareRegister.DeviceType deviceType) {
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        return false;
    }

    @Override
    public HardwareDevice onUserSelect() {
        // Selecting this device returns the shared instance itself.
        return this;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
