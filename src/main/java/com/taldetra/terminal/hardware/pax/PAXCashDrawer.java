/*
 * Opens a PAX cash drawer through the POSLink SDK and registers itself with HardwareRegister when
 * the class loads on a PAX device. The constructor sets up POSLink logging and picks the
 * communication link by device model. Warm-up and test succeed at once without touching the
 * hardware. Only openCashDrawer does device work: it runs on an IO thread and delivers its result
 * on the Android main thread. The device has no configuration, and tryLoad returns nothing for any
 * saved id.
 */
package com.taldetra.terminal.hardware.pax;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.ProcessResult;
import com.pax.poslink.poslink.POSLinkCreator;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.CashDrawer;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;

import rx.android.schedulers.AndroidSchedulers;
import rx.Single;
import rx.schedulers.Schedulers;

public class PAXCashDrawer implements CashDrawer {

    private PosLink posLink;

    static {
        // Runs once when the class loads. The constructor is private, so the instance made here is
        // the only one, and none is created or registered for other manufacturers.
        if (Build.MANUFACTURER.equals("PAX")) {
            HardwareRegister.registerCashDrawer(new PAXCashDrawer());
        }
    }

    private PAXCashDrawer() {
        // POSLink logs at debug level, kept for 30 days, to a file named POSLINK in the external
        // storage root.
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setLogDays("30");
        LogSetting.setLogFileName("POSLINK");
        LogSetting.setLogMode(true);
        LogSetting.setOutputPath(Environment.getExternalStorageDirectory().toString());

        posLink = POSLinkCreator.createPoslink(Application.getInstance().getBaseContext());
        CommSetting commSetting = new CommSetting();
        commSetting.TimeOut = "30000";
        if (Build.MODEL.equals("E500") || Build.MODEL.equals(("E800"))) {
            // E500 and E800 talk over USB through the proxy
            commSetting.setType("USB");
            commSetting.setEnableProxy(true);
        } else {
            // Every other model, including unlisted ones, uses AIDL with the same timeout.
            commSetting.setType("AIDL");
        }
        posLink.SetCommSetting(commSetting);
    }

    @Override
    public Single<Object> warmUp() {
        // There is nothing to prepare, so this emits the shared ignore token immediately.
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public Single<Object> test(ThrowableMapper throwableMapper, HardwareRegister.DeviceType deviceType) {
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public Single<Object> openCashDrawer(ThrowableMapper throwableMapper) {
        return Single.create(
                (Single.OnSubscribe<Object>) subscriber -> {
                    ProcessResult cashDrawerResponse = POSLinkCashDrawer.getInstance(Application.getInstance().getBaseContext()).open();
                    // Each of the three outcomes ends the Single: a null result, a code other than
                    // 000000, or success. Both failures become a PosFail device error under the
                    // cash drawer name, and the second one carries the returned code and message.
                    if (cashDrawerResponse == null) {
                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.cash_drawer), "Cash drawer error\n Error: ProcessResult is null")));
                    } else if (cashDrawerResponse.getCode().equals("000000")) {
                        subscriber.onSuccess("Successfully opened cash drawer");
                    } else {
                        final String detailMessage = "Cash drawer error\n"
                                + "Code: " + cashDrawerResponse.getCode() + "\n"
                                + "Message: " + cashDrawerResponse.getMessage();
                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.cash_drawer), detailMessage)));
                    }
                }
        ).compose(composeSchedulers());
    }

    /**
     * Subscription work runs on the IO scheduler, and results come back on the main thread. This
     * keeps the open call off the UI thread while callbacks still arrive on it.
     */
    private <T1> Single.Transformer<T1, T1> composeSchedulers() {
        return aTObservable ->
                aTObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public String getId() {
        return "PAXCashDrawer";
    }

    @Override
    public String getDisplayname() {
        return "PAX Cash Drawer";
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    /**
     * Returns false, which matches the empty openConfiguration and an onActivityResult that
     * handles no request codes.
     */
    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public void openConfiguration(BaseActivity activity) {
        //this device doesn't have a configuration
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        return false;
    }

    /**
     * Returns null for every id and device type.
     */
    @Override
    public HardwareDevice tryLoad(String id, HardwareRegister.DeviceType deviceType) {
        return null;
    }

    /**
     * Selecting the device needs no setup; it hands back this same registered instance.
     */
    @Override
    public HardwareDevice onUserSelect() {
        return this;
    }

    public String getDebugInfo() {
        return "";
    }
}
