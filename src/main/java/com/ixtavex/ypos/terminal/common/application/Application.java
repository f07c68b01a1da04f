/*
 * Process-wide entry point of the terminal app. onCreate sets up crash reporting, preferences,
 * passcode storage, foreground listening and a user-chosen display density, then starts token
 * refresh. Base activities report resume and pause here: each resume stores the activity in a weak
 * reference and raises a foreground counter, whose debounced stream reports visibility changes. A
 * resume may also send the user to login or PIN lock before the app is marked visible. The class
 * lazily builds shared objects (image loader, preferences, permission helper) and shows
 * shift-expired and cashier-not-opened dialogs on whichever activity is current.
 */
package com.ixtavex.ypos.terminal.common.application;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dalritia.binaryprefs.Preferences;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppObservers;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.AppVisibility;
import com.ixtavex.ypos.terminal.common.util.CrashlyticsHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.PasscodeStore;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.TokenRefresher;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class Application extends MultiDexApplication {

    /**
     * Set at the start of onCreate, so getInstance returns null before the application object has
     * been created.
     */
    private static Application instance;

    /**
     * Stays false unless the crash-reporting feature flag was on at startup.
     */
    public boolean crashlyticsEnabled;

    private rx.subjects.BehaviorSubject<Integer> foregroundCountSubject;
    /**
     * Raised on each resume and lowered on each pause. Because the next activity resumes after the
     * previous one pauses, the value drops to 0 briefly during a switch between activities.
     */
    private int foregroundCount;
    /**
     * Weak, so the application object does not keep a destroyed activity alive. getCurrentActivity
     * returns null once it has been collected.
     */
    private WeakReference<BaseActivity> currentActivityRef;
    private Preferences preferences;
    private Subscription foregroundSubscription;
    private PermissionHelper permissionHelper;
    private static Picasso picassoInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        ThreadUtils.setDebugMode(false);

        // Assigned before any other setup, because later steps such as getPicasso and dialog code
        // reach the application through getInstance.
        instance = this;

        if(FeatureFlags.crashReportingEnabled) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            crashlyticsEnabled = true;
            CrashlyticsHelper.logDeviceUuid();
        } else {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }

        AppLogger.logInfo("Application", "onCreate: STARTING...");

        // Called only to build the preferences store now rather than on first use. The return
        // value is not needed here.
        getPreferences();

        // Observers
        AppObservers observers = new AppObservers(this);

        FirebaseInstanceId.getInstance();

        PasscodeStore.load();

        observers.addListener(new ForegroundListener());
        // The returned client is discarded. Only what the getter does when called matters, and it
        // runs later on the main thread rather than inside onCreate.
        ThreadUtils.postToMain(this::getOkHttpClient);

        // Display scaling
        Configuration conf = getBaseContext().getResources().getConfiguration();
        // Records the device's own density once, on a run where no value is stored yet. It is read
        // before applyDisplayScaling changes the display metrics, so it holds the unscaled
        // density.
        if(AppSettings.getStandardDensityDpi() <= 0) {
            AppSettings.setStandardDensityDpi(getBaseContext().getResources().getDisplayMetrics().densityDpi);
        }
        applyDisplayScaling(conf);

        TokenRefresher.start();
    }

    /**
     * Overrides the display metrics and configuration with the user's chosen dpi. Example: userDpi
     * 240 gives density 1.5; a 1080×1920 px screen then gives screenWidthDp 720, screenHeightDp
     * 1280 and smallestScreenWidthDp 720.
     */
    public void applyDisplayScaling(Configuration conf) {
        // A null argument means the current resource configuration is used.
        if(conf == null) {
            conf = getBaseContext().getResources().getConfiguration();
        }

        int userDpi = AppSettings.getUserDensityDpi();
        // With no user dpi set (0 or negative), the system metrics are left as they are.
        if(userDpi <= 0) return;

        DisplayMetrics metric = getBaseContext().getResources().getDisplayMetrics();
        metric.density = userDpi / 160.f;
        metric.densityDpi = userDpi;
        metric.xdpi = userDpi;
        metric.ydpi = userDpi;

        conf.screenWidthDp = (int) (metric.widthPixels / metric.density);
        conf.screenHeightDp = (int) (metric.heightPixels / metric.density);
        conf.smallestScreenWidthDp = Math.min(conf.screenWidthDp, conf.screenHeightDp);
        conf.densityDpi = userDpi;

        AppLogger.logDebug("Application", String.format("density %s screenWidthDp %s smallestScreenWidthDp %s", metric.density, conf.screenWidthDp, conf.smallestScreenWidthDp));

        // Pushes the changed configuration and metrics into the resources; DeviceUtils then
        // re-reads the display metrics.
        getBaseContext().getResources().updateConfiguration(conf, metric);
        DeviceUtils.refreshDisplayMetrics();
    }

    public static Application getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return AmountConverter.getHttpClient();
    }

    public void onActivityResumed(BaseActivity activity) {

        // The current activity is updated before the security check, which may fall back to
        // getCurrentActivity.
        currentActivityRef = new WeakReference<>(activity);
        ++foregroundCount;
        getForegroundCountObservable().onNext(foregroundCount);
        // When a redirect to login or PIN lock happened, the app is not reported visible.
        if (needsSecurityCheck(activity)) {
            return;
        }
        AppVisibility.notifyVisible();
    }

    /**
     * Returns true only when a redirect was started. With a null argument it uses the current
     * activity, and returns false if there is none.
     */
    public boolean needsSecurityCheck(BaseActivity activity) {
        if (activity == null) {
            activity = getCurrentActivity();
            if (activity == null) {
                AppLogger.logDebug("securityCheckIfNeeded called when app in background");
                return false;
            }
        }
        // MainActivity only gets locked once it has left the order screen.
        boolean onShouldLock = !(activity instanceof MainActivity) || ((MainActivity) activity).closeOrderScreen();
        // The && short-circuits: when a MainActivity's closeOrderScreen returns false, no auth
        // check runs. For any other activity the check always runs.
        return onShouldLock && redirectIfAuthRequired(activity);
    }

    /**
     * PosAccount.updateState decides the state. A redirect is skipped when MainActivity already
     * shows that same state, so it is not sent there again. Any state other than LOGIN or PIN_LOCK
     * returns false.
     */
    private boolean redirectIfAuthRequired(BaseActivity activity) {
        MainActivity main = activity instanceof MainActivity ? (MainActivity) activity : null;

        AuthState authState = PosAccount.updateState();
        switch (authState) {
            case LOGIN:
                if (main == null || main.getAuthState() != AuthState.LOGIN) {
                    PosAccount.logout(null);
                    return true;
                }
                return false;
            case PIN_LOCK:
                if (main == null || main.getAuthState() != AuthState.PIN_LOCK) {
                    PosAccount.logoutOnce(null);
                    return true;
                }
                return false;
        }
        return false;
    }

    public void onActivityPaused(BaseActivity activity) {
        --foregroundCount;
        getForegroundCountObservable().onNext(foregroundCount);
    }

    /**
     * Created lazily, seeded with the current count, and subscribed once. The 500 ms debounce
     * absorbs the brief 1→0→1 dip during an activity switch. distinctUntilChanged then passes only
     * real foreground/background flips to onForegroundChanged, which runs on an io thread.
     */
    public rx.subjects.BehaviorSubject<Integer> getForegroundCountObservable() {
        if(foregroundCountSubject == null) {
            foregroundCountSubject = rx.subjects.BehaviorSubject.create(foregroundCount);
            Application application=this;
            foregroundCountSubject
                    .subscribeOn(Schedulers.computation())
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .map(integer -> isForeground(integer))
                    .distinctUntilChanged()
                    .observeOn(Schedulers.io())
                    .subscribe(b1 -> {
                        application.onForegroundChanged(b1);
                    });
        }

        return foregroundCountSubject;
    }

    private static Boolean isForeground(Integer count) {
        return count > 0;
    }

    private void onForegroundChanged(Boolean appIsVisible) {
        AppLogger.logDebug(getClass().getSimpleName() + " getForegroundActivitiesCountObs appIsVisible: " + appIsVisible);

        if (foregroundSubscription != null) {
            foregroundSubscription.unsubscribe();
            foregroundSubscription = null;
        }
        appIsVisible.booleanValue();
    }

    /**
     * Built once, on first use, and needs onCreate to have run. It uses a separate OkHttp client
     * that copies the base client's SSL factory and connection specs, so the interceptor and cache
     * added here do not touch the base client.
     */
    public static Picasso getPicasso() {

        if(picassoInstance == null) {
            OkHttpClient baseClient = getInstance().getOkHttpClient();

            OkHttpClient client = new OkHttpClient();
            client.setSslSocketFactory(baseClient.getSslSocketFactory());
            client.setConnectionSpecs(baseClient.getConnectionSpecs());
            client.networkInterceptors().add(chain -> applyCacheControl(chain));

            // Integer.MAX_VALUE bytes, about 2 GiB, in the app cache directory, so the cache size
            // is effectively unbounded.
            client.setCache(new Cache(getInstance().getCacheDir(), Integer.MAX_VALUE));

            com.squareup.picasso.OkHttpDownloader downloader = new com.squareup.picasso.OkHttpDownloader(client);
            picassoInstance = new Picasso.Builder(getInstance())
                    .downloader(downloader)
                    .indicatorsEnabled(false)
                    .listener((picasso, uri, e) -> logPicassoFailure(picasso, uri, e))
                    .build();
        }

        return picassoInstance;
    }

    // Lets downloaded images stay cached for a year.
    private static Response applyCacheControl(Interceptor.Chain chain) throws IOException {
        // As a network interceptor, it rewrites the header on responses from the server before the
        // cache stores them, whatever the server sent. The value is 31,536,000 seconds.
        return chain.proceed(chain.request())
                .newBuilder()
                .header("Cache-Control", "max-age=" + 60 * 60 * 24 * 365)
                .build();
    }

    private static void logPicassoFailure(Picasso picasso, Uri uri, Exception ex) {
        AppLogger.logError(Application.class.getSimpleName() + " Picasso download failed: " + picasso + " " + uri + " " + ex);
    }

    /**
     * Lazily builds the binary preferences store named "default", which logs through
     * AppLogger.logDebug.
     */
    public Preferences getPreferences() {
        if (preferences == null) {
            preferences = new com.dalritia.binaryprefs.BinaryPreferencesBuilder(this)
                    .name("default")
                    .logger(AppLogger::logDebug)
                    .build();
        }
        return preferences;
    }

    /**
     * Uses the given context if it is a BaseActivity, and otherwise the current activity. Returns
     * null without showing anything if neither exists.
     */
    public Dialog showShiftExpiredDialog(final Context context) {
        BaseActivity baseActivity = context instanceof BaseActivity ? (BaseActivity) context : null;
        if (baseActivity == null) {
            baseActivity = currentActivityRef != null ? currentActivityRef.get() : null;
        }
        if (baseActivity == null) {
            return null;
        }
        BaseFragment currentFragment = baseActivity != null ? baseActivity.getCurrentFragment() : null;
        final BaseActivity activityForDialog = baseActivity;
        AlertDialog dialog = new DialogHelper.DialogBuilder(baseActivity)
                .setTitleResId(R.string.time_of_shift_has_expired)
                .setMessageResId(R.string.reopen_shift_is_required)
                .setPositiveButton(R.string.yes, (di, which) -> Application.onReopenShiftClicked(activityForDialog, di, which))
                .setNegativeButton(R.string.cancel_button_text, (di, which) -> Application.onDialogCancelled(di, which))
                .create();

        // The dialog is handed to the current fragment when that fragment has a view, otherwise to
        // the activity, and only then shown.
        if (currentFragment != null && currentFragment.hasView()) {
            currentFragment.processDialog(dialog);
        } else {
            baseActivity.processDialog(dialog);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Only a DrawerActivity can handle a reopened shift. For any other activity, an error toast is
     * shown instead.
     */
    private static void onReopenShiftClicked(BaseActivity baseActivity, DialogInterface dialogInterface, int which) {
        if (baseActivity instanceof DrawerActivity) {
            ((DrawerActivity) baseActivity).updateCustomerScreen();
        } else {
            Toaster.showMessage(baseActivity, R.string.unexpected_error_occurred);
        }
    }

    /**
     * Unlike showShiftExpiredDialog, this uses only the current activity and returns null when
     * there is none.
     */
    public AlertDialog showCashierNotOpenedDialog() {
        BaseActivity ba = getCurrentActivity();
        if (ba == null) {
            return null;
        }
        BaseFragment currentFragment = ba != null ? ba.getCurrentFragment() : null;

        AlertDialog dialog = new DialogHelper.DialogBuilder(ba)
                .setMessageResId(R.string.cashier_is_not_opened)
                .setPositiveButton(R.string.yes, (di, which) -> onCashierOpenClicked(ba, di, which))
                .setNegativeButton(R.string.cancel_button_text, (di, which) -> onDialogDismissed(di, which))
                .create();

        if (currentFragment != null && currentFragment.hasView()) {
            currentFragment.processDialog(dialog);
        } else {
            ba.processDialog(dialog);
        }

        dialog.show();
        return dialog;
    }

    private static void onCashierOpenClicked(BaseActivity baseActivity, DialogInterface dialogInterface, int which) {
        // Dismissed first, so the dialog is closed before the async cash-drawer call or the
        // navigation starts.
        dialogInterface.dismiss();
        // Kiosk builds open the cashier directly with an amount of 0.0, show a success toast, and
        // on error log it and show an error dialog. Other builds open the end-shift screen on a
        // DrawerActivity.
        if (BuildFlags.isKiosk()) {
            PosAccount.getSession().getCashDrawerModule().cashierIn(0.0, true)
                    .subscribe(Application::onCashierOpened, Application::logError);

        } else if (baseActivity instanceof DrawerActivity) {
            ((DrawerActivity) baseActivity).openEndShift();

        } else {
            Toaster.showMessage(baseActivity, R.string.unexpected_error_occurred);
        }
    }

    private static void onCashierOpened(Object o) {
        Toaster.showSuccess();
    }

    /**
     * Both logs the exception and shows an error dialog for it.
     */
    private static void logError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e);
    }

    private static void onDialogDismissed(DialogInterface dialogInterface, int which) {
    }

    private static void onDialogCancelled(DialogInterface dialogInterface, int which) {
    }

    public PermissionHelper getPermissionHelper() {
        if(permissionHelper == null) {
            permissionHelper = new PermissionHelper(this);
        }
        return permissionHelper;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Formatter.onConfigurationChanged(newConfig);
        // Reapplies the user dpi to the new configuration, so changes such as rotation keep the
        // chosen scale. The Formatter is updated first.
        applyDisplayScaling(newConfig);
    }

    public String getGoogleMapsApiKey() {
        return getMetaDataString("com.google.android.geo.API_KEY");
    }

    /**
     * Returns null when the manifest has no meta-data bundle, the key is missing, or the package
     * cannot be found.
     */
    public String getMetaDataString(String key) {
        try {
            ApplicationInfo appinfo =
                    getPackageManager().getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);

            Bundle metadata = appinfo.metaData;

            return metadata != null ? metadata.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the passcode store each time the app enters the foreground. onCreate loads that store
     * before registering this listener.
     */
    private static class ForegroundListener implements AppObservers.Listener {

        @Override
        public void onForegroundEntered() {
            PasscodeStore.save();
        }

        @Override
        public void onForegroundExited() {
        }
    }
}
