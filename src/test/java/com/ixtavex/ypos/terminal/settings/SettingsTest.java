/*
 * Drives the settings screens of MainActivity under Robolectric as a user would. Each test signs
 * in through PosBackend, opens Settings from the drawer, taps rows of the RecyclerView and answers
 * the dialogs those rows pop. It then checks AppSettings and what the list shows. The helpers
 * share main, activity, list and started, so open() must run before row, tap, s or startedScreen;
 * several tests put back the settings they changed in finally blocks.
 */
package com.ixtavex.ypos.terminal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.ixtavex.ypos.terminal.hardware.Screen.find;
import static com.ixtavex.ypos.terminal.hardware.Screen.shows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.customerscreen.CustomerScreenPresentation;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.helpers.NotificationSound;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.helpers.SessionTimeout;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.MainActivityTest;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Every test runs on a 1024 by 768 dp landscape mdpi screen, so the drawer and settings list lay
 * out the same way each time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SettingsTest {
    /**
     * Null until open() runs; end() checks for that before tearing MainActivity down.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set only by startedScreen, so tests that open no second screen leave it null for end() to
     * skip.
     */
    private ActivityController<SimpleFragmentActivity> started;
    /**
     * MainActivity itself: shown() polls its fragment manager and s() reads its strings.
     */
    private MainActivity activity;
    /**
     * The settings RecyclerView of the SettingsFragment that open() found; row and tap search it
     * unless given another list.
     */
    private RecyclerView list;

    /** Ends the started screen and MainActivity, whose session observers would outlive the test. */
    @After
    public void end() {
        // The started screen goes first, then MainActivity, which launched it.
        if (started != null) started.pause().stop().destroy();
        // MainActivity too, while this test's MediaRouter (which its customer screen uses) is there
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
    }

    /** Signs in and opens the settings list with the drawer's Settings row (the cashier's is locked). */
    private void open(String login) throws Exception {
        // The password is the login with "1" after it, so "manager" signs in with "manager1"; a
        // "cashier" login gets the locked list.
        PosBackend.login(login, login + "1");
        main = PosBackend.open(null);
        activity = main.get();
        // Waiting for the active orders fragment makes sure the main screen is up before the
        // drawer is opened.
        shown(ActiveOrdersFragment.class);
        MainActivityTest.openDrawer(activity);
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), s(R.string.settings));
        // The list is taken from the fragment's view, which shown() only returns once that view
        // exists.
        list = shown(SettingsFragment.class).getView().findViewById(R.id.settings_recycler_view);
    }

    /** Waits (at most 20 s) until MainActivity shows a fragment of that class. */
    private Fragment shown(Class<?> type) throws InterruptedException {
        // Polls every 20 ms on wall-clock time, idling the main looper each round so pending
        // fragment transactions commit.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once it has a view, since callers read getView() straight
                // away.
                if (type.isInstance(f) && f.getView() != null) return f;
            }
        }
        // Reached after 20 s without a match, failing the test with the fragment's class name.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The row of the list showing the text (its view, bound on screen). */
    private static View row(RecyclerView list, String text) {
        // RecyclerView binds only the rows on screen, so each position is scrolled to and the
        // looper idled before its holder is looked up.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The first position whose view shows the text wins, so a text on two rows finds the
            // upper one.
            if (holder != null && shows(holder.itemView, text)) return holder.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Clicks the row's switch or checkbox when it has one, else the row itself, then idles the
     * looper so the click's posted work is done before the caller checks.
     */
    private static void tap(RecyclerView list, String text) {
        View row = row(list, text);
        CompoundButton toggle = find(row, CompoundButton.class);
        (toggle != null ? toggle : row).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the newest showing dialog holding a view of the type: a dialog the app pops meanwhile may lie on top. */
    private static AlertDialog dialog(Class<? extends View> holding) throws InterruptedException {
        // Matches only AlertDialogs whose decor view holds a view of the given type, e.g.
        // RadioGroup for the scale dialog or EditText for a typed value.
        return (AlertDialog) com.ixtavex.ypos.terminal.hardware.Screen.dialog(shown -> shown instanceof AlertDialog && find(shown.getWindow().getDecorView(), holding) != null);
    }

    /** Types into the newest dialog showing a field and confirms it: a dialog the app pops meanwhile may lie on top. */
    private static void type(String text) {
        // The shown dialogs come in the order they opened, so walking from the end reaches the
        // newest first; the isShowing check skips closed ones.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int d = shown.size() - 1; d >= 0; d--) {
            EditText field = shown.get(d).isShowing() ? find(shown.get(d).getWindow().getDecorView(), EditText.class) : null;
            if (field == null) continue;
            field.setText(text);
            ((AlertDialog) shown.get(d)).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError("no dialog with a field");
    }

    /** The list of the newest dialog showing one: a dialog the app pops meanwhile (a confirmed order's alert) may lie on top. */
    private static ListView options() {
        // Same newest-first walk as type(), but for a dialog holding a ListView.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int d = shown.size() - 1; d >= 0; d--) {
            ListView options = shown.get(d).isShowing() ? find(shown.get(d).getWindow().getDecorView(), ListView.class) : null;
            if (options != null) return options;
        }
        throw new AssertionError("no list dialog");
    }

    /**
     * An option matches by the String.valueOf of its adapter item, so the caller passes that exact
     * text, e.g. "45" or NotificationSound.COINS.toString().
     */
    private static void pick(String option) {
        ListView options = options();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(options.getAdapter().getItem(i)))) {
                // A null view is passed, with the position doubling as the item id.
                options.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails when no item's text equals the option, listing it in the message.
        fail("no option " + option);
    }

    /** The screen the row started (SimpleFragmentActivity) and its list. */
    private RecyclerView startedScreen(String rowText) {
        tap(list, rowText);
        started = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return started.get().findViewById(R.id.settings_recycler_view);
    }

    private String s(int id) {
        return activity.getString(id);
    }

    @Test
    public void customerScreenSettings() throws Exception {
        open("manager");
        RecyclerView screen = startedScreen(s(R.string.customer_screen));
        // The external display is added only after the customer screen settings opened, and
        // flagged as a presentation display, so enabling shows the presentation on it.
        int display = ShadowDisplayManager.addDisplay("w800dp-h480dp-land", Display.TYPE_EXTERNAL);
        shadowOf(activity.getSystemService(DisplayManager.class).getDisplay(display)).setFlags(Display.FLAG_PRESENTATION);
        // Turned off first so the tap on Enabled switches it on whatever an earlier test left.
        AppSettings.setCustomerScreenEnabled(false);
        tap(screen, s(R.string.enabled));
        assertTrue(AppSettings.isCustomerScreenEnabled());
        // the customer screen shows on the presentation display at once
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof CustomerScreenPresentation && shown.isShowing()));
        tap(screen, s(R.string.promo_change_interval));
        pick("45");
        assertEquals(45, AppSettings.getCustomerScreenChangingInterval());
        // The interval row then shows the seconds template filled with the picked 45.
        assertNotNull(row(screen, activity.getString(R.string.seconds_template, "45")));
    }

    @Test
    public void orderNotificationSettings() throws Exception {
        open("manager");
        RecyclerView screen = startedScreen(s(R.string.notifications));
        // Off first, so the tap can only turn it on.
        AppSettings.setConfirmedOrderNotifications(false);
        tap(screen, s(R.string.confirmed_orders));
        assertTrue(AppSettings.isConfirmedOrderNotifications());
        tap(screen, s(R.string.confirmed_orders_before));
        // The second option is taken whatever its text, so the test does not depend on the option
        // wording.
        String before = String.valueOf(options().getAdapter().getItem(1));
        pick(before);
        assertNotNull(row(screen, before));
        // The sounds are registered with the media player before the sound dialog opens.
        soundsPlayable();
        tap(screen, s(R.string.sound));
        pick(NotificationSound.COINS.toString());
        assertEquals(NotificationSound.COINS, AppSettings.getNewOrderSound());
    }

    @Test
    public void newOrderNotificationsPlayTheSoundForANewOrder() throws Exception {
        open("manager");
        PosSession session = PosAccount.getSession();
        // The order exists before notifications are on; the test expects the sound for it once
        // they are.
        PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT,
                session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
        soundsPlayable();
        int[] played = {0};
        // Each MediaPlayer created bumps the count, which stands for a sound played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0]++);
        RecyclerView screen = startedScreen(s(R.string.notifications));
        tap(screen, s(R.string.notifications_new_orders));
        // The first tap turns the setting off if it was already on; a second tap then turns it on
        // again.
        if (!AppSettings.isNewOrderNotifications()) tap(screen, s(R.string.notifications_new_orders));
        try {
            // At most about 400 rounds, each 50 ms of real time plus a second of looper time,
            // before failing with "no sound".
            for (int i = 0; played[0] == 0; i++, Thread.sleep(50)) {
                if (i > 400) fail("no sound");
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        } finally {
            // Turned off again even when the wait fails.
            AppSettings.setNewOrderNotifications(false);
        }
    }

    /** The order sounds play on the shadow media player (as files it knows, 100 ms long). */
    private void soundsPlayable() {
        // Each sound's android.resource URI is its raw resource id under the app's package;
        // MediaInfo(100, 0) gives a 100 ms duration and no preparation delay.
        for (NotificationSound sound : NotificationSound.values()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                    + sound.rawResId), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    @Test
    public void uiScaleAppliesTheChosenDensityAndRestarts() throws Exception {
        open("manager");
        tap(list, s(R.string.user_interface_scale));
        RadioGroup group = find(dialog(RadioGroup.class).getWindow().getDecorView(), RadioGroup.class);
        RadioButton other = null;
        // Each label must match the pattern, e.g. "Tablet, sw768, x1.0" with an optional second
        // line; the last unchecked button becomes the one to choose.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (!button.isChecked()) other = button;
            assertTrue(button.getText().toString(), button.getText().toString().matches("(Phone|Tablet), sw\\d+, x[0-9.]+(\\n.*)?"));
        }
        other.setChecked(true);
        dialog(RadioGroup.class).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try {
            // The button's tag is the UiScaleOption it stands for; its dpi must reach both
            // AppSettings and the application's display metrics.
            int dpi = ((UiScaleOption) other.getTag()).dpi;
            assertEquals(dpi, AppSettings.getUserDensityDpi());
            assertEquals(dpi, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
            // The change restarts the app, seen as MainActivity started on the application.
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Put back to -1 even when an assertion fails.
            AppSettings.setUserDensityDpi(-1);
        }
    }

    @Test
    public void autoLockLocksWithThePinAfterTheChosenIdleTime() throws Exception {
        // Kept to restore in finally, as the test changes the lock time.
        SessionTimeout before = AppSettings.getAutoLockIn();
        open("manager");
        try {
            tap(list, s(R.string.auto_lock));
            pick(s(R.string.one_minute));
            assertEquals(SessionTimeout.MINUTE_1, AppSettings.getAutoLockIn());
            assertNotNull(row(list, s(R.string.one_minute)));
            // 61 s is one second past the one minute chosen, so the idle time exceeds the limit.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            // The pause and resume after the clock jump is what the test expects to bring the PIN
            // lock.
            main.pause().resume();
            ShadowLooper.idleMainLooper();
            assertEquals(AuthState.PIN_LOCK, PosAccount.getState());
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AppSettings.setAutoLockIn(before);
        }
    }

    @Test
    public void countryCodes() throws Exception {
        open("manager");
        tap(list, s(R.string.default_country_code));
        type("49");
        assertEquals("49", AppSettings.getDefaultCountryCode());
        tap(list, s(R.string.address_filter_country_code));
        // Typed in lower case, the code is stored and shown upper-cased as "DE".
        type("de");
        assertEquals("DE", AppSettings.getAddressFilterCountryCode());
        assertNotNull(row(list, "DE"));
    }

    @Test
    public void hotCashValuesTakeWholeNumbersFromOne() throws Exception {
        open("manager");
        // Value rows are labelled from 1, so this is the row that getHotCashValue(0) backs.
        String first = s(R.string.hot_cash_value) + " 1";
        int rows = list.getAdapter().getItemCount();
        tap(list, s(R.string.hot_cash));
        // The switch shows or hides six rows; the absolute difference works whichever way the
        // first tap went.
        assertEquals(6, Math.abs(rows - list.getAdapter().getItemCount()));
        // If that first tap turned hot cash off, a second one turns it back on.
        if (!AppSettings.isHotCash()) tap(list, s(R.string.hot_cash));
        tap(list, first);
        assertEquals(s(R.string.hot_cash_value), ((TextView) dialog(EditText.class).findViewById(R.id.dialogTitle)).getText().toString());
        type("25");
        assertEquals(25, AppSettings.getHotCashValue(0));
        assertNotNull(row(list, "25"));
        tap(list, first);
        // 0 is refused: the first value stays 25 and the invalid value message shows.
        type("0");
        assertEquals(25, AppSettings.getHotCashValue(0));
        assertEquals(s(R.string.invalid_hot_cash_button_value), MainActivityTest.dialogMessage());
    }

    /** The Inventory switch (no other code sets it) adds Inventory to the drawer, which opens it. */
    @Test
    public void inventorySwitchAddsInventoryToTheDrawer() throws Exception {
        open("manager");
        try {
            tap(list, s(R.string.inventory));
            assertTrue(AppSettings.isInventoryEnabled());
            MainActivityTest.openDrawer(activity);
            MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), s(R.string.inventory));
            MainActivityTest.waitFor(activity, "InventoryActListFragment");
        } finally {
            AppSettings.setInventoryEnabled(false);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the drawer's new layout runs in this test
        }
    }

    /** A switch whose setting turns another off (several stores and dine-in exclude each other): the list shows it off at once. */
    @Test
    public void aSwitchShowsTheSettingsItTurnsOff() throws Exception {
        open("manager");
        try {
            // Dine-in must be on first, or turning several stores on would have nothing to switch
            // off.
            if (!AppSettings.isDineInAllowed()) tap(list, s(R.string.setting_dine_in_allowed));
            View dineIn = row(list, s(R.string.setting_dine_in_allowed));
            // The adapter position is kept, since the holder may be rebound or recycled after the
            // tap.
            int position = list.getChildAdapterPosition(dineIn);
            assertTrue(find(dineIn, CompoundButton.class).isChecked());
            tap(list, s(R.string.setting_multi_store_enabled));
            assertTrue(AppSettings.isMultiStoreEnabled());
            // the dine-in row as it shows on the screen, under the switch just tapped
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Read again through the position, the rebound row shows dine-in off.
            assertFalse(find(list.findViewHolderForAdapterPosition(position).itemView, CompoundButton.class).isChecked());
        } finally {
            AppSettings.setMultiStoreEnabled(false);
            AppSettings.setDineInAllowed(true);
        }
    }

    @Test
    public void debugMenuOpensOnlyForItsCode() throws Exception {
        open("manager");
        tap(list, s(R.string.debug));
        // A wrong code opens no debug dialog: the latest dialog has no force_http_logging view.
        type("x");
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.force_http_logging));
        tap(list, s(R.string.debug));
        // The code is the hour of Clock.getNow plus 7, unwrapped: at 9 o'clock "16", at 20 o'clock
        // "27".
        type(String.valueOf(Clock.getNow().getHourOfDay() + 7));
        // The setting is read before the click so the check works from either state.
        boolean logging = AppSettings.isForceHttpLogging();
        com.ixtavex.ypos.terminal.hardware.Screen.dialog(s(R.string.clear_local_orders)).findViewById(R.id.force_http_logging).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife takes clicks again only once its post ran
        assertEquals(!logging, AppSettings.isForceHttpLogging());
    }

    @Test
    public void blockedSettingsUnlockOnlyForTheCode() throws Exception {
        open("cashier");
        tap(list, s(R.string.unlock_settings));
        type("x");
        // After a wrong code the locked list still holds its single row.
        assertEquals(1, list.getAdapter().getItemCount());
        DateTime now = Clock.getNow().withZone(DateTimeZone.UTC);
        tap(list, s(R.string.unlock_settings));
        // The code is the UTC hour and minute written unpadded and reversed: at 14:05 UTC "145"
        // becomes "541".
        type(new StringBuilder("" + now.getHourOfDay() + now.getMinuteOfHour()).reverse().toString());
        // A Hardware row shows only once the list is unlocked.
        assertNotNull(row(list, s(R.string.hardware)));
    }
}
