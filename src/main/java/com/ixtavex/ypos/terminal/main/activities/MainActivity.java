/*
 * Routes the terminal's main screen from the account's auth state: the login, initial setup and
 * PIN lock states get the full-screen auth background, and the logged-in state fades that
 * background out and moves on to the work screen. For non-kitchen builds, reaching the work screen
 * takes a chain: register for the POS-fail notification, resume the cash drawer, then load the
 * cashier shift and check that it is still usable. Any of those steps can end in a dialog that
 * retries, starts a new shift or logs out. State is shared through screenState, animating and
 * pendingActions. Work that arrives while the background is still fading is queued and run when
 * the fade ends. Fragments and other screens call the public methods to reroute, change the bottom
 * panel or switch the active-orders view.
 */
package com.ixtavex.ypos.terminal.main.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.fragments.WebBrowserFragment;
import com.ixtavex.ypos.terminal.auth.fragments.InitialSetupFragment;
import com.ixtavex.ypos.terminal.auth.fragments.LoginGodFragment;
import com.ixtavex.ypos.terminal.auth.fragments.PinLockFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.PasscodeStore;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.ViewFader;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.TextDisplayDevice;
import com.ixtavex.ypos.terminal.kiosk.fragments.KioskHomeFragment;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenFragment;
import com.ixtavex.ypos.terminal.main.fragments.EndShiftFragment;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Single;

public class MainActivity extends DrawerActivity implements NotificationCenter.NotificationObserver {
    /**
     * Uptime in milliseconds, from SystemClock.elapsedRealtime, of the last switch to the
     * logged-in layout; it stays 0 until that first happens.
     */
    private long lastShowTime;
    /**
     * Last value returned by PosAccount.updateState, cached by the routing method so getAuthState
     * can report it.
     */
    private AuthState authState;
    /**
     * Which layout is applied: 1 for the auth layout with its background image, 0 for the
     * logged-in layout; the two layout methods check it so that each transition runs only once.
     */
    private int screenState = 0;

    // Actions postponed until the background fade-out has finished
    private List<Runnable> pendingActions = new ArrayList<>();

    /** Re-applies the application theme. */
    @Override
    public void applyPendingTransition() {
        // Only resets the theme from the application info; no transition animation is set here.
        setTheme(getApplicationInfo().theme);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_a_without_toolbar;
    }

    @Override
    protected BaseFragment createContentFragment() {
        // Returning null leaves the container empty; the routing in onCreate picks the first
        // fragment.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing has to happen after super.onCreate, because it looks up views from the layout
        // set up there.
        getImageLoader();
        if (BuildFlags.isKitchen()) { // Kitchen navigation drawer disabled
            // Takes the first child of the content view as the drawer, because the kitchen layout
            // keeps its drawer at that position; if there is none, locking is skipped.
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            drawerLayout = (DrawerLayout) rootView.getChildAt(0);
            if (drawerLayout == null) return;
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Central router, called again after login, setup, logout and restart. It reads the current
     * auth state and either shows an auth fragment or leaves the auth layout and starts the
     * logged-in flow. It can run many times: the screenState guards keep the layout work from
     * repeating.
     */
    public void getImageLoader() {
        // The container is faded back in on each pass, since a LOGGED pass before may have faded
        // it out.
        ViewFader.fadeIn(findViewById(R.id.fragmentContainer), null);

        authState = PosAccount.updateState();

        switch (authState) {
            case LOGIN:
                prepareAuthLayout();
                showFragmentWithAnimation(LoginGodFragment.Companion.newInstance(), true);
                break;
            case INITIAL_SETUP:
                prepareAuthLayout();
                showFragmentWithAnimation(InitialSetupFragment.newInstance(), true);
                break;
            case PIN_LOCK:
                prepareAuthLayout();
                showFragmentWithAnimation(PinLockFragment.newInstance(), true);
                break;
            case LOGGED:
                // A fragment left over from the auth screens is faded out first; onBackgroundFaded
                // later removes it from the manager.
                if (getCurrentFragment() != null) {
                    ViewFader.fadeOut(findViewById(R.id.fragmentContainer), null);
                }
                fadeOutBackground();
                // Kitchen builds skip the shift and cash-drawer checks and go straight to the
                // kitchen screen; other builds wait for the POS-fail notification before showing
                // anything.
                if (BuildFlags.isKitchen()) {
                    scheduleLoggedInSetup();
                } else {
                    registerAndStartSession();
                }
                break;
        }
    }

    private void scheduleLoggedInSetup() {
        // Posted to the main thread so it runs after fadeOutBackground has set animating, and so
        // the check sees the current fade state.
        ThreadUtils.runOnMainThread(this::runOrDeferMainScreen);
    }

    private void runOrDeferMainScreen() {
        // While the background fade runs, opening the main screen is queued so it doesn't compete
        // with the fade; it runs once onBackgroundFaded clears the flag.
        if (animating)
            pendingActions.add(this::isOnline);
        else isOnline();
    }

    private void registerAndStartSession() {
        // The observer is registered before the cash drawer is resumed, so a notification posted
        // during the resume still reaches this activity; didReceivedNotification removes it again,
        // which makes each registration one-shot.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.POS_FAIL_NOTIFICATION);
        PosAccount.getSession().getCashDrawerModule().resumeCashDrawer();
    }

    public boolean closeOrderScreen() {
        BaseFragment fragment = getCurrentFragment();
        // Returns false only while the login or web browser fragment is on screen, and true for
        // any other fragment or none.
        return !(fragment instanceof LoginGodFragment) && !(fragment instanceof WebBrowserFragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A value of -1 means the extra is missing; any menu id found opens that drawer item, and
        // the shift action is then ignored.
        int position = intent.getIntExtra("extra_show_profile", -1);
        if (position > -1) {
            NavDrawerItem item = NavDrawerItem.getByMenuId(position);
            if (item != null) {
                showFragmentWithAnimation(item.fragmentProducer.call(), false);
                navAdapter.onCategorySelected(item);
                return;
            }
        }

        int action = intent.getIntExtra("EXTRA_MAIN_ACTIVITY_ACTION", -1);
        // Action 1 opens the end-of-shift screen and action 2 the cash drawer report;
        // didReceivedNotification reads the same extra from the launch intent.
        if (action == 1) {
            showShiftReport();
        } else if (action == 2) {
            showShiftReport2();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped here, so fragments never get a callback for them through
        // super.
        if (resultCode != RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        BaseFragment.hideSoftKeyboard(this);
        // While the passcode lock is on, back sends the app to the background and is never passed
        // to fragments.
        if (PasscodeStore.locked) {
            moveTaskToBack(true);
            return;
        }
        BaseFragment currentFragment = getCurrentFragment();
        // The fragment handles back first; only if it doesn't consume it does the activity look at
        // back stacks.
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0 &&
                    (currentFragment == null || currentFragment.getChildFragmentManager().getBackStackEntryCount() <= 0)) {
                try {
                    long now = SystemClock.elapsedRealtime();
                    // Exit needs two presses within 3000 ms: a press at 10000 shows the toast, a
                    // second at 12500 (2500 apart) moves the task to the back, and a press at
                    // 14000 (4000 apart) only shows the toast again.
                    if (now - lastBackPressTime > 3000) {
                        lastBackPressTime = now;
                        Toaster.show(this, R.string.press_back_again_for_exit);
                    } else {
                        moveTaskToBack(true);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            } else {
                // Nested fragment stacks are popped first; when the child stack is empty, super
                // pops the activity's own stack.
                if (currentFragment != null && !currentFragment.getChildFragmentManager().popBackStackImmediate()) {
                    super.onBackPressed();
                }
            }
        }
        // Runs after every back press, so the drawer icon comes back once both stacks are empty.
        refreshTotals();
    }

    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        super.dispatchActivityResult(requestCode, resultCode, data);
    }

    //update back/settings button
    public void refreshTotals() {
        if (drawerToggle == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Any entry on the activity's back stack leaves the indicator as it is; this method only
        // ever enables it and never disables it.
        if (fm == null || fm.getBackStackEntryCount() > 0) {
            return;
        }
        BaseFragment fragment = getCurrentFragment();
        if (fragment == null || fragment.getChildFragmentManager().getBackStackEntryCount() <= 0) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    private void prepareAuthLayout() {
        // Already in the auth layout, so the orientation, status bar, background and fail dialog
        // are not applied a second time.
        if (screenState == 1) return;
        showBottomPanel(false);

        screenState = 1;
        Point point = DeviceUtils.getScreenSize();
        // Phones whose shorter side is under 570 dp are held in portrait for the auth screens. For
        // example, a shorter side of 360 dp is below the limit and locks, while tablets never
        // lock.
        if (!DeviceUtils.isTablet() && Math.min(point.x, point.y) < DeviceUtils.dpToPx(570)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.yp_auth_status_bar_color));
        }

        ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image);
        // The fade-in runs only when the image was hidden before, so going from one auth screen to
        // another doesn't flash the background.
        boolean needAnimation = backgroundImageView.getVisibility() != View.VISIBLE;
        backgroundImageView.setImageResource(!BuildFlags.isKitchen() ? R.drawable.app_bg_terminal : R.drawable.app_bg_kitchen);
        ViewUtils.show(backgroundImageView);
        if (needAnimation) ViewFader.fadeIn(backgroundImageView, null);
        
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        String causeJson = getIntent().getStringExtra("EXTRA_CAUSE_POS_FAIL");
        if (causeJson != null) {
            // The extra is cleared before it is parsed, so the failure passed in by the launch
            // intent produces a dialog only once, even after later logouts.
            getIntent().putExtra("EXTRA_CAUSE_POS_FAIL", (String) null);
            PosFail cause = JsonUtils.fromJson(causeJson, PosFail.class);
            // A dialog can't be shown on an activity that is finishing or destroyed, so the
            // failure is dropped in that case.
            if (!wasDestroyed() && !isFinishing()) {
                processDialog(ErrorHandler.createFailDialog(cause, this));
            }
        }
    }

    private void fadeOutBackground() {
        // The hardware register is prepared on every logged-in pass, even when the layout is
        // already the logged-in one.
        HardwareRegister.prepare();
        // Already in the logged-in layout, for example at a cold start with a valid session.
        // Nothing fades, so animating stays false and queued work runs at once.
        if (screenState == 0) {
            if(BuildFlags.isKiosk()) {
                showBottomPanel(false);
            }
            return;
        }
        screenState = 0;
        // Phones are let go of the portrait lock that the auth layout may have set.
        if (!DeviceUtils.isTablet() ) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if(BuildFlags.isKiosk()) {
            showBottomPanel(false);
        } else {
            showBottomPanel(true);
        }
        ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image);
        // Set before the fade starts; until onBackgroundFaded clears it, main-screen and
        // notification work is queued in pendingActions.
        animating = true;
        ViewFader.fadeOut(backgroundImageView, () -> onBackgroundFaded(backgroundImageView));
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        lastShowTime = SystemClock.elapsedRealtime();
    }

    /**
     * True only between the start of the background fade-out and its end callback.
     */
    private boolean animating;
    
    private void onBackgroundFaded(ImageView backgroundImageView) {
        backgroundImageView.setVisibility(View.GONE);
        // The drawable is dropped once the image is hidden, so the full-screen bitmap isn't kept
        // while the app is logged in.
        backgroundImageView.setImageDrawable(null);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            // Whatever the auth flow left in the container is removed. commitAllowingStateLoss
            // lets this run even if the fade ends after the state was saved.
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
        // The flag is cleared before the queue runs, so the queued calls go ahead instead of
        // queueing themselves again.
        animating = false;
        for (Runnable pendingAction : pendingActions) {
            pendingAction.run();
        }
        pendingActions.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed here too, because a pending registration would otherwise outlive
        // the activity.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.POS_FAIL_NOTIFICATION);
    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {
        if (animating) {
            // While the background fades, the notification is queued. When it is replayed through
            // onDisplayStateChanged, it re-enters this method with animating false.
            pendingActions.add(()->onDisplayStateChanged(id, args));
        } else {
            if (id == NotificationCenter.POS_FAIL_NOTIFICATION) {
                // Only the first notification after each registration is acted on; retry and
                // logout register again through their own paths.
                NotificationCenter.getInstance().removeObserver(this, NotificationCenter.POS_FAIL_NOTIFICATION);

                // The expected arguments are a Boolean at index 0 and a PosFail or null at index
                // 1; with fewer than two arguments this throws.
                PosFail posFail = (PosFail) args[1];
                if (posFail != null) {
                    showPosFailDialog(posFail);
                    return;
                }

                int action = getIntent().getIntExtra("EXTRA_MAIN_ACTIVITY_ACTION", -1);
                int position = getIntent().getIntExtra("extra_show_profile", -1);
                // The extras are taken off the intent once they are read, so a later notification
                // doesn't repeat the same shift action.
                getIntent().removeExtra("EXTRA_MAIN_ACTIVITY_ACTION");
                getIntent().removeExtra("extra_show_profile");

                Boolean openedHere = (Boolean) args[0];

                if (action == 1) {
                    showShiftReport();
                } else if (action == 2) {
                    showShiftReport2();
                } else {
                    // args[0] is unboxed here but not used by the shift check below.
                    boolean ignore = openedHere;

                    PosSession session = PosAccount.getSession();

                    // With no pending intent action, the current shift is loaded and judged;
                    // errors are logged and shown as a POS-fail dialog.
                    addSubscription(
                            session.getCoreModule().getCashierShift()
                                    .subscribe(shift -> checkShiftOnResume(session, shift),
                                    e -> showBreakError(e))
                            );
                }
            }
        }
    }

    private void onDisplayStateChanged(int id, Object[] args) {
        didReceivedNotification(id, args);
    }

    private void checkShiftOnResume(PosSession session, CashierShift shift) {

        // a shift is valid when it is open, was started by an employee and began less than 23 hours ago
        boolean isValidShift = !shift.ended && shift.employeeStartedShift != null;
        // A shift is valid only while fewer than 23 hours have passed since it started. For
        // example, a start at 08:00 is valid until 07:00 the next day, and isAfter makes 07:00
        // itself count as expired.
        if (isValidShift) {
            isValidShift = shift.startTime != null &&
                    shift.startTime.plusHours(23).isAfter(Clock.now());
        }

        if (isValidShift) {
            // Valid shift: the work screen comes up with no dialog.
            isOnline();
        } else if (!shift.ended) {
            // shift is still open but has expired
            processDialog(
                    new DialogHelper.DialogBuilder(this)
                            .setTitleResId(R.string.time_of_shift_has_expired)
                            .setMessageResId(R.string.reopen_shift_is_required)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, this::onShiftReopenClicked)
                            .setNegativeButton(R.string.cancel_button_text, this::onShiftCancelClicked)
                            .show());
        } else {
            // The shift has ended. The prompt names the employee who ended it and when, if that is
            // known; otherwise it uses a generic question.
            String message;
            if (shift.employeeEndedShift == null) {
                message = getString(R.string.would_you_like_start_new_shift);
            } else {
                // The end time can be missing, in which case null millis are passed to the
                // formatter.
                Long endTime = shift.endTime != null ? shift.endTime.getMillis() : null;
                message = getString(R.string.would_you_like_start_new_shift_with_previous,
                        shift.employeeEndedShift.getFullNameSafe(),
                        Formatter.formatDateTimeMillis(endTime, true, true, false)
                        );
            }
            processDialog(
                    new DialogHelper.DialogBuilder(this)
                            .setTitleResId(R.string.confirmation)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok_button_text,
                                    (d, i) -> onStartShiftConfirmed(session, d, i))
                            .setNegativeButton(R.string.cancel_button_text,
                                    this::onStartShiftCancelled)
                            .show()
            );

        }
    }

    private void onShiftReopenClicked(DialogInterface dialog, int which) {
        // Positive choice of the expired-shift dialog.
        scheduleRefresh();
    }

    private void onShiftCancelClicked(DialogInterface dialog, int which) {
        // Cancel on the expired-shift dialog leaves the logged-in flow by locking and rerouting.
        logoutOrReset();
    }

    private void onStartShiftConfirmed(PosSession session, DialogInterface dialog, int which) {
        // Starting a new shift is two server steps in order: close the old shift, then check the
        // cashier in with a zero amount. An error in either step shows the POS-fail dialog.
        session.getShiftManager().closeShift()
                .flatMap((Func1) ((Func1<BaseResponse, Single>) r -> requestStartShift(session, r)))
                .subscribe(r -> onStartShiftSuccess(r), e -> showClockError((Throwable) e));
    }

    private static Single requestStartShift(PosSession session, BaseResponse r) {
        // The response of the close step is ignored; only the order of the two calls matters.
        return session.getCashDrawerModule().cashierIn(0.0, true);
    }

    private void onStartShiftSuccess(Object r) {
        openCashDrawerOrMain();
    }

    private void showClockError(Throwable e) {
        showPosFailDialog(PosFail.fromThrowable(e));
    }

    private void onStartShiftCancelled(DialogInterface dialog, int which) {
        logoutOrReset();
    }

    private void showBreakError(Throwable e) {
        AppLogger.logException(e);
        showPosFailDialog(PosFail.fromThrowable(e));
    }

    private void openCashDrawerOrMain() {
        // Waiter mode and kiosk builds have no cash-drawer step after a new shift and go straight
        // to the work screen.
        if (AppSettings.isWaiterMode() || BuildFlags.isKiosk()) {
            isOnline();
        } else {
            // The drawer stays locked closed, so the cashier must finish on the cash drawer screen
            // before navigating elsewhere.
            showFragmentWithAnimation(CashDrawerFragment.newInstance(1), true);
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            selectNavItem("CashDrawerFragment");
        }
    }

    public void isOnline() {
        // A kiosk opens settings when the build flag is set, then clears the flag so that the next
        // pass opens the kiosk home; the kiosk home keeps the drawer locked.
        if(BuildFlags.isKiosk()) {
            if(BuildFlags.getFlagValue()) {
                BuildFlags.setFlagValue(false);
                setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                showFragmentWithAnimation(SettingsFragment.newInstance(false), true);
            } else {
                setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                showFragmentWithAnimation(KioskHomeFragment.createInstance(), true);
            }
        } else {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (BuildFlags.isKitchen()) {
                showFragmentWithAnimation(KitchenFragment.newInstance(), true);
            } else {
                // The register path also selects the drawer item, registers the route callback and
                // activates floatCaller; the kitchen path does none of this.
                showFragmentWithAnimation(ActiveOrdersFragment.getDefaultInstance(), true);
                selectNavItem(NavDrawerItem.ACTIVE_ORDERS.tag);
                registerRouteCallback();
                floatCaller.activate();
            }
        }
    }

    public void logoutOrReset() {
        // The observer is removed first, so a notification from the session being left can't start
        // another shift check.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.POS_FAIL_NOTIFICATION);
        // Locks the account with false as the argument before the state is read again by the
        // router.
        PosAccount.lockPin(false);

        getImageLoader();
    }

    private void showPosFailDialog(PosFail posFail) {
        // Callbacks can arrive after destruction, and a dialog on a destroyed activity would fail.
        if (isDestroyed()) return;
        ErrorMessage ed = posFail.getErrorDescription(this);
        processDialog(
                new DialogHelper.DialogBuilder(this)
                        .setTitle((CharSequence) ed.title)
                        .setMessage(ed.message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry, this::onRetryClicked)
                        .setNegativeButton(R.string.logout, this::onLogoutClicked)
                        .show());
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        // Retry runs the whole start sequence again: it registers a new observer and resumes the
        // cash drawer.
        registerAndStartSession();
    }

    private void onLogoutClicked(DialogInterface dialog, int which) {
        logoutOrReset();
    }

    /**
     * No-op success handler for the customer display; only errors are used, and they are logged.
     */
    private static void onSessionEvent(Object r) {
    }

    public AuthState getAuthState() {
        return authState;
    }

    public void showShiftReport() {
        // Waiter mode and kiosk builds end the shift directly on the server and then log out;
        // other builds show the end-of-shift fragment instead.
        if (AppSettings.isWaiterMode() || BuildFlags.isKiosk()) {
            addSubscription(
                    PosAccount.getSession().getShiftManager().endShift()
                            .subscribe(r -> onEndShiftLoaded(r), e -> showError(e))
            );
        } else {
            if (bottomPanel != null) {
                // The bottom panel buttons of the previous screen are cleared before the
                // end-of-shift fragment takes over.
                bottomPanel.clearButtons();
            }
            BaseFragment endShiftFragment = EndShiftFragment.newInstance();
            showFragmentWithAnimation(endShiftFragment, true);
            selectNavItem(endShiftFragment.getLogTag());
        }
    }

    private void onEndShiftLoaded(Object r) {
        logoutOrReset();
    }

    private void showError(Throwable e) {
        // The error dialog is built by ErrorHandler; the value it returns isn't passed to
        // processDialog.
        ErrorHandler.createErrorDialog(e, this);
    }

    public void showShiftReport2() {
        BaseFragment cashDrawerFragment = CashDrawerFragment.newInstance(3);
        showFragmentWithAnimation(cashDrawerFragment, true);
        selectNavItem(cashDrawerFragment.getLogTag());
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void openPage(ActiveOrdersController.ActiveOrdersMode page) {
        // Clears the whole activity back stack first, so the page opens as the root and back can't
        // return to stale screens.
        resetNavigation();
        showFragmentWithAnimation(page.getFragment(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume puts the idle text on the customer display, if one is registered; display
        // errors are only logged.
        TextDisplayDevice display = HardwareRegister.getLcd();
        if (display != null) {
            display.showText(getString(R.string.lcd_idle))
                    .subscribe(r -> onSessionEvent(r), (Action1<Throwable>) AppLogger::logException);
        }
    }

    public void goToKioskFromPinLock() {
        // The flag is cleared first, so isOnline opens the kiosk home and not settings.
        BuildFlags.setFlagValue(false);
        // If unlocking fails, nothing is rerouted and the PIN lock screen stays.
        if (PosAccount.unlockIfValid()) {
            AppLogger.logDebug("IndiaMateTestActivity", "goToKioskFromPinLockIfPossible success");
            getImageLoader();
        } else {
            AppLogger.logWarn("IndiaMateTestActivity", "goToKioskFromPinLockIfPossible failure, probably credentials outdated");
        }
    }

    /** Login done: routes again, to the terminal setup or the main screen. */
    public void onLoginCompleted() {
        getImageLoader();
    }

    /** Terminal setup done: routes again, to the main screen. */
    public void onSetupFinished() {
        getImageLoader();
    }

    /** After the shift ended: back to the start, which checks the shift again. */
    public void returnToMain() {
        // The back stack is cleared before rerouting, so no screen from the ended shift stays
        // reachable.
        resetNavigation();
        getImageLoader();
    }

    public void logout() {
        logoutOrReset();
    }

    public void restart() {
        getImageLoader();
    }

    public void showStartScreen() {
        // the screen left (the cash drawer) leaves its options on the bottom panel
        collapseBottomPanel();
        isOnline();
    }

    public void resetNavigation() {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and it happens at once
        // rather than later.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Reopens the expired shift the way the app's shift-expired dialog does: the cashier-in screen. */
    public void scheduleRefresh() {
        // Everything is left to updateCustomerScreen.
        updateCustomerScreen();
    }

    public void navigateTo(NavDrawerItem item, boolean isFromDrawer, boolean isNavDrawer) {
        openFragment(item, isFromDrawer, isNavDrawer);
    }

    public void setViewMode(ActiveOrdersController.ActiveOrdersMode mode) {
        showFragmentWithAnimation(mode.getFragment(), true);
    }

    public void openActiveOrders(ActiveOrdersController.ActiveOrdersMode mode) {
        setViewMode(mode);
    }

    public void showActiveOrdersMode(ActiveOrdersController.ActiveOrdersMode mode) {
        setViewMode(mode);
    }

    public void showActionButtons(List<DialogOptions> options, int buttonSpacing, int... buttonWidths) {
        // All bottom panel helpers do nothing when the layout has no bottom panel.
        if (bottomPanel != null) {
            bottomPanel.setButtons(options, buttonSpacing, buttonWidths);
        }
    }

    public void hideActionButtons() {
        if (bottomPanel != null) {
            bottomPanel.clearButtons();
        }
    }

    public void setMenuOptions(List<DialogOptions> options, boolean leftSide) {
        if (bottomPanel != null) {
            bottomPanel.setScrollButtons(options, leftSide);
        }
    }

    public void showOrderMenu(List<DialogOptions> options, boolean leftSide) {
        setMenuOptions(options, leftSide);
    }

    public long getLastTransactionTime() {
        // Returns the uptime of the last switch to the logged-in layout, and 0 before the first
        // one.
        return getLastShowTime();
    }

    /** Shows the kitchen screen again, in the layout the settings now ask for. */
    public void updateKitchenLayout() {
        // Only a kitchen screen already shown is replaced; any other screen is left as it is.
        if (getCurrentFragment() instanceof KitchenFragment) {
            showFragmentWithAnimation(KitchenFragment.newInstance(), true);
        }
    }
}
