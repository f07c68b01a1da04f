/*
 * Base for the terminal's activities. onCreate fixes the orientation and sets the subclass layout.
 * On tablets outside kitchen builds it adds the bottom panel fragment, and it places the
 * subclass's content fragment only when the container is empty. When the customer screen setting
 * is on, a MediaRouter callback attached from onResume to onPause keeps a
 * CustomerScreenPresentation on the selected live-video route's display, and onStop dismisses it.
 * subscriptions lasts until onDestroy and resumeSubscriptions until onPause. The toolbar menu is
 * rebuilt from the stored action and popup lists, and one dialog at a time is tracked.
 */
package com.ixtavex.ypos.terminal.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment2;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.fragments.BottomPanelFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogHost;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.common.subscriptions.CompositeSubscriptions;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.FragmentNavigator;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.common.util.PasscodeStore;
import com.ixtavex.ypos.terminal.common.util.ViewFader;
import com.ixtavex.ypos.terminal.core.helpers.ActivityRefresher;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.ExternalKeyboardHandler;
import com.ixtavex.ypos.terminal.customerscreen.CustomerScreenPresentation;
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerController;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;

import java.util.List;

/**
 * Base activity hosting the content fragment, the tablet bottom panel and the customer screen presentation.
 */
public abstract class BaseActivity extends AppCompatActivity implements ObserversManagerHolder, DialogHost, ObservationRegistry {

    /**
     * The dialog last handed to processDialog; a newer one dismisses it if it is still showing,
     * and its dismissal clears this field.
     */
    private Dialog currentDialog;

    protected ViewGroup fragmentContainer;
    protected View bottomPanelView;
    protected BottomPanelFragment bottomPanel;
    protected FloatCallerController floatCaller;
    /**
     * Created in onCreate and set to null in onDestroy; while it is null, addSubscription
     * unsubscribes whatever it is given at once.
     */
    protected CompositeSubscriptions subscriptions;
    /**
     * Recreated on each onResume and unsubscribed on each onPause, so anything added to it lives
     * only while the activity is resumed.
     */
    protected CompositeSubscriptions resumeSubscriptions;
    /**
     * Non-null only while a bottom panel margin change waits for the container's next layout pass;
     * onLayoutChanged removes and clears it.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    /**
     * False from onCreate until onDestroy; exposed through wasDestroyed.
     */
    private boolean destroyed;
    private MediaRouter mediaRouter;
    private MediaRouter.SimpleCallback routeCallback;
    /**
     * The presentation currently shown on the external display, or null; clearing it lets
     * updateCustomerScreen build a fresh one.
     */
    private CustomerScreenPresentation customerScreen;
    /**
     * Read from the customer screen setting in registerRouteCallback. While it is false,
     * mediaRouter and routeCallback are not set up, so the attach, detach and update methods all
     * check it first.
     */
    private boolean presentationSupported;
    private DialogInterface.OnDismissListener customerScreenDismissListener;
    /**
     * Holds the registrations made through observe; onDestroy unregisters all of them.
     */
    private ObserversManager observersManager = new ObserversManager();
    private static boolean flag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With UI animations off, the entry transition is replaced by none; onPause applies the
        // same override.
        applyPendingTransition();
        destroyed = false;
        // Created before anything below can call addSubscription, which would otherwise
        // unsubscribe the subscription immediately.
        subscriptions = new CompositeSubscriptions();

        // Looks up the platform's status bar height resource by name. An id of 0 means it is
        // absent, and the shared DeviceUtils value is then left as it was.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            DeviceUtils.statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        }

        // Kiosk builds may rotate to any orientation and tablets stay in landscape, either way up.
        // Other devices keep the orientation declared for the activity.
        if (BuildFlags.isKiosk()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if (DeviceUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // setupContent is a hook that runs before the layout is set, and getLayoutResId picks the
        // layout; both must come before the findViewById calls below.
        setupContent();
        setContentView(getLayoutResId());
        initViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Status bar colouring exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        FragmentManager supportFragmentManager = BaseActivity.this.getSupportFragmentManager();
        bottomPanelView = findViewById(R.id.fragment_bottom_panel);
        fragmentContainer = (ViewGroup) findViewById(R.id.fragmentContainer);
        // Layouts without the bottom panel slot skip this block, so bottomPanel stays null and
        // every bottom panel method does nothing.
        if (bottomPanelView != null) {
            if (DeviceUtils.isTablet() && !BuildFlags.isKitchen()) {
                // After recreation the fragment manager restores the panel, so a new one is added
                // only when none is found. commitAllowingStateLoss lets the add proceed even if
                // state was already saved.
                bottomPanel = (BottomPanelFragment) supportFragmentManager.findFragmentById(R.id.fragment_bottom_panel);
                if (bottomPanel == null) {
                    bottomPanel = (BottomPanelFragment) BottomPanelFragment.newInstance();
                    if (bottomPanel != null) {
                        supportFragmentManager
                            .beginTransaction()
                                .add(R.id.fragment_bottom_panel, bottomPanel)
                            .commitAllowingStateLoss();
                    }
                }
            } else {
                // Phones and kitchen builds hide the slot and zero the container's margins, so the
                // content takes the space the panel would use.
                bottomPanelView.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                fragmentContainer.setLayoutParams(params);
            }
        }

        // Skipped when the container already holds a restored fragment, so recreation does not
        // replace it. A null from the subclass leaves the container empty. The fragment's log tag
        // becomes its manager tag, which the tag lookups below depend on.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            BaseFragment f = createContentFragment();
            if (null != f) {
                supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, f, f.getLogTag())
                .commit();
            }
        }

        updateKeepScreenOn();

        new ActivityRefresher(this).refresh();
        // Display state changes rebuild or tear down the customer screen wiring through
        // onDisplayStateChanged.
        observe(this::onDisplayStateChanged, NotificationCenter.DISPLAY_STATE_CHANGED);
        // Only prepares the callback and router; attaching happens in onResume, which relies on
        // this having run first.
        registerRouteCallback();

        // Must exist before the first onResume, which activates it; onPause deactivates it and
        // onDestroy destroys it.
        floatCaller = new FloatCallerController(this);
    }

    private void applyPendingTransition() {
        if (!AppSettings.isUiAnimations()) {
            // overridePendingTransition(0, 0) suppresses the pending transition animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * If the customer screen is enabled, prepares the media route callback.
     */
    private void registerRouteCallback() {

        // Re-read on every call, so a later display state change can pick up a changed setting.
        presentationSupported = AppSettings.isCustomerScreenEnabled();
        if (!presentationSupported) {
            return;
        }

        // Kept in a field so every presentation gets the same listener, which clears
        // customerScreen only for its own dialog.
        customerScreenDismissListener = this::onCustomerScreenDismissed;
        // All three route events lead to updateCustomerScreen, which compares the selected route's
        // display with the one now in use.
        routeCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                updateCustomerScreen();
            }

            @Override
            public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                updateCustomerScreen();
            }

            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                updateCustomerScreen();
            }
        };
        mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    private void onDisplayStateChanged(int id, Object[] args) {
        // args[0] is a boolean. When true, the old callback is detached first while the old fields
        // are still set, so it is not left registered; the setting is then re-read and the
        // callback re-attached only if the activity is started. When false, the callback is
        // detached and the presentation dismissed.
        if ((boolean) args[0]) {
            detachRouteCallback();
            registerRouteCallback();
            if (started) {
                attachRouteCallback();
            }
        } else {
            detachRouteCallback();
            dismissCustomerScreen();
        }
    }

    private void onCustomerScreenDismissed(DialogInterface dialog) {
        // Compares identities, so a late dismiss of an older presentation cannot clear a newer
        // one.
        if (dialog == customerScreen) {
            customerScreen = null;
        }
    }

    private void updateCustomerScreen() {
        if (!presentationSupported) {
            return;
        }

        // Only live video routes count. A null route, or a route without a presentation display,
        // gives a null display, and the first branch below then just dismisses any shown
        // presentation.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(
                MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display display = route != null ? route.getPresentationDisplay() : null;

        // Dismiss the current presentation if the display has changed.
        if (customerScreen != null && customerScreen.getDisplay() != display) {
            customerScreen.dismiss();
            customerScreen = null;
        }

        // Show a new presentation if needed and possible.
        if (customerScreen == null && display != null) {
            customerScreen = new CustomerScreenPresentation(this, display);
            customerScreen.setOnDismissListener(customerScreenDismissListener);
            // show throws if the display went away between the lookup and the call. The
            // presentation is then dropped, and a later route event or resume tries again.
            try {
                customerScreen.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                AppLogger.logException(ex);
                customerScreen = null;
            }
        }
    }

    public void updateKeepScreenOn() {
        // Read from settings on each call, so callers can call this again after the setting
        // changes.
        if (AppSettings.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Rebuilds the toolbar's menu (invalidateOptionsMenu). */
    public void invalidateToolbar() {
        invalidateOptionsMenu();
    }

    /** The same as invalidateToolbar. */
    public void refreshToolbar() {
        invalidateToolbar();
    }

    /** The same as addSubscription. */
    public rx.Subscription addSub(rx.Subscription subscription) {
        return addSubscription(subscription);
    }

    /**
     * After onDestroy, subscriptions is null, so the subscription is unsubscribed at once and
     * cannot outlive the activity. Either way the same object is returned for chaining.
     */
    public rx.Subscription addSubscription(rx.Subscription subscription) {
        if (subscriptions == null) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        } else {
            subscriptions.add(subscription);
        }
        return subscription;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's display scaling whenever the configuration changes.
        DeviceUtils.applyDisplayScaling(this, newConfig);
    }

    protected void showDialogAction(BaseFragment f) {
        // Uses the fragment's own log tag as its tag in the main container.
        showFragmentWithTag(f, f.getLogTag());
    }

    /**
     * Shows fragment in the main fragment container.
     *
     * @param f
     *            - fragment to show
     * @param tag
     *            - tag of the fragment
     */
    public void showFragmentWithTag(BaseFragment f, String tag) {
        String fragmentTag = tag;
        showFragmentInContainer(f, fragmentTag, R.id.fragmentContainer);
    }

    protected void showFragmentInContainer(BaseFragment fragment, String tag, int containerId) {
        // A null tag falls back to the fragment's log tag; the fragment then replaces the
        // container's contents with a slide.
        if (tag == null) {
            tag = fragment.getLogTag();
        }
        FragmentNavigator.replaceFragmentWithSlide(getSupportFragmentManager(), fragment, tag, containerId);
    }

    public void showFragmentWithAnimation(BaseFragment fragment, boolean isNestedFragment) {
        // Passes false where showFragment(BaseFragment) passes true, then fades the container in.
        FragmentNavigator.showFragment(this, getSupportFragmentManager(), fragment,
                R.id.fragmentContainer, false, isNestedFragment);
        ViewFader.fadeIn(findViewById(R.id.fragmentContainer), null);
    }

    protected void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }





    protected void popBackStackTo(String tag) {
        FragmentNavigator.popBackStackTo(this.getSupportFragmentManager(), tag);
    }

    public BaseFragment getCurrentFragment() {
        // The container must hold only BaseFragment instances for this cast; an empty container
        // gives null.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }


    /**
     * True from onResume until onPause; onStop also clears it.
     */
    private boolean resumed;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the application's permission helper after the default dispatch.
        com.ixtavex.ypos.terminal.common.application.Application.getInstance().getPermissionHelper()
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateLayout();

        // Tells the application this activity is in front; onPause reports the reverse.
        Application.getInstance().onActivityResumed(this);

        AppLogger.logDebug(getClass().getSimpleName() + " On Resume");

        // A new set for each resume, because the previous one was unsubscribed in onPause.
        resumeSubscriptions = new CompositeSubscriptions();
        attachRouteCallback();

        floatCaller.activate();
    }

    private void attachRouteCallback() {
        if (presentationSupported) {
            // Listens only for live video routes, matching the route type updateCustomerScreen
            // queries. The immediate update catches route changes made while the callback was
            // detached.
            mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
            // Sync displays.
            updateCustomerScreen();
        }
    }

    public void updateLayout() {
        DeviceUtils.isTablet();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        Application.getInstance().onActivityPaused(this);

        AppLogger.logDebug("Activity On Pause");
        // Ends everything added since onResume.
        resumeSubscriptions.unsubscribe();

        detachRouteCallback();

        applyPendingTransition();

        floatCaller.deactivate();
    }

    private void detachRouteCallback() {
        if (presentationSupported) {
            // Guarded because mediaRouter and routeCallback are set only when
            // presentationSupported was true.
            mediaRouter.removeCallback(routeCallback);
        }
    }

    /**
     * @see DialogHost#processDialog(Dialog)
     */
    @Override
    public void processDialog(Dialog dialog) {
        // An older dialog still on screen is dismissed before the new one takes its place; passing
        // null just empties the slot.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            currentDialog = null;
        }

        currentDialog = dialog;
        if (null != currentDialog) {
            // Clears the slot however the dialog is dismissed.
            currentDialog.setOnDismissListener(this::onDialogDismissed);

        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        currentDialog = null;
    }

    public boolean wasDestroyed() {
        return destroyed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.logDebug(getClass().getSimpleName() + " onNewIntent! " + intent);
    }

    protected BaseFragment findFragmentByTag(String tag) {
        BaseFragment f = null;
        try {
            // Returns null when no fragment has the tag. If the found fragment is not a
            // BaseFragment, the cast exception is logged and swallowed, so null comes back then
            // too.
            f = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return f;
    }

    public void hideFragment(FragmentTransaction transaction, String tag) {
        // Only records a hide on the caller's transaction, which the caller must commit; unknown
        // tags are ignored.
        BaseFragment f = findFragmentByTag(tag);
        if (f != null) {
            transaction.hide(f);
        }
    }

    public void showFragment(FragmentTransaction transaction, String tag) {
        // Only records a show on the caller's transaction; unknown tags are ignored.
        BaseFragment f = findFragmentByTag(tag);
        if (f != null) {
            transaction.show(f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the registered result callbacks, then to the fragment currently in the
        // main container, then to HardwareRegister.
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment f = getCurrentFragment();
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
        // HardwareRegister gets every result, whether or not a fragment handled it.
        HardwareRegister.onActivityResult(requestCode, resultCode, this, data);
    }



    /**
     * True from onStart until onStop; onDisplayStateChanged uses it to decide whether to re-attach
     * the route callback.
     */
    private boolean started;

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        resumed = false;
        // The presentation is dismissed whenever the activity stops; the route update on the next
        // resume shows it again if a display is selected.
        dismissCustomerScreen();
    }

    public void dismissCustomerScreen() {
        // Also clears the field, so updateCustomerScreen will show a new presentation once a
        // display is available.
        if (customerScreen != null) {
            customerScreen.dismiss();
            customerScreen = null;
        }
    }

    protected void showBottomPanel(boolean copyFromSubview) {
        // Tablets only. True slides the panel up from 76 dp below (start +76, move by -76, end at
        // 0) and later sets a 100 dp bottom margin on the container. False slides it from 0 down
        // to +76, hides it when the slide ends, and sets the margin to 0. Existing buttons are
        // cleared first in both cases.
        if (!DeviceUtils.isTablet()) {
            return;
        }

        if (bottomPanel != null) {
            bottomPanel.clearButtons();
            if (copyFromSubview) {
                bottomPanelView.setVisibility(View.VISIBLE);
            }
            bottomPanelView.setTranslationY(DeviceUtils.dpToPx(copyFromSubview ? 76.0F : 0.0F));
            bottomPanelView.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .translationYBy(DeviceUtils.dpToPx(copyFromSubview ? -76.0F : 76.0F))
                    .withEndAction(() -> setLoading(copyFromSubview))
                    .start();

            // The margin change waits for the container's next layout pass.
            if (layoutChangeListener == null) {
                layoutChangeListener = ((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        onLayoutChanged(copyFromSubview, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                );
            }
            fragmentContainer.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    private void setLoading(boolean copyFromSubview) {
        // Runs when the slide ends. Only the hiding direction changes visibility here, because the
        // showing direction made the panel visible before the slide.
        if (!copyFromSubview) {
            bottomPanelView.setVisibility(View.GONE);
        }
    }

    private void onLayoutChanged(boolean copyFromSubview, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs once: it sets the bottom margin (100 dp shown, 0 hidden), then removes itself and
        // clears the field so the next showBottomPanel makes a fresh listener.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
        params.setMargins(0, 0, 0, DeviceUtils.dpToPx(copyFromSubview ? 100.0F : 0.0F));
        fragmentContainer.setLayoutParams(params);
        fragmentContainer.removeOnLayoutChangeListener(layoutChangeListener);
        layoutChangeListener = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
        // Nulled so that later addSubscription calls unsubscribe immediately.
        subscriptions = null;
        observersManager.unregisterAll();
        destroyed = true;
        // A dialog still showing is dismissed along with the activity.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        floatCaller.destroy();
        // Nulled after destroy, so no lifecycle call on it may follow onDestroy.
        floatCaller = null;
    }

    @Override
    public Context getContext() {
        // The activity serves as its own context.
        return this;
    }

    @Override
    public void observe(NotificationCenter.NotificationObserver observer, int... notificationTypes) {
        // Registrations are kept in observersManager and all dropped in onDestroy.
        observersManager.register(observer, notificationTypes);
    }

    @Override
    public void removeObservation(NotificationCenter.NotificationObserver observer, int notificationType) {
        observersManager.unregister(observer, notificationType);
    }

    @Override
    public ObserversManager getObserversManager() {
        return observersManager;
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
    }

    protected void collapseBottomPanel() {
        // Clears the panel's buttons without moving or hiding the panel.
        if (bottomPanel != null) {
            bottomPanel.clearButtons();
        }
    }



    @Override
    public void onBackPressed() {
        // While the passcode lock is on, back sends the whole task to the background instead of
        // navigating. Otherwise a BaseFragment2 in the container pops its own child back stack
        // first, and the activity handles back only when that stack is empty.
        if (PasscodeStore.locked) {
            moveTaskToBack(true);
        } else {
            BaseFragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment2) {
                if (fragment.getChildFragmentManager().popBackStackImmediate()) {
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a new touch (ACTION_DOWN, not moves) restarts the auto-lock timer; the event is
        // then dispatched as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PosAccount.resetAutoLockTimer();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called before the content view is set; subclasses may override.
     */
    protected void setupContent() {
    }

    /**
     * onCreate looks up fragmentContainer in this layout; the bottom panel slot is optional.
     */
    protected int getLayoutResId() {
        return R.layout.base_no_nav;
    }

    /**
     * May return null, in which case onCreate adds no content fragment.
     */
    protected abstract BaseFragment createContentFragment();

    private void initViews() {

    }

    @Deprecated
    public void addToolbarButton(View button) {
        // NOP
    }

    protected Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void addBottomPanelItems(List<DialogOptions> items, int start, int... visibleButtonIds) {
        // Does nothing when no panel exists, as on phones, in kitchen builds, or with layouts
        // lacking the slot.
        if (bottomPanel != null) {
            bottomPanel.setButtons(items, start, visibleButtonIds);
        }
    }

    public void setBottomPanelItems(List<DialogOptions> items, boolean scrollEnabled) {
        if (bottomPanel != null) {
            // The boolean is passed straight through to setScrollButtons.
            bottomPanel.setScrollButtons(items, scrollEnabled);
        }
    }

    public void refreshBottomPanel() {
        if (bottomPanel != null) {
            bottomPanel.invalidateLayout();
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets outside code feed a result through the same chain as onActivityResult.
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The external keyboard handler sees each key event first; an event it consumes never
        // reaches the window.
        if (ExternalKeyboardHandler.dispatchKeyEvent(event)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public BaseFragment getActiveFragment() {
        return getCurrentFragment();
    }

    /**
     * State behind onCreateOptionsMenu: action items appear as toolbar items, popup options go to
     * the overflow, and actionMenuHidden suppresses both.
     */
    private java.util.List<DialogOptions> popupOptions = new java.util.ArrayList<>();
    private java.util.List<DialogOptions> actionItems = new java.util.ArrayList<>();
    private boolean actionMenuHidden;
    private boolean showActionsAlways;

    /**
     * The toolbar menu's overflow entries; the overflow popup places and sizes itself, so the
     * gravity, width and height are not used.
     */
    public void showPopup(java.util.List<DialogOptions> options, int gravity, int width, int height) {
        popupOptions = options;
        actionMenuHidden = false;
        invalidateOptionsMenu();
    }

    /**
     * The options become buttons on the bottom panel's right-hand row (tablets), where the screen's
     * actions sit; the row places and sizes them, so the gravity, offset and width are not used.
     */
    public void showOptions(java.util.List<DialogOptions> options, int gravity, int offset, int width) {
        setBottomPanelItems(options, false);
    }

    /**
     * Same as the four-argument overload; the width and offset are not used.
     */
    public void showOptions(java.util.List<DialogOptions> options, int width, int offset) {
        setBottomPanelItems(options, false);
    }

    /** The toolbar's action items: each option's button resource is its icon. */
    public void setActionItems(java.util.List<DialogOptions> items, boolean showAlways) {
        // Replaces the previous items rather than adding to them; invalidateOptionsMenu makes
        // onCreateOptionsMenu rebuild the menu from the new list.
        showActionsAlways = showAlways;
        actionItems = items;
        actionMenuHidden = false;
        invalidateOptionsMenu();
    }

    /** The screen's options: buttons on the bottom panel's left-hand row (tablets), beside the actions of showOptions. */
    public void setOptions(java.util.List<DialogOptions> items, boolean showAlways) {
        setBottomPanelItems(items, true);
    }

    /** A fragment of this activity by its tag (the fragment's logTag, which names its back stack entry). */
    public Fragment findFragmentInBackStack(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void hideActionMenu() {
        // Keeps both lists, but onCreateOptionsMenu adds nothing until a later showPopup or
        // setActionItems clears the flag.
        actionMenuHidden = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        if (actionMenuHidden) {
            return super.onCreateOptionsMenu(menu);
        }
        // Action items come first. Each shows always or only if room, according to
        // showActionsAlways, and gets an icon only when its button resource is nonzero.
        for (DialogOptions item : actionItems) {
            android.view.MenuItem mi = menu.add(item.getText());
            if (item.getButtonRes() != 0) {
                mi.setIcon(item.getButtonRes());
            }
            mi.setShowAsAction(showActionsAlways ? android.view.MenuItem.SHOW_AS_ACTION_ALWAYS : android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mi.setOnMenuItemClickListener(m -> { item.getOnClick().call(null); return true; });
        }
        // Popup options follow and always go to the overflow. Each click calls the option's
        // handler with null and reports the click as handled.
        for (DialogOptions option : popupOptions) {
            android.view.MenuItem mi = menu.add(option.getText());
            mi.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
            mi.setOnMenuItemClickListener(m -> { option.getOnClick().call(null); return true; });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** A fragment to host dialogs: the one in the container, else any BaseFragment the activity holds. */
    public BaseFragment getAnyFragment() {
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            return current;
        }
        // Otherwise the first BaseFragment in the manager's list is returned; null if there is
        // none.
        for (androidx.fragment.app.Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) {
                return (BaseFragment) f;
            }
        }
        return null;
    }

    /** Shows the fragment in the main container, on the back stack under its log tag. */
    public void showFragment(BaseFragment fragment) {
        FragmentNavigator.showFragment(this, getSupportFragmentManager(), fragment, R.id.fragmentContainer, true, false);
    }
}
