/*
 * Abstract base activity that hosts a left navigation drawer, fills its entry list and shift
 * buttons for a logged-in user, and routes drawer choices to fragments inside MainActivity or to a
 * fresh MainActivity start. onCreate subscribes to app notifications that rebuild the drawer
 * entries. setupDrawer runs from onCreate when the action bar is disabled, or from each
 * setToolbar-style call, and it in turn calls registerRouteCallback. The break and clock buttons
 * share one busy flag: each tap sends a toggle request, then reloads the clock state to redraw
 * both buttons, and only then releases the flag. Kiosk builds keep the drawer locked closed.
 */
package com.ixtavex.ypos.terminal.ui.base;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.ThemeUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.PasscodeStore;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.UserActivityType;
import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.store.adapters.NavDrawerAdapter;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import rx.Single;

/**
 * Activity with navigation drawer.
 */
public abstract class DrawerActivity extends BaseActivity {
    /**
     * Set by setupDrawer from the content frame's first child and null before that; every other
     * method that touches it checks for null first.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Looked up only in registerRouteCallback for a logged-in user, so opening and closing need
     * both this and drawerLayout to be non-null.
     */
    protected FrameLayout leftDrawerLayout;
    protected RecyclerView drawerRecycler;
    /**
     * Created once per activity; its non-null value stops later setupDrawer calls from rebuilding
     * the list and the buttons.
     */
    protected NavDrawerAdapter navAdapter;
    /**
     * Built only when the action bar is enabled and the build is not kiosk; otherwise it stays
     * null and the config-change, post-create and icon-update paths skip it.
     */
    protected androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    /**
     * These four buttons are assigned only when the drawer is built for a logged-in user;
     * updateClockButtons dereferences the break and clock buttons without a null check.
     */
    private Button endShiftButton;
    private Button logoutButton;
    private Button breakButton;
    private Button clockInOutButton;
    /**
     * One flag for both the break and clock toggles. It is set before the request and cleared only
     * after the follow-up clock-state reload ends, so a tap on either button in that window only
     * shows a toast.
     */
    private boolean breakBusy;
    /**
     * Set by the first successful clock-state fetch; until then, every registerRouteCallback for a
     * logged-in user fetches again.
     */
    private boolean clockStateLoaded;
    private NotificationCenter.NotificationObserver eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclass hook that runs before super.onCreate; it is empty here.
        applyPendingTransition();
        super.onCreate(savedInstanceState);

        // The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag is needed for setStatusBarColor to take
        // effect. The color comes from the theme's colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // With the action bar disabled, no toggle is ever built, so the drawer can be set up here
        // without a toolbar.
        if (DeviceUtils.isActionBarDisabled()) {
            setupDrawer(null);
        }
        // The listener only refreshes the drawer entries. It is registered below for the same
        // seven event types that onDisplayStateChanged checks.
        eventListener = (type, args) -> onDisplayStateChanged(type, args);

        // Add version to activity
        TextView versionText = findViewById(R.id.version_label);
        // The version label is optional in the layout. When present, it shows the formatted
        // version and, on devices that DeviceUtils flags, is turned 30 degrees about its Y axis.
        if (versionText != null) {
            versionText.setText(Formatter.getVersionString());
            if (DeviceUtils.isVersionLabelTilted()) {
                versionText.setRotationY(30f);
            }
        }

        // the settings that add or drop drawer entries (inventory, delivery, waiter mode, EGAIS) change it too
        observe(eventListener, NotificationCenter.NAV_MENU_CHANGED, NotificationCenter.DISPLAY_STATE_CHANGED, NotificationCenter.USER_CHANGED,
                Notifications.INVENTORY_CHANGED, Notifications.DELIVERY_ALLOWED_CHANGED, Notifications.WAITER_MODE_CHANGED, Notifications.EGAIS_ENABLED_CHANGED);
    }

    /**
     * The arguments are ignored. Types outside the registered seven do nothing, and before the
     * adapter exists the refresh is skipped.
     */
    private void onDisplayStateChanged(int type, Object[] argsUnused)
    {
        if (type == NotificationCenter.NAV_MENU_CHANGED || type == NotificationCenter.DISPLAY_STATE_CHANGED || type == NotificationCenter.USER_CHANGED
                || type == Notifications.INVENTORY_CHANGED || type == Notifications.DELIVERY_ALLOWED_CHANGED || type == Notifications.WAITER_MODE_CHANGED || type == Notifications.EGAIS_ENABLED_CHANGED)
        {
            if (navAdapter != null)
            {
                navAdapter.refreshEntries();
            }
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // When the action bar is disabled, the toolbar is never installed, which matches
        // setupDrawer reading getSupportActionBar only in the enabled branch.
        if (!DeviceUtils.isActionBarDisabled()) {
            super.setSupportActionBar(toolbar);
        }
    }

    // Main setup method for the drawer
    protected void setupDrawer(Toolbar toolbar) {
        // The layout's root view must be a DrawerLayout: the first child of the content frame is
        // cast to it, and any other root type throws. If there is no child yet, setup stops and
        // drawerLayout stays null. Kiosk builds keep the reference only, so the drawer stays locked.
        ViewGroup systemContent = getWindow().getDecorView().findViewById(android.R.id.content);
        drawerLayout = (DrawerLayout) systemContent.getChildAt(0);
        if (drawerLayout == null || BuildFlags.isKiosk()) {
            return;
        }

        // This runs on every non-kiosk setupDrawer call, but the adapter guard inside builds the
        // list and buttons only once.
        registerRouteCallback();

        if (!DeviceUtils.isActionBarDisabled()) {
            // Create with external drawerListener
            drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override public void onDrawerStateChanged(int drawerState) {
                    BaseFragment.hideSoftKeyboard(DrawerActivity.this);
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            // The drawer indicator shows only in MainActivity; other activities get the up arrow,
            // whose taps reach the navigation click listener set below.
            drawerToggle.setDrawerIndicatorEnabled(refreshTotals());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Listen for navigation click events to manage back stack manually
            drawerToggle.setToolbarNavigationClickListener(view -> onHomeClicked(view));

            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // syncState matches the icon to the drawer's current open or closed state;
            // onPostCreate syncs it again after restoration.
            drawerToggle.syncState();
        } else {
            // With no toggle, the drawer can still be swiped open.
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Going through onBackPressed means the passcode-lock and close-open-drawer rules apply to the
     * up arrow as well.
     */
    private void onHomeClicked(View view)
    {
        onBackPressed();
        BaseFragment.hideSoftKeyboard(this);
    }

    // Sets up the drawer list and shift buttons for a logged in user
    protected void registerRouteCallback() {
        // Any state other than LOGGED leaves the list and buttons unbuilt and skips the clock
        // fetch.
        AuthState account = PosAccount.updateState();
        if (account == AuthState.LOGGED && (navAdapter == null)) {
            leftDrawerLayout = findViewById(R.id.left_drawer_layout);
            drawerRecycler = findViewById(R.id.left_drawer);

            navAdapter = new NavDrawerAdapter(this);
            drawerRecycler.setAdapter(navAdapter);
            drawerRecycler.setLayoutManager(new LinearLayoutManager(this));
            // The entries are filled immediately; later refreshes come from the notification
            // listener.
            navAdapter.refreshEntries();

            endShiftButton = findViewById(R.id.end_shift_button_nav);
            endShiftButton.setOnClickListener(view -> onEndShiftClicked(view));

            logoutButton = findViewById(R.id.logout_button);
            logoutButton.setOnClickListener(view -> onLogoutClicked(view));

            breakButton = findViewById(R.id.break_button);
            clockInOutButton = findViewById(R.id.clock_in_out_button);

            breakButton.setOnClickListener(view -> onBreakClicked(view));
            clockInOutButton.setOnClickListener(view -> onClockInOutClicked(view));
        }

        // On success the flag is set. On failure the error is logged here, and the dialog comes
        // from closeOrderScreen, so a later registerRouteCallback retries the fetch.
        if (!clockStateLoaded && account == AuthState.LOGGED) {
            addSubscription(closeOrderScreen().subscribe(state -> markClockStateLoaded(state), AppLogger::logException));
        }
    }

    private void onEndShiftClicked(View view)
    {
        openEndShift();
    }


    private void onLogoutClicked(View view)
    {
        // In MainActivity this calls logoutOrReset; in any other activity it locks the PIN.
        getImageLoader();
    }


    private void onBreakClicked(View view)
    {
        attachRouteCallback();
    }


    private void onClockInOutClicked(View view)
    {
        detachRouteCallback();
    }

    private void markClockStateLoaded(UserClockState clockState)
    {
        clockStateLoaded = true;
    }

    private void getImageLoader() {
        if (this instanceof MainActivity) {
            ((MainActivity) this).logoutOrReset();
        } else {
            PosAccount.lockPin(true);
        }
    }

    /**
     * In MainActivity this closes the drawer and shows shift report 2; elsewhere it starts
     * MainActivity with code 2. openEndShift does the same with code 1.
     */
    public void updateCustomerScreen() {
        if (this instanceof MainActivity) {
            initViews();
            ((MainActivity) this).showShiftReport2();
        } else {
            IntentHelper.startMainActivity(this, 2);
        }
    }

    /**
     * The side effects are attached to the Single itself, so every subscriber gets the buttons
     * redrawn on success, or the error logged and shown as a dialog. That is why the callers' own
     * error handlers do nothing.
     */
    private Single<UserClockState> closeOrderScreen() {
        return PosAccount.getSession().getReportModule().fetchClockState()
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(state -> updateClockButtons(state))
                .doOnError(e -> showClockError(e));
    }

    /**
     * Example: clocked in and on break gives an enabled break button showing resume with a white
     * icon, and a disabled clock-out button with the disabled tint. When not clocked in, the break
     * button is disabled and the clock button reads clock in.
     */
    private void updateClockButtons(UserClockState clockState) {
        boolean isClockIn = clockState.isClockIn;
        boolean isBreakStart = clockState.isBreakStart;

        // setEnabled must come before the drawable is built, because the tint is chosen from
        // isEnabled.
        breakButton.setEnabled(isClockIn);
        breakButton.setText(isBreakStart ? R.string.resume : R.string.str_break);
        breakButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ViewResources.getTintedDrawable(isBreakStart ? R.drawable.ic_nav_resume : R.drawable.ic_nav_pause,
                        breakButton.isEnabled() ? R.color.white : R.color.text_white_disabled), null, null);

        clockInOutButton.setEnabled(!isBreakStart);
        clockInOutButton.setText(isClockIn ? R.string.clock_out : R.string.clock_in);
        clockInOutButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ViewResources.getTintedDrawable(isClockIn ? R.drawable.ic_nav_clockout : R.drawable.ic_nav_clockin,
                        !clockInOutButton.isEnabled() ? R.color.text_white_disabled : R.color.white), null, null);
    }

    private void showClockError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e, this);
    }

    /**
     * doAfterTerminate fires on success or error, so the clock-state reload always follows and is
     * what finally clears breakBusy. The toggle's result is ignored, and its errors become a fail
     * dialog.
     */
    public void attachRouteCallback() {
        if (breakBusy) {
            Toaster.showMessage(this, R.string.operation_in_progress);
            return;
        }
        breakBusy = true;
        addSubscription(PosAccount.getSession().getReportModule()
                .breakToggle().doAfterTerminate(() -> hideProgress())
                .subscribe(type -> onUserActivity(type), e -> showBreakError(e))
        );
    }

    private void hideProgress() {
        // The reload's errors are already reported inside closeOrderScreen, so this handler is
        // left empty.
        closeOrderScreen().doAfterTerminate(() -> resetBreakBusy())
                .subscribe(ThreadUtils.EMPTY_ACTION, e -> { /* already shown by showClockError */ });
    }

    private void resetBreakBusy() {
        breakBusy = false;
    }

    private static void onUserActivity(UserActivityType type) {
        // nothing to do
    }

    private void showBreakError(Throwable e) {
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), this);
    }

    /**
     * This uses the same pattern and flag as attachRouteCallback, with toggleClock as the request.
     * While either toggle is running, both buttons are refused.
     */
    public void detachRouteCallback() {
        if (breakBusy) {
            Toaster.showMessage(this, R.string.operation_in_progress);
            return;
        }
        breakBusy = true;
        addSubscription(PosAccount.getSession().getReportModule()
                .toggleClock().doAfterTerminate(() -> isOnline())
                .subscribe(e -> onSessionEvent(e), e -> showError(e))
        );
    }

    private void resetClockBusy() {
        breakBusy = false;
    }

    private static void onSessionEvent(Object event) {}

    private void isOnline() {
        closeOrderScreen().doAfterTerminate(() -> resetClockBusy())
                .subscribe(ThreadUtils.EMPTY_ACTION, e -> { /* already shown by showClockError */ });
    }

    private void showError(Throwable e) {
        ErrorHandler.createFailDialog(PosFail.fromThrowable(e), this);
    }

    /**
     * Closes the drawer when both views exist; navigation methods call this before switching
     * screens.
     */
    public void initViews() {
        if (drawerLayout != null && leftDrawerLayout != null) {
            drawerLayout.closeDrawer(leftDrawerLayout);
        }
    }

    /**
     * Kiosk builds ignore the requested mode and force locked-closed; without a drawer layout this
     * does nothing.
     */
    public void setDrawerLockMode(int mode)
    {
        if (drawerLayout != null) {
            if (BuildFlags.isKiosk()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(mode);
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only in MainActivity. This decides both the drawer indicator and whether a fragment is
     * shown in place.
     */
    private boolean refreshTotals() {
        return this instanceof MainActivity;
    }

    /**
     * A drawer tap waits 300 ms after the close call before switching; other callers switch at
     * once.
     */
    public void openFragment(NavDrawerItem item, boolean isFromDrawer, boolean isNavDrawer) {
        initViews(); // Close drawer

        BaseFragment currentFragment = getCurrentFragment();
        // The current screen is kept when its log tag equals the item's tag, provided the fragment
        // has a tag at all.
        if (currentFragment != null && currentFragment.getTag() != null
                && currentFragment.getLogTag().equals(item.tag)) {
            return;
        }

        Runnable runnable = () -> showFragment(item, isNavDrawer);
        if (isFromDrawer)
            ThreadUtils.runDelayed(runnable, 300);
        else
            runnable.run();
    }

    /**
     * In MainActivity, the bottom panel is collapsed, the item's producer supplies a new fragment,
     * and the entry is highlighted only for nav-drawer requests; elsewhere MainActivity is started
     * with the item.
     */
    private void showFragment(NavDrawerItem item, boolean isNavDrawer) {
        if (refreshTotals()) {
            collapseBottomPanel();
            showFragmentWithAnimation(item.fragmentProducer.call(), true);
            if (isNavDrawer)
                selectNavItem(item.tag);
        } else {
            // not in main activity - reopen main activity with the item
            IntentHelper.startMainActivityWithProfile(this, item);
        }
    }

    public void onDrawerDismissed() {
        initViews();
    }

    /**
     * isNavDrawer and fragment are unused, so this behaves like setToolbar.
     */
    public void setupToolbar(Toolbar toolbar, boolean isNavDrawer, BaseFragment fragment) {
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
    }

    public void setupToolbar(Toolbar toolbar) {
        setToolbar(toolbar);
    }

    /** The tablet layout of a settings screen: the bottom action panel is not used there. */
    public void applyTabletLayout() {
        collapseBottomPanel();
    }

    /** The same as setToolbar. */
    public void setNavigationToolbar(Toolbar toolbar) {
        setToolbar(toolbar);
    }

    /** The same as setToolbar. */
    public void setSupportToolbar(Toolbar toolbar) {
        setToolbar(toolbar);
    }

    public void setToolbar(Toolbar toolbar) {
        // The toolbar must be installed before setupDrawer, because setupDrawer reads
        // getSupportActionBar.
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
    }


    @Override @Deprecated
    public void addToolbarButton(View v) {
        // Nothing
    }

    /**
     * While the passcode lock is on, back sends the task to the background instead of navigating.
     * Otherwise an open drawer is closed first, and only a closed drawer lets back fall through.
     */
    @Override
    public void onBackPressed() {
        BaseFragment.hideSoftKeyboard(this);
        if (PasscodeStore.locked) {
            moveTaskToBack(true);
            return;
        }
        if (drawerLayout != null && leftDrawerLayout != null && drawerLayout.isDrawerOpen(leftDrawerLayout)) {
            initViews(); // Close drawer
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its icon after a configuration change.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Animated opening that does nothing without both views; it does not change the lock mode.
     */
    public void openDrawer() {
        if (drawerLayout != null && leftDrawerLayout != null) {
            drawerLayout.openDrawer(leftDrawerLayout, true);
        }
    }

    public void openEndShift() {
        if (this instanceof MainActivity) {
            initViews();
            ((MainActivity) this).showShiftReport();
        } else {
            IntentHelper.startMainActivity(this, 1);
        }
    }

    public void openDrawerUnlocked() {
        // In kiosk builds the lock stays closed, so the following open call has no visible effect.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        openDrawer();
    }

    public void selectNavItem(String menuTag) {
        // Selections made before the adapter exists are dropped.
        if (navAdapter != null) {
            navAdapter.setSelectedTag(menuTag);
        }
    }

    public void applyPendingTransition() {
        // empty
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_a;
    }

    /**
     * Brings the toolbar's navigation icon in line with the drawer toggle: the drawer icon on the
     * main screen, the back arrow elsewhere.
     */
    public void updateNavigationIcon() {
        // Without a toggle, the action bar is disabled or this is a kiosk build, and nothing
        // changes.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(refreshTotals());
            drawerToggle.syncState();
        }
    }
}
