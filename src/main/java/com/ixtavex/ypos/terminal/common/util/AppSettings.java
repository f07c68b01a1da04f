/*
 * Keeps the terminal's adjustable settings in the application's preferences store, which every
 * call reaches through Application.getInstance().getPreferences(). A subset of values is loaded
 * into static fields once, when the class initializes. Their getters return the field, and their
 * setters update both the field and the store; every other setting is read from the store on each
 * call. Several setters switch conflicting order modes off, and some post a Notifications event so
 * listeners can react. The static initializer already reads the store, so the application instance
 * must be able to supply preferences before any member here is first touched.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.collection.ArraySet;

import com.dalritia.binaryprefs.Preferences;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.calls.CallInfo;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.DurationOption;
import com.ixtavex.ypos.terminal.core.helpers.IdleTimeout;
import com.ixtavex.ypos.terminal.core.helpers.NotificationSound;
import com.ixtavex.ypos.terminal.core.helpers.SessionTimeout;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController.ActiveOrdersMode;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Settings that are stored in memory and SharedPreferences.
 */
public class AppSettings {

    /**
     * In-memory copies of settings, read once in the static block below. Each has a setter that
     * writes both the field and the store. Writing one of these keys directly through
     * setBooleanSetting or putIntSetting changes the store but not the field, which then stays
     * stale until the class is loaded again in a new process.
     */
    private static boolean multiStoreEnabled;
    private static boolean allowChangePrintMode;
    private static boolean showExemptTax;
    private static boolean allowCardPayment;
    private static int tabletMenuCategoriesRowCount;
    private static int tabletMenuItemsColCount;
    private static boolean detectIncomingCalls;
    private static boolean keepScreenOn;
    /**
     * Holds the resolved SessionTimeout, not the raw number. The store keeps its msValue under
     * AUTO_LOCK_IN_2, and SessionTimeout.getByMsInterval turns that number back into a constant at
     * load. setAutoLockIn reads msValue from its argument, so it needs a non-null value.
     */
    private static SessionTimeout autoLockIn;
    /**
     * Timestamp of the last recorded activity. It is persisted on every update, so after a restart
     * the first setLastActivityTime measures idle time from the last value saved by the previous
     * run.
     */
    private static long lastActivityTime;
    private static boolean newOrderNotifications;
    private static boolean confirmedOrderNotifications;
    private static IdleTimeout newOrderNotificationsInterval;
    private static NotificationSound newOrderSound;
    /**
     * Filled lazily by getDeviceUuid rather than by the static block, then reused for the life of
     * the process.
     */
    private static String deviceUuid;
    private static boolean waiterMode;
    private static int userDensityDpi;
    /**
     * Kept as an ActiveOrdersMode ordinal. Reordering that enum's constants would change which
     * mode an already saved number maps to.
     */
    private static int activeOrdersCurrentType;
    private static boolean uiAnimations;
    /**
     * Cached copy of a boolean read at class load and rewritten by setPersistedFlag.
     */
    private static boolean persistedFlag;

    static {
        // Runs once, on first use of the class. Each read returns its default when the key was
        // never written, so a default matters only until the matching setter first stores a value.
        multiStoreEnabled = getBooleanSetting("MULTI_STORE_ENABLED", false);
        allowChangePrintMode = getBooleanSetting("ALLOW_CHANGE_PRINT_MODE", false);
        showExemptTax = getBooleanSetting("SHOW_EXEMPT_TAX", false);
        allowCardPayment = getBooleanSetting("ALLOW_CARD_PAYMENT", true);
        tabletMenuCategoriesRowCount = getIntSetting("TABLET_MENU_CATEGORIES_ROW_COUNT", 2);
        tabletMenuItemsColCount = getIntSetting("TABLET_MENU_ITEMS_COL_COUNT", 6);
        detectIncomingCalls = getBooleanSetting("DETECT_INCOMING_CALLS", false);
        keepScreenOn = getBooleanSetting("KEEP_SCREEN_ON", true);
        // The fallback depends on the build: kitchen builds pass -1 and all others 0 to
        // SessionTimeout.getByMsInterval, which chooses the constant used when nothing has been
        // saved yet.
        autoLockIn = SessionTimeout.getByMsInterval(getIntSetting("AUTO_LOCK_IN_2",
                BuildFlags.isKitchen() ? -1 : 0));
        lastActivityTime = getLongSetting("LAST_ACTIVITY_TIME", 0L);
        // New-order notifications default to on only for kitchen builds; any stored value
        // overrides this.
        newOrderNotifications = getBooleanSetting("NEW_ORDER_NOTIFICATIONS",
                BuildFlags.isKitchen());
        // Unlike its neighbours, this key is in camel case. setConfirmedOrderNotifications writes
        // the same spelling, and the two must stay identical or saved values would no longer be
        // found.
        confirmedOrderNotifications = getBooleanSetting("confirmedOrderNotifications", false);
        newOrderNotificationsInterval = IdleTimeout.getByMsInterval(getIntSetting("NEW_ORDER_NOTIFICATIONS_INTERVAL", 0));
        // The sound is stored by ordinal, so reordering NotificationSound constants would change
        // which sound an existing saved number selects.
        newOrderSound = NotificationSound.getByOrdinal(getIntSetting("NEW_ORDER_SOUND_ORDINAL", 0));
        waiterMode = getBooleanSetting("WAITER_MODE", false);

        // -1 is the value read when no density was ever saved. setUserDensityDpi writes this key
        // with commit rather than apply.
        userDensityDpi = getIntSetting("USER_DENSITY_DPI", -1);

        activeOrdersCurrentType = getIntSetting("ACTIVE_ORDERS_CURRENT_TYPE", 0);
        // The fallback comes from defaultUiAnimations, so it depends on the build until a value is
        // stored.
        uiAnimations = getBooleanSetting("UI_ANIMATIONS", defaultUiAnimations());
        persistedFlag = getBooleanSetting("A_S_N_A_T_I_M_I", false);
    }

    /**
     * Supplies the UI_ANIMATIONS fallback: on exactly when BuildFlags.isMyPos() is true.
     */
    private static boolean defaultUiAnimations() {
        return BuildFlags.isMyPos();
    }

    /**
     * Retrieving an integer setting.
     */
    public static int getIntSetting(String key, int defaultValue){
        // All typed getters go through getPreferences(), so each call looks up the application
        // instance again. defaultValue is returned when the key is absent.
        return getPreferences().getInt(key, defaultValue);
    }

    /**
     * Setting a String setting.
     */
    public static void setStringSetting(String key, String value){
        // Uses apply. Under the SharedPreferences.Editor contract, apply updates memory at once
        // and writes to disk in the background. Use commitStringSetting when the value must be on
        // disk before the method returns.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Setting a boolean setting.
     */
    public static void setBooleanSetting(String key, boolean value){
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Not cached: each call asks Application.getInstance(), so reads and writes follow whatever
     * store the application currently holds.
     */
    public static Preferences getPreferences() {
        return Application.getInstance().getPreferences();
    }

    /**
     * Writes synchronously with commit, blocking the caller until the store is saved; the lint
     * suppressions cover that choice. This is the blocking counterpart of setStringSetting.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void commitStringSetting(String key, String value){
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Retrieving a String setting.
     */
    public static String getStringSetting(String key, String defaultValue){
        // Returns defaultValue, which may be null, when the key was never written. An empty string
        // that was stored explicitly is returned as is.
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * Retrieving or generating a unique identifier.
     */
    public static synchronized String getDeviceUuid() {
        // Synchronized so that concurrent first calls cannot each generate a different identifier.
        // The first caller loads or creates the value, and later callers get the cached field. The
        // value persists under device_uuid, so it survives restarts and changes only if that key
        // is removed, for example through removeSetting.
        if (deviceUuid == null) {
            // Read from preferences.
            deviceUuid = getStringSetting("device_uuid", null);
            // Only a null read triggers generation; any stored string is reused unchanged.
            if (deviceUuid == null) {
                // Generating unique device identifier.
                deviceUuid = UUID.randomUUID().toString();
                // Storing in device preferences.
                setStringSetting("device_uuid", deviceUuid);
            }
        }
        return deviceUuid;
    }

    /**
     * Saves a flag indicating whether Take Out type of orders is allowed or not.
     */
    public static void setTakeOutAllowed(boolean takeOutAllowed) {
        // Read back by isTakeOutAllowed, whose default is true, so take out stays allowed until it
        // is explicitly turned off.
        getPreferences().edit().putBoolean("ALLOW_TAKE_OUT", takeOutAllowed).apply();
        // Enabling take out clears basic sales, and setBasicSalesAllowed(true) clears take out, so
        // these setters never leave both on.
        if (takeOutAllowed) {
            setBasicSalesAllowed(false);
        }
    }

    /**
     * Checks a flag indicating whether Take Out type of orders is allowed or not.
     */
    public static boolean isTakeOutAllowed() {
        return getPreferences().getBoolean("ALLOW_TAKE_OUT", true);
    }

    /**
     * Saves a flag indicating whether Delivery type of orders is allowed or not.
     */
    public static void setDeliveryAllowed(boolean deliveryAllowed) {
        // isDeliveryAllowed defaults to true, so delivery counts as allowed until this stores
        // false.
        getPreferences().edit().putBoolean("ALLOW_DELIVERY", deliveryAllowed).apply();
        // Delivery excludes waiter mode and basic sales. Both are called with false, and neither
        // setter cascades further on false, so control never comes back here.
        if (deliveryAllowed) {
            setWaiterMode(false);
            setBasicSalesAllowed(false);
        }

        // Posted for both values and only after any cascade. Listeners therefore see waiter mode
        // and basic sales already cleared when delivery turns on.
        Notifications.getInstance().postNotification(Notifications.DELIVERY_ALLOWED_CHANGED, deliveryAllowed);
    }

    /**
     * Checks a flag indicating whether Delivery type of orders is allowed or not.
     */
    public static boolean isDeliveryAllowed() {
        return getPreferences().getBoolean("ALLOW_DELIVERY", true);
    }

    /**
     * Saves a flag indicating whether Dine-In type of orders is allowed or not.
     */
    public static void setDineInAllowed(boolean dineInAllowed) {
        // Turning dine-in off first moves the active orders screen to LIST mode, then stores the
        // flag.
        if (!dineInAllowed) {
            setActiveOrdersCurrentType(ActiveOrdersMode.LIST);
        }
        getPreferences().edit().putBoolean("ALLOW_DINE_IN", dineInAllowed).apply();

        // Turning dine-in on clears multi-store and basic sales. Those setters only call back into
        // this method when passed true, so no loop can form.
        if (dineInAllowed) {
            setMultiStoreEnabled(false);
            setBasicSalesAllowed(false);
        }
    }

    /**
     * Checks a flag indicating whether Dine-In type of orders is allowed or not.
     */
    public static boolean isDineInAllowed() {
        return getPreferences().getBoolean("ALLOW_DINE_IN", true);
    }

    public static String getDefaultCountryCode() {
        // The fallback is the selected server endpoint's countryCode. It is evaluated on every
        // call, so switching endpoints changes the result until a code is saved here.
        return getPreferences().getString("DEFAULT_COUNTRY_CODE", ServerEndpoints.getSelected().countryCode);
    }

    public static void setDefaultCountryCode(String countryCode) {
        getPreferences().edit().putString("DEFAULT_COUNTRY_CODE", countryCode).apply();
    }

    /**
     * Shared boolean reader. The many uncached is/get methods below each pass their own key and
     * default through here.
     */
    public static boolean getBooleanSetting(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Returns the cached field and does not re-read the store, so only setMultiStoreEnabled keeps
     * it current.
     */
    public static boolean isMultiStoreEnabled() {
        return multiStoreEnabled;
    }

    /**
     * The field and the store are updated before the cascade runs, so anything called below
     * already sees the new value.
     */
    public static void setMultiStoreEnabled(boolean multiStoreEnabled) {
        AppSettings.multiStoreEnabled = multiStoreEnabled;
        setBooleanSetting("MULTI_STORE_ENABLED", multiStoreEnabled);
        // Enabling multi-store turns off dine-in, which also moves active orders to LIST mode, and
        // offline order creation. Both are called with false, and neither calls back here on
        // false.
        if (multiStoreEnabled) {
            setDineInAllowed(false);
            setCreateNewOrdersInOfflineMode(false);
        }
    }

    public static boolean isAllowChangePrintMode() {
        return allowChangePrintMode;
    }

    public static boolean isShowExemptTax() {
        return showExemptTax;
    }

    public static void setAllowChangePrintMode(boolean allowChangePrintMode) {
        AppSettings.allowChangePrintMode = allowChangePrintMode;
        setBooleanSetting("ALLOW_CHANGE_PRINT_MODE", allowChangePrintMode);
        // When changing the print mode becomes forbidden, the current session's print module is
        // set to true. This step needs PosAccount.getSession() to return a session at the time of
        // the call.
        if (!allowChangePrintMode) {
            PosAccount.getSession().getPrintModule().setPrintMode(true);
        }
    }

    public static void setShowExemptTax(boolean showExemptTax) {
        AppSettings.showExemptTax = showExemptTax;
        setBooleanSetting("SHOW_EXEMPT_TAX", showExemptTax);
    }

    public static void setAllowCardPayment(boolean allowCardPayment) {
        AppSettings.allowCardPayment = allowCardPayment;
        setBooleanSetting("ALLOW_CARD_PAYMENT", allowCardPayment);
    }

    public static void setDetectIncomingCalls(boolean detectIncomingCalls) {
        AppSettings.detectIncomingCalls = detectIncomingCalls;
        setBooleanSetting("DETECT_INCOMING_CALLS", detectIncomingCalls);
    }

    public static boolean isAllowCardPayment() {
        return allowCardPayment;
    }

    public static boolean isDetectIncomingCalls() {
        return detectIncomingCalls;
    }

    public static void setActiveOrdersStoreIds(Set<String> ids) {
        // Serialized with JsonUtils. resetActiveOrdersFilters stores an empty set here.
        setStringSetting("ACTIVE_ORDERS_SELECTED_STORE_IDS", JsonUtils.toJson(ids));
    }

    public static Set<String> getActiveOrdersStoreIds() {
        String json = getStringSetting("ACTIVE_ORDERS_SELECTED_STORE_IDS", null);
        // Missing or empty text yields a new empty ArraySet, so callers get a mutable empty set
        // rather than null.
        if (Utilities.isEmptyText(json)) {
            return new ArraySet<>(0);
        } else {
            return JsonUtils.fromJson(json, Set.class);
        }
    }

    public static Set<OrderStatus> getActiveOrdersStatuses() {
        String json = getStringSetting("ACTIVE_ORDERS_SELECTED_STATUSES", null);
        // Same empty handling as the store ids. OrderStatus.SET_TYPE carries the element type, so
        // parsed entries come back as OrderStatus values rather than raw strings.
        if (Utilities.isEmptyText(json)) {
            return new ArraySet<>(0);
        } else {
            return JsonUtils.fromJson(json, OrderStatus.SET_TYPE);
        }
    }

    /**
     * Status filter for the tables view, stored under its own key and therefore independent of the
     * list filter read above.
     */
    public static Set<OrderStatus> getActiveOrdersTablesStatuses() {
        String json = getStringSetting("ACTIVE_ORDERS_TABLES_SELECTED_STATUSES", null);
        if (Utilities.isEmptyText(json)) {
            return new ArraySet<>(0);
        } else {
            return JsonUtils.fromJson(json, OrderStatus.SET_TYPE);
        }
    }

    public static void setActiveOrdersStatuses(Set<OrderStatus> set) {
        setStringSetting("ACTIVE_ORDERS_SELECTED_STATUSES", JsonUtils.toJson(set));
    }

    public static void setActiveOrdersTablesStatuses(Set<OrderStatus> set) {
        setStringSetting("ACTIVE_ORDERS_TABLES_SELECTED_STATUSES", JsonUtils.toJson(set));
    }

    public static Set<OrderType> getActiveOrdersTypes() {
        // Order type filter, parsed with OrderType.SET_TYPE. An unset or empty value gives a new
        // empty ArraySet.
        String json = getStringSetting("ACTIVE_ORDERS_SELECTED_TYPES", null);
        if (Utilities.isEmptyText(json)) {
            return new ArraySet<>(0);
        } else {
            return JsonUtils.fromJson(json, OrderType.SET_TYPE);
        }
    }

    public static void setActiveOrdersTypes(Set<OrderType> set) {
        setStringSetting("ACTIVE_ORDERS_SELECTED_TYPES", JsonUtils.toJson(set));
    }

    public static int getTabletMenuCategoriesRowCount() {
        return tabletMenuCategoriesRowCount;
    }

    /**
     * Cached setter: the field is updated first, then the value is persisted with apply.
     */
    public static void setTabletMenuCategoriesRowCount(int tabletMenuCategoriesRowCount) {
        AppSettings.tabletMenuCategoriesRowCount = tabletMenuCategoriesRowCount;
        putIntSetting("TABLET_MENU_CATEGORIES_ROW_COUNT", tabletMenuCategoriesRowCount);
    }

    /**
     * Non-blocking int writer used by most int setters. Compare commitIntSetting, which waits for
     * the disk write.
     */
    public static void putIntSetting(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    @SuppressLint({"ApplySharedPref"})
    public static void commitIntSetting(String key, int value) {
        // Blocking variant of putIntSetting. setUserDensityDpi uses it so the value is saved
        // before the method returns.
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void putLongSetting(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static int getTabletMenuItemsColCount() {
        return tabletMenuItemsColCount;
    }

    public static void setTabletMenuItemsColCount(int tabletMenuItemsColCount) {
        AppSettings.tabletMenuItemsColCount = tabletMenuItemsColCount;
        putIntSetting("TABLET_MENU_ITEMS_COL_COUNT", tabletMenuItemsColCount);
    }

    /**
     * Not cached. getModifiersColumnCount reads this key back with a default of 3.
     */
    public static void setModifiersColumnCount(int tabletModifiersColCount) {
        putIntSetting("MODIFIERS_COLUMN_COUNT", tabletModifiersColCount);
    }

    public static void saveLastAnsweredCall(CallInfo call) {
        // Both parts go through one editor and one apply, so the number and the time are stored
        // together. The call must be non-null, since its fields are read directly.
        getPreferences().edit()
                .putString("LAST_ANSWERED_CALL_NUMBER", call.phoneNumber)
                .putLong("LAST_ANSWERED_CALL_TIME", call.timestamp)
                .apply();
    }

    public static CallInfo getLastAnsweredCall() {
        String number = getStringSetting("LAST_ANSWERED_CALL_NUMBER", null);
        long timestamp = getLongSetting("LAST_ANSWERED_CALL_TIME", 0L);
        // Either part missing counts as no call. A stored number with time 0L, or a time without a
        // number, both return null.
        if (number != null && timestamp != 0L) {
            return new CallInfo(number, timestamp);
        } else {
            return null;
        }
    }

    /**
     * Returns defaultValue when the key is absent. lastActivityTime and the last-call timestamp
     * are read through here.
     */
    public static long getLongSetting(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    /**
     * Setting keep screen on property.
     */
    public static void setKeepScreenOn(boolean keepScreenOn) {
        // Save in memory.
        AppSettings.keepScreenOn = keepScreenOn;
        // Save in SharedPreferences.
        setBooleanSetting("KEEP_SCREEN_ON", keepScreenOn);
    }

    /**
     * Checks if keep screen on is set.
     */
    public static boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /**
     * Retrieving a value of session timeout.
     */
    public static SessionTimeout getAutoLockIn() {
        // Returns the cached constant from class load or the last setAutoLockIn, not a fresh read
        // of AUTO_LOCK_IN_2.
        return autoLockIn;
    }

    /**
     * Setting session timeout value.
     */
    public static void setAutoLockIn(SessionTimeout autoLockIn) {
        // Save in memory.
        AppSettings.autoLockIn = autoLockIn;
        // Save in SharedPreferences.
        putIntSetting("AUTO_LOCK_IN_2", autoLockIn.msValue);
    }

    /**
     * Returns a timestamp of last activity.
     */
    public static long getLastActivityTime() {
        // Returns the in-memory timestamp. It is 0 when nothing was ever stored, which makes the
        // first idle measurement equal to the current time.
        return lastActivityTime;
    }

    /**
     * Idle time is computed and reported before the stored timestamp is overwritten, because the
     * difference needs the previous value. Example: last activity 100000 and now 160000 give
     * 60000, which reaches 59000 and posts IDLE_TIME_REPORTED with 60000. Now 150000 gives 50000
     * and posts nothing. On a fresh install the stored value is 0, so the first call reports
     * timeNow itself.
     */
    public static void setLastActivityTime(long timeNow) {
        // A timeNow earlier than the stored value gives a negative difference, which is never
        // reported.
        long idleTime = timeNow - lastActivityTime;
        if (idleTime >= 59_000L) {
            // Report idle time of 59 seconds or longer.
            Notifications.getInstance().postNotification(Notifications.IDLE_TIME_REPORTED, idleTime);
        }

        // Save in memory.
        lastActivityTime = timeNow;
        // Save in SharedPreferences.
        putLongSetting("LAST_ACTIVITY_TIME", timeNow);
    }

    public static boolean isNewOrderNotifications() {
        return newOrderNotifications;
    }

    public static void setNewOrderNotifications(boolean newOrderNotifications) {
        // The early return skips both the store write and a duplicate ORDER_NOTIFICATIONS_CHANGED
        // event when the value is unchanged.
        if (newOrderNotifications == AppSettings.newOrderNotifications) {
            // No change, ignored.
            return;
        }
        // Save in memory.
        AppSettings.newOrderNotifications = newOrderNotifications;
        // Save in SharedPreferences.
        setBooleanSetting("NEW_ORDER_NOTIFICATIONS", newOrderNotifications);
        // The same event type is posted by the confirmed-order setter with a Boolean and by the
        // interval setter with an IdleTimeout, so listeners cannot tell the source from the event
        // name alone.
        Notifications.getInstance().postNotification(Notifications.ORDER_NOTIFICATIONS_CHANGED, newOrderNotifications);
    }

    public static boolean isConfirmedOrderNotifications() {
        return confirmedOrderNotifications;
    }

    public static void setConfirmedOrderNotifications(boolean confirmedOrderNotifications) {
        // Same no-change guard as setNewOrderNotifications, so repeating a value posts nothing.
        if (confirmedOrderNotifications == AppSettings.confirmedOrderNotifications) {
            // No change, ignored.
            return;
        }
        // Save in memory.
        AppSettings.confirmedOrderNotifications = confirmedOrderNotifications;
        // Save in SharedPreferences.
        setBooleanSetting("confirmedOrderNotifications", confirmedOrderNotifications);
        Notifications.getInstance().postNotification(Notifications.ORDER_NOTIFICATIONS_CHANGED, confirmedOrderNotifications);
    }

    public static IdleTimeout getNewOrderNotificationsInterval() {
        return newOrderNotificationsInterval;
    }

    /**
     * Unlike the new-order interval, this one is not cached. It is read and converted with
     * DurationOption.getByMsInterval on every call, with 0 as the fallback.
     */
    public static DurationOption getConfirmedNotificationsInterval() {
        return DurationOption.getByMsInterval(
                getIntSetting("CONFIRMED_NOTIFICATIONS_INTERVAL", 0));
    }

    /**
     * No equality check here, so ORDER_NOTIFICATIONS_CHANGED is posted on every call, even when
     * the interval is unchanged. The argument must be non-null because its msValue is stored.
     */
    public static void setNewOrderNotificationsInterval(IdleTimeout newOrderNotificationsInterval) {
        // Save in memory.
        AppSettings.newOrderNotificationsInterval = newOrderNotificationsInterval;
        // Save in SharedPreferences.
        putIntSetting("NEW_ORDER_NOTIFICATIONS_INTERVAL", newOrderNotificationsInterval.msValue);

        Notifications.getInstance().postNotification(Notifications.ORDER_NOTIFICATIONS_CHANGED, newOrderNotificationsInterval);
    }

    public static NotificationSound getNewOrderSound() {
        return newOrderSound;
    }

    /**
     * Stores the constant's ordinal, which the static block turns back into a sound with
     * NotificationSound.getByOrdinal. The argument must be non-null.
     */
    public static void setNewOrderSound(NotificationSound newOrderSound) {
        // Save in memory.
        AppSettings.newOrderSound = newOrderSound;
        // Save value in SharedPreferences.
        putIntSetting("NEW_ORDER_SOUND_ORDINAL", newOrderSound.ordinal());
    }

    /**
     * Written with commitIntSetting, so the value is on disk before the method returns, unlike
     * most setters here.
     */
    public static void setUserDensityDpi(int newDensityDpi) {
        // Save in memory.
        AppSettings.userDensityDpi = newDensityDpi;
        // Save in SharedPreferences.
        commitIntSetting("USER_DENSITY_DPI", newDensityDpi);
    }

    public static int getUserDensityDpi() {
        return userDensityDpi;
    }

    public static int getStandardDensityDpi() {
        // Not cached. It returns -1 when no standard density was ever stored.
        return getIntSetting("STANDARD_DENSITY_DPI", -1);
    }

    public static void setStandardDensityDpi(int standardDensityDpi) {
        putIntSetting("STANDARD_DENSITY_DPI", standardDensityDpi);
    }

    public static void setShowCommonModifiersWithChanges(boolean showCommonModifiersWithChanges) {
        // The key's mixed-case suffix must match isShowCommonModifiersWithChanges exactly. That
        // getter defaults to true.
        setBooleanSetting("SHOW_COMMON_MODIFIERS_wchngs", showCommonModifiersWithChanges);
    }

    public static boolean isShowCommonModifiersWithChanges() {
        return getBooleanSetting("SHOW_COMMON_MODIFIERS_wchngs", true);
    }

    public static ActiveOrdersMode getActiveOrdersCurrentType() {
        // Converts the cached ordinal back through ActiveOrdersMode.getByOrdinal. The field starts
        // at 0 when nothing was saved.
        return ActiveOrdersMode.getByOrdinal(activeOrdersCurrentType);
    }

    public static void setActiveOrdersCurrentType(ActiveOrdersMode currentType) {
        // The field is updated first, so the putIntSetting call below persists the new ordinal.
        AppSettings.activeOrdersCurrentType = currentType.ordinal();
        putIntSetting("ACTIVE_ORDERS_CURRENT_TYPE", activeOrdersCurrentType);
    }

    /**
     * Switches active orders screen to list mode and turns off by-seats mode.
     */
    public static void switchToListMode(boolean textFilters) {
        // Both the mode and the by-seats flag are persisted, the mode also through its cached
        // field.
        setActiveOrdersCurrentType(ActiveOrdersMode.LIST);
        setBySeatsMode(false);
    }

    public static boolean isBySeatsMode() {
        // By-seats mode is not cached and is read from the store on each call, defaulting to off.
        return getBooleanSetting("BY_SEATS_MODE", false);
    }

    public static void setBySeatsMode(boolean newMode) {
        setBooleanSetting("BY_SEATS_MODE", newMode);
    }

    public static boolean isForceHttpLogging() {
        // The fallback is FeatureFlags.httpLogging, so a build-time flag decides until a value is
        // stored.
        return getBooleanSetting("FORCE_HTTP_LOGGING", FeatureFlags.httpLogging);
    }

    public static void setForceHttpLogging(boolean enabled) {
        setBooleanSetting("FORCE_HTTP_LOGGING", enabled);
    }

    /**
     * Returns null when the key is absent or holds empty text, so the empty string left by
     * clearStringSetting reads as unset. Use getTypedSetting for generic targets, because a Class
     * cannot carry element types.
     */
    public static <T> T getObjectSetting(String key, Class<T> type) {
        String json = getStringSetting(key, null);
        if (!Utilities.isEmptyText(json)) {
            return JsonUtils.fromJson(json, type);
        }
        return null;
    }

    /**
     * Same as getObjectSetting but takes a reflective Type, such as OrderStatus.SET_TYPE, so
     * generic element types are kept when parsing.
     */
    public static <T> T getTypedSetting(String key, Type type) {
        String json = getStringSetting(key, null);
        if (!Utilities.isEmptyText(json)) {
            return JsonUtils.fromJson(json, type);
        }
        return null;
    }

    public static void setObjectSetting(String key, Object value) {
        // Stores any object as JSON text through setStringSetting. getObjectSetting or
        // getTypedSetting turns it back into an object.
        setStringSetting(key, JsonUtils.toJson(value));
    }

    public static void clearStringSetting(String key) {
        // Writes an empty string instead of removing the key. Readers that test with
        // Utilities.isEmptyText treat it as unset, while getStringSetting returns the empty string
        // instead of its default.
        getPreferences().edit().putString(key, "").apply();
    }

    public static void setActiveOrdersEmployees(Set<String> set) {
        setStringSetting("ACTIVE_ORDERS_EMPLOYEES", JsonUtils.toJson(set));
    }

    public static void setActiveOrdersTablesEmployees(Set<String> set) {
        setStringSetting("ACTIVE_ORDERS_TABLES_EMPLOYEES", JsonUtils.toJson(set));
    }

    public static Set<String> getActiveOrdersTablesEmployees() {
        String json = getStringSetting("ACTIVE_ORDERS_TABLES_EMPLOYEES", null);
        // Unlike the status and type getters, empty text is replaced with "[]" and parsed, so even
        // the empty result comes from JsonUtils rather than a new ArraySet.
        if (Utilities.isEmptyText(json)) {
            json = "[]";
        }
        return JsonUtils.fromJson(json, JsonUtils.STRING_SET_TYPE);
    }

    public static Set<String> getActiveOrdersEmployees() {
        String json = getStringSetting("ACTIVE_ORDERS_EMPLOYEES", null);
        // Same handling as the tables employee filter: an unset key is parsed as "[]" with
        // JsonUtils.STRING_SET_TYPE.
        if (Utilities.isEmptyText(json)) {
            json = "[]";
        }
        return JsonUtils.fromJson(json, JsonUtils.STRING_SET_TYPE);
    }

    /**
     * Clears all six active orders filters by storing empty sets, then turns off the customer
     * screen, which also posts CUSTOMER_SCREEN_ENABLED_CHANGED with false.
     */
    public static void resetActiveOrdersFilters() {
        setActiveOrdersStoreIds(Collections.<String>emptySet());
        setActiveOrdersEmployees(Collections.<String>emptySet());
        setActiveOrdersTypes(Collections.<OrderType>emptySet());
        setActiveOrdersStatuses(Collections.<OrderStatus>emptySet());
        setActiveOrdersTablesStatuses(Collections.<OrderStatus>emptySet());
        setActiveOrdersTablesEmployees(Collections.<String>emptySet());

        setCustomerScreenEnabled(false);
    }

    public static int getKitchenUiType() {
        // The fallback depends on the selected server endpoint: id 4 gives 1, any other id gives
        // 0. A stored KITCHEN_UI_TYPE always overrides it.
        int oldDefault = ServerEndpoints.getSelected().id == 4 ? 1 : 0;
        return getIntSetting("KITCHEN_UI_TYPE", oldDefault);
    }

    public static void setKitchenUiType(int uiTypeValue) {
        putIntSetting("KITCHEN_UI_TYPE", uiTypeValue);
    }

    /**
     * Saves new assemble mode value.
     */
    public static void setKitchenAssembleNeeded(boolean assembleNeeded) {
        setBooleanSetting("KITCHEN_ASSEMBLE_NEEDED", assembleNeeded);
    }

    public static boolean isKitchenAssembleNeeded() {
        return getBooleanSetting("KITCHEN_ASSEMBLE_NEEDED", false);
    }

    /**
     * Saves a value of Left-To-Right swimlanes mode.
     */
    public static void setKitchenLeftToRight(boolean leftToRight) {
        setBooleanSetting("KITCHEN_LEFT_TO_RIGHT", leftToRight);
        // Posted without a payload, so listeners must call isKitchenLeftToRight to learn the new
        // value, which defaults to true.
        Notifications.getInstance().postNotification(Notifications.KITCHEN_LEFT_TO_RIGHT_CHANGED);
    }

    /**
     * Checks if Left-To-Right swimlanes is turned on.
     */
    public static boolean isKitchenLeftToRight() {
        return getBooleanSetting("KITCHEN_LEFT_TO_RIGHT", true);
    }

    /**
     * Saves a value of Print After Done swimlanes mode.
     */
    public static void setKitchenPrintAfterDone(boolean printAfterDone) {
        setBooleanSetting("KITCHEN_PRINT_AFTER_DONE", printAfterDone);
    }

    /**
     * Checks if Print After Done swimlanes is turned on.
     */
    public static boolean isKitchenPrintAfterDone() {
        return getBooleanSetting("KITCHEN_PRINT_AFTER_DONE", false);
    }

    /**
     * Sets a value of alerting old orders flag.
     */
    public static void setAlertOldOrdersEnabled(boolean alertOrders) {
        setBooleanSetting("ALERT_OLD_ORDERS_ENABLED", alertOrders);
        // Posts the new flag as the payload. isAlertOldOrdersEnabled defaults to true.
        Notifications.getInstance().postNotification(Notifications.ALERT_OLD_ORDERS_ENABLED_CHANGED, alertOrders);
    }

    /**
     * Checks if alert old orders flag is turned on.
     */
    public static boolean isAlertOldOrdersEnabled() {
        return getBooleanSetting("ALERT_OLD_ORDERS_ENABLED", true);
    }

    public static int getAlertOldOrdersAge() {
        // Returns 2 * 60, that is 120, when no age was stored.
        return getIntSetting("ALERT_OLD_ORDERS_AGE", 2 * 60);
    }

    /**
     * Takes an Integer, so a null argument fails when it is unboxed for putIntSetting. The same
     * boxed value becomes the notification payload.
     */
    public static void setAlertOldOrdersAge(Integer oldOrdersAge) {
        AppSettings.putIntSetting("ALERT_OLD_ORDERS_AGE", oldOrdersAge);
        Notifications.getInstance().postNotification(Notifications.ALERT_OLD_ORDERS_AGE_CHANGED, oldOrdersAge);
    }

    public static int getModifiersColumnCount() {
        return AppSettings.getIntSetting("MODIFIERS_COLUMN_COUNT", 3 /* Default */);
    }

    public static void setWaiterMode(boolean waiterMode) {
        AppSettings.waiterMode = waiterMode;
        setBooleanSetting("WAITER_MODE", AppSettings.waiterMode);
        // Waiter mode and delivery exclude each other: enabling waiter mode turns delivery off
        // here, and enabling delivery calls setWaiterMode(false). For true, the flag is stored,
        // multi-store and delivery are switched off (posting DELIVERY_ALLOWED_CHANGED with false),
        // and then WAITER_MODE_CHANGED is posted with true.
        if (waiterMode) {
            setMultiStoreEnabled(false);
            setDeliveryAllowed(false);
        }
        // Posted for both values, after any cascade, with the cached field as payload.
        Notifications.getInstance().postNotification(Notifications.WAITER_MODE_CHANGED, AppSettings.waiterMode);
    }

    public static boolean isWaiterMode() {
        return waiterMode;
    }

    public static boolean isPrintKitchenAfterStart() {
        return getBooleanSetting("PRINT_KITCHEN_AFTER_START", false);
    }

    public static void setPrintKitchenAfterStart(boolean printKitchenAfterStart) {
        setBooleanSetting("PRINT_KITCHEN_AFTER_START", printKitchenAfterStart);
    }

    public static boolean isHotCash() {
        return getBooleanSetting("HOT_CASH", true); // Default is ON.
    }

    public static void setHotCash(boolean hotCash) {
        setBooleanSetting("HOT_CASH", hotCash);
    }

    public static void setAdjustTipsBeforePayment(boolean adjustTipsBeforePayment) {
        setBooleanSetting("ADJUST_TIPS_BEFORE_PAYMENT", adjustTipsBeforePayment);
    }

    public static boolean isAdjustTipsBeforePayment() {
        // Defaults to true only when the selected server endpoint's id is 6. It is evaluated on
        // every call until a value is stored.
        return getBooleanSetting("ADJUST_TIPS_BEFORE_PAYMENT",
                ServerEndpoints.getSelected().id == 6);
    }

    public static int getHotCashValue(int index) {
        // Only indices 0, 1 and 2 read a stored value, falling back to the endpoint's tip preset
        // for the same index. Any other index, such as -1 or 3, returns 1 without touching the
        // store. Example: index 1 reads HOT_CASH_VALUE_1.
        return (index >= 0 && index <= 2)
            ? getIntSetting("HOT_CASH_VALUE_" + index,
                    ServerEndpoints.getSelected().getTipPreset(index))
            : 1; // Fallback.
    }

    public static void setHotCashValue(int index, int value) {
        // The key is built from whatever index is given. getHotCashValue reads back only indices 0
        // to 2.
        putIntSetting("HOT_CASH_VALUE_" + index, value);
    }

    public static void setHideConfirmButton(boolean hideConfirmButton) {
        setBooleanSetting("HIDE_CONFIRM_BUTTON", hideConfirmButton);
    }

    public static boolean isHideConfirmButton() {
        return getBooleanSetting("HIDE_CONFIRM_BUTTON", false);
    }

    public static boolean isPrintKitchenAfterPayment() {
        return getBooleanSetting("PRINT_KITCHEN_AFTER_PAYMENT", false);
    }

    public static void setPrintKitchenAfterPayment(boolean printKitchenAfterPayment) {
        setBooleanSetting("PRINT_KITCHEN_AFTER_PAYMENT", printKitchenAfterPayment);
    }

    public static boolean isPrintAfterPayment() {
        return getBooleanSetting("PRINT_AFTER_PAYMENT", true);
    }

    public static void setPrintAfterPayment(boolean printKitchenAfterPayment) {
        setBooleanSetting("PRINT_AFTER_PAYMENT", printKitchenAfterPayment);
    }

    public static boolean isAskPrintReceiptAfterPayment() {
        return getBooleanSetting("ASK_PRINT_RECEIPT_AFTER_PAYMENT", false);
    }

    public static void setAskPrintReceiptAfterPayment(boolean askPrintAfterPayment) {
        setBooleanSetting("ASK_PRINT_RECEIPT_AFTER_PAYMENT", askPrintAfterPayment);
    }

    public static void setStartOrderAfterPayment(boolean autoStart) {
        setBooleanSetting("START_ORDER_AFTER_PAYMENT", autoStart);
    }

    public static boolean isStartOrderAfterPayment() {
        return getBooleanSetting("START_ORDER_AFTER_PAYMENT", false);
    }

    public static boolean isStartOrderAfterConfirm() {
        return getBooleanSetting("START_ORDER_AFTER_CONFIRM", false);
    }

    public static void setStartOrderAfterConfirm(boolean autoStart) {
        setBooleanSetting("START_ORDER_AFTER_CONFIRM", autoStart);
    }

    public static void setPrintKitchenAfterConfirm(boolean printKitchenAfterStart) {
        setBooleanSetting("PRINT_KITCHEN_AFTER_CONFIRM", printKitchenAfterStart);
    }

    public static boolean isPrintKitchenAfterConfirm() {
        return getBooleanSetting("PRINT_KITCHEN_AFTER_CONFIRM", false);
    }

    public static boolean isCheckout2ColUi() {
        return getBooleanSetting("CHECKOUT_2_COL_UI", true);
    }

    public static void setCheckout2ColUi(boolean use2ColUi) {
        setBooleanSetting("CHECKOUT_2_COL_UI", use2ColUi);
    }

    public static boolean isBarcodeScannerMsrEnabled() {
        // On by default except in kitchen builds.
        return getBooleanSetting("BARCODE_SCANNER_MSR_ENABLED", !BuildFlags.isKitchen());
    }

    public static void setBarcodeScannerMsrEnabled(boolean barcodeScannerMsrEnabled) {
        setBooleanSetting("BARCODE_SCANNER_MSR_ENABLED", barcodeScannerMsrEnabled);
    }

    public static boolean isPrintZReportAfterShift() {
        return getBooleanSetting("PRINT_Z_REPORT_AFTER_SHIFT", false);
    }

    public static void setPrintZReportAfterShift(boolean zReportAfterShift) {
        setBooleanSetting("PRINT_Z_REPORT_AFTER_SHIFT", zReportAfterShift);
    }

    public static boolean isPrintSalesReportAfterShift() {
        return getBooleanSetting("PRINT_SALES_REPORT_AFTER_SHIFT", false);
    }

    public static void setPrintSalesReportAfterShift(boolean salesReportAfterShift) {
        setBooleanSetting("PRINT_SALES_REPORT_AFTER_SHIFT", salesReportAfterShift);
    }

    public static boolean isPrintSoldItemsCategoriesAfterShift() {
        return getBooleanSetting("PRINT_SOLD_ITEMS_CATEGORIES_AFTER_SHIFT", false);
    }

    public static void setPrintSoldItemsCategoriesAfterShift(boolean soldItemsCategoriesAfterShift) {
        setBooleanSetting("PRINT_SOLD_ITEMS_CATEGORIES_AFTER_SHIFT", soldItemsCategoriesAfterShift);
    }

    public static boolean isPrintReceiptAfterAssignDriver() {
        return getBooleanSetting("PRINT_RECEIPT_AFTER_ASSIGN_DRIVER", false);
    }

    public static void setPrintReceiptAfterAssignDriver(boolean receiptAfterAssignDriver) {
        setBooleanSetting("PRINT_RECEIPT_AFTER_ASSIGN_DRIVER", receiptAfterAssignDriver);
    }

    public static void setCreateNewOrdersInOfflineMode(boolean createNewOrdersInOfflineMode) {
        setBooleanSetting("CREATE_NEW_ORDERS_IN_OFFLINE_MODE", createNewOrdersInOfflineMode);
        // Enabling offline creation turns multi-store off. setMultiStoreEnabled(true) in turn
        // calls this with false, so the two stay exclusive without recursion.
        if (createNewOrdersInOfflineMode) {
            setMultiStoreEnabled(false);
        }
    }

    public static boolean isCreateNewOrdersInOfflineMode() {
        // Kiosk builds, and builds where BuildFlags.isNotAqua() is false, always get false
        // whatever is stored. Only the remaining builds read the key, defaulting to
        // BuildFlags.isAquaOrBleu().
        if (BuildFlags.isKiosk()) {
            return false;
        }

        if (!BuildFlags.isNotAqua()) {
            return false;
        }

        return getBooleanSetting("CREATE_NEW_ORDERS_IN_OFFLINE_MODE", BuildFlags.isAquaOrBleu());
    }

    public static void setCloseOrderAfterPayment(boolean closeOrderAfterPayment) {
        setBooleanSetting("CLOSE_ORDER_AFTER_PAYMENT", closeOrderAfterPayment);
    }

    public static boolean isCloseOrderAfterPayment() {
        return getBooleanSetting("CLOSE_ORDER_AFTER_PAYMENT", false);
    }

    public static void setCloseAndNewOrderAfterPayment(boolean closeAndNewOrderAfterPayment) {
        setBooleanSetting("CLOSE_AND_NEW_ORDER_AFTER_PAYMENT", closeAndNewOrderAfterPayment);
    }

    public static boolean isCloseAndNewOrderAfterPayment() {
        return getBooleanSetting("CLOSE_AND_NEW_ORDER_AFTER_PAYMENT", false);
    }

    public static void setShowCommonModifiersAtOnce(boolean showCommonModifiersAtOnce) {
        setBooleanSetting("SHOW_COMMON_MODIFIERS_AT_ONCE", showCommonModifiersAtOnce);
    }

    public static boolean isShowCommonModifiersAtOnce() {
        return getBooleanSetting("SHOW_COMMON_MODIFIERS_AT_ONCE", false);
    }

    public static void setStartDeliveryAfterAssignDriver(boolean startDeliveryAfterAssignDriver) {
        setBooleanSetting("START_DELIVERY_AFTER_ASSIGN_DRIVER", startDeliveryAfterAssignDriver);
    }

    public static boolean isStartDeliveryAfterAssignDriver() {
        return getBooleanSetting("START_DELIVERY_AFTER_ASSIGN_DRIVER", false);
    }

    public static void removeSetting(String key) {
        // Non-blocking removal through apply. After it, every getter returns its own default for
        // this key.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes given sharedPreferences setting and commits changes immediately.
     */
    public static void removeSettingNow(String key) {
        // Blocking counterpart of removeSetting: commit returns only after the store has been
        // saved.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }

    public static boolean isOpenCashDrawerOnlyForCashOperations() {
        return getBooleanSetting("OPEN_CASH_DRAWER_ONLY_FOR_CASH_OPERATIONS", false);
    }

    public static void setOpenCashDrawerOnlyForCashOperations(boolean openOnlyForCashPayments) {
        setBooleanSetting("OPEN_CASH_DRAWER_ONLY_FOR_CASH_OPERATIONS", openOnlyForCashPayments);
    }

    public static void setBasicSalesAllowed(boolean basicSalesAllowed) {
        // Basic sales excludes every other order mode, so enabling it switches off delivery,
        // dine-in, take-out, multi-store and waiter mode. Those calls pass false, so they only
        // post their own events (delivery and waiter mode) and move active orders to LIST mode
        // through setDineInAllowed.
        if (basicSalesAllowed) {
            setDeliveryAllowed(false);
            setDineInAllowed(false);
            setTakeOutAllowed(false);
            setMultiStoreEnabled(false);
            setWaiterMode(false);
        }
        // The flag is stored after the cascade. None of the setters above read ALLOW_BASIC_SALES,
        // so the order does not affect them.
        setBooleanSetting("ALLOW_BASIC_SALES", basicSalesAllowed);
    }

    public static boolean isBasicSalesAllowed() {
        // Builds where BuildFlags.isNotTablet() is false always report false, even when the key is
        // stored as true.
        if (!BuildFlags.isNotTablet()) {
            return false;
        }
        return getBooleanSetting("ALLOW_BASIC_SALES", false);
    }

    public static void setChangeEmployeeFilterInWaiterMode(boolean allowChangeEmployeeFilterInWaiterMode) {
        setBooleanSetting("ALLOW_CHANGE_EMPLOYEE_FILTER_IN_WAITER_MODE", allowChangeEmployeeFilterInWaiterMode);
    }

    public static boolean isChangeEmployeeFilterInWaiterMode() {
        return getBooleanSetting("ALLOW_CHANGE_EMPLOYEE_FILTER_IN_WAITER_MODE", false);
    }

    public static boolean isShowNewOrderButtonInFloorplans() {
        return getBooleanSetting("SHOW_NEW_ORDER_BUTTON_IN_FLOORPLANS", true);
    }

    public static void setShowNewOrderButtonInFloorplans(boolean show) {
        setBooleanSetting("SHOW_NEW_ORDER_BUTTON_IN_FLOORPLANS", show);
    }

    public static void setConfirmedNotificationsInterval(DurationOption confirmedNotificationsInterval) {
        // The argument must be non-null, since its msValue is stored. No notification is posted
        // for this interval.
        putIntSetting("CONFIRMED_NOTIFICATIONS_INTERVAL", confirmedNotificationsInterval.msValue);
    }

    public static int getKitchenColumnCount() {
        // Returns 3 columns when nothing was stored.
        return AppSettings.getIntSetting("KITCHEN_COLUMN_COUNT", 3 /* Default */);
    }

    public static void setKitchenColumnCount(Integer kitchenColumnCount) {
        // Takes an Integer, so null fails when unboxed for putIntSetting. The boxed value is also
        // the notification payload.
        AppSettings.putIntSetting("KITCHEN_COLUMN_COUNT", kitchenColumnCount);
        Notifications.getInstance().postNotification(Notifications.KITCHEN_COLUMN_COUNT_CHANGED, kitchenColumnCount);
    }

    public static boolean isFindCustomerKeyboardNum() {
        return AppSettings.getBooleanSetting("FIND_CUSTOMER_KEYBOARD_IS_NUM", true);
    }

    public static void setFindCustomerKeyboardNum(boolean findCustomerKeyboardNum) {
        AppSettings.setBooleanSetting("FIND_CUSTOMER_KEYBOARD_IS_NUM", findCustomerKeyboardNum);
    }

    public static void setCoursesEnabled(boolean coursesEnabled) {
        setBooleanSetting("COURSES_ENABLED", coursesEnabled);
        // Posts COURSES_ENABLED_CHANGED with the new flag for both values.
        Notifications.getInstance().postNotification(Notifications.COURSES_ENABLED_CHANGED, coursesEnabled);
    }

    public static boolean isCoursesEnabled() {
        return getBooleanSetting("COURSES_ENABLED", false);
    }

    public static boolean isCustomerScreenEnabled() {
        return getBooleanSetting("CUSTOMER_SCREEN_ENABLED", false);
    }

    public static void setCustomerScreenEnabled(boolean enabled) {
        setBooleanSetting("CUSTOMER_SCREEN_ENABLED", enabled);
        // Posted for both values. resetActiveOrdersFilters relies on this setter, so a filter
        // reset also notifies customer screen listeners.
        Notifications.getInstance().postNotification(Notifications.CUSTOMER_SCREEN_ENABLED_CHANGED, enabled);
    }

    public static void setCustomerScreenShowReceipt(boolean showReceipt) {
        setBooleanSetting("CUSTOMER_SCREEN_SHOW_RECEIPT", showReceipt);
    }

    public static boolean isCustomerScreenShowReceipt() {
        // Defaults to true only when the selected server endpoint's id is 2.
        return getBooleanSetting("CUSTOMER_SCREEN_SHOW_RECEIPT", ServerEndpoints.getSelected().id == 2);
    }

    public static void setCustomerScreenShowDiscount(boolean showDiscount) {
        setBooleanSetting("CUSTOMER_SCREEN_SHOW_DISCOUNT", showDiscount);
    }

    public static boolean isCustomerScreenShowDiscount() {
        return getBooleanSetting("CUSTOMER_SCREEN_SHOW_DISCOUNT", false);
    }

    public static void setCustomerScreenShowTaxes(boolean showTaxes) {
        setBooleanSetting("CUSTOMER_SCREEN_SHOW_TAXES", showTaxes);
    }

    public static boolean isCustomerScreenShowTaxes() {
        return getBooleanSetting("CUSTOMER_SCREEN_SHOW_TAXES", false);
    }

    public static void setKioskCustomerNotesEnabled(boolean kioskCustomerNotesEnabled) {
        setBooleanSetting("KIOSK_CUSTOMER_NOTES_ENABLED", kioskCustomerNotesEnabled);
    }

    public static boolean isKioskCustomerNotesEnabled() {
        return getBooleanSetting("KIOSK_CUSTOMER_NOTES_ENABLED", false);
    }

    public static void setCustomerScreenShowFees(boolean showFees) {
        setBooleanSetting("CUSTOMER_SCREEN_SHOW_FEES", showFees);
    }

    public static boolean isCustomerScreenShowFees() {
        return getBooleanSetting("CUSTOMER_SCREEN_SHOW_FEES", false);
    }

    public static int getCustomerScreenChangingInterval() {
        // Defaults to 15 when the selected server endpoint's id is 2, and to 5 otherwise.
        return getIntSetting("CUSTOMER_SCREEN_CHANGING_INTERVAL",
                ServerEndpoints.getSelected().id == 2 ? 15 : 5);
    }

    public static void setCustomerScreenChangingInterval(int interval) {
        putIntSetting("CUSTOMER_SCREEN_CHANGING_INTERVAL", interval);
        // Posted without a payload, so listeners re-read getCustomerScreenChangingInterval.
        Notifications.getInstance().postNotification(Notifications.CUSTOMER_SCREEN_INTERVAL_CHANGED);
    }

    public static void setForbidToPrintNewUnpaidOrders(boolean forbidToPrintNewUnpaidOrders) {
        setBooleanSetting("FORBID_TO_PRINT_NEW_UNPAID_ORDERS", forbidToPrintNewUnpaidOrders);
    }

    public static boolean isForbidToPrintNewUnpaidOrders() {
        return getBooleanSetting("FORBID_TO_PRINT_NEW_UNPAID_ORDERS", false);
    }

    public static void setForbidToEditNonNewOrders(boolean forbidToEditNonNewOrders) {
        setBooleanSetting("FORBID_TO_EDIT_NON_NEW_ORDERS", forbidToEditNonNewOrders);
    }

    public static boolean isForbidToEditNonNewOrders() {
        return getBooleanSetting("FORBID_TO_EDIT_NON_NEW_ORDERS", false);
    }

    public static void setForbidToPrintClosedOrders(boolean forbidToPrintClosedOrders) {
        setBooleanSetting("FORBID_TO_PRINT_CLOSED_ORDERS", forbidToPrintClosedOrders);
    }

    public static boolean isForbidToPrintClosedOrders() {
        return getBooleanSetting("FORBID_TO_PRINT_CLOSED_ORDERS", false);
    }

    public static void setAllowSetDiscountOnlyForNewOrders(boolean allowSetDiscountOnlyForNewOrders) {
        setBooleanSetting("ALLOW_SET_DISCOUNT_ONLY_FOR_NEW_ORDERS", allowSetDiscountOnlyForNewOrders);
    }

    public static boolean isAllowSetDiscountOnlyForNewOrders() {
        return getBooleanSetting("ALLOW_SET_DISCOUNT_ONLY_FOR_NEW_ORDERS", false);
    }

    public static boolean isShowPaymentTypeConfirmationDialog() {
        return getBooleanSetting("SHOW_PAYMENT_TYPE_CONFIRMATION_DIALOG", false);
    }

    public static void setShowPaymentTypeConfirmationDialog(boolean showPaymentTypeConfirmationDialog) {
        setBooleanSetting("SHOW_PAYMENT_TYPE_CONFIRMATION_DIALOG", showPaymentTypeConfirmationDialog);
    }

    public static boolean isOrderingStartMovesToOrderDetails() {
        return getBooleanSetting("ORDERING_START_MOVES_TO_ORDER_DETAILS", false);
    }

    public static void setOrderingStartMovesToOrderDetails(boolean v) {
        setBooleanSetting("ORDERING_START_MOVES_TO_ORDER_DETAILS", v);
    }

    public static boolean isForbidToPayment() {
        return getBooleanSetting("FORBID_TO_PAYMENT", false);
    }

    public static void setForbidToPayment(boolean forbidToPayment) {
        setBooleanSetting("FORBID_TO_PAYMENT", forbidToPayment);
    }

    public static boolean isGroupKitchenOrderItems() {
        return getBooleanSetting("GROUP_KITCHEN_ORDER_ITEMS", false);
    }

    public static void setGroupKitchenOrderItems(boolean value) {
        setBooleanSetting("GROUP_KITCHEN_ORDER_ITEMS", value);
    }

    public static void setUiAnimations(boolean enabled) {
        // Writes the store before the field, the reverse of most cached setters. Either order
        // leaves both holding the same value once the method returns.
        setBooleanSetting("UI_ANIMATIONS", enabled);
        uiAnimations = enabled;
    }

    public static boolean isUiAnimations() {
        return uiAnimations;
    }

    public static void setInventoryEnabled(boolean enabled) {
        setBooleanSetting("INVENTORY", enabled);
        // Uses the static Notifications.post with no payload, so listeners call isInventoryEnabled
        // to get the state.
        Notifications.post(Notifications.INVENTORY_CHANGED);
    }

    public static boolean isInventoryEnabled() {
        // Outside builds where BuildFlags.isAvailable() is true, inventory is always reported off,
        // whatever is stored.
        if (BuildFlags.isAvailable()) {
            return getBooleanSetting("INVENTORY", false);
        }
        return false;
    }

    public static void setAllowRetail(boolean value) {
        setBooleanSetting("ALLOW_RETAIL", value);
    }

    public static boolean isAllowRetail() {
        return getBooleanSetting("ALLOW_RETAIL", false);
    }

    public static void setForbidToCloseOrders(boolean forbidToCloseOrders) {
        setBooleanSetting("FORBID_TO_CLOSE_ORDERS", forbidToCloseOrders);
    }

    public static boolean isForbidToCloseOrders() {
        return getBooleanSetting("FORBID_TO_CLOSE_ORDERS", false);
    }

    public static String getAddressFilterCountryCode() {
        // Returns null when no code was ever stored.
        return getStringSetting("ADDRESS_FILTER_COUNTRY_CODE", null);
    }

    public static void setAddressFilterCountryCode(String code) {
        setStringSetting("ADDRESS_FILTER_COUNTRY_CODE", code);
    }

    public static void setPersistedFlag(boolean enabled) {
        // Writes the store, then the cached field read by isPersistedFlag.
        setBooleanSetting("A_S_N_A_T_I_M_I", enabled);
        persistedFlag = enabled;
    }

    public static boolean isPersistedFlag() {
        return persistedFlag;
    }

    public static void setHideLegalEntityName(boolean enabled) {
        setBooleanSetting("HIDE_LEGAL_ENTITY_NAME", enabled);
    }

    public static boolean isHideLegalEntityName() {
        return getBooleanSetting("HIDE_LEGAL_ENTITY_NAME", false);
    }

    public static void setHideLegalTaxId(boolean enabled) {
        setBooleanSetting("HIDE_LEGAL_TAX_ID", enabled);
    }

    public static boolean isHideLegalTaxId() {
        return getBooleanSetting("HIDE_LEGAL_TAX_ID", false);
    }

    public static void setHideUnknownGuestCount(boolean enabled) {
        setBooleanSetting("HIDE_UNKNOWN_GUEST_COUNT", enabled);
    }

    public static boolean isHideUnknownGuestCount() {
        return getBooleanSetting("HIDE_UNKNOWN_GUEST_COUNT", false);
    }

    public static int getPrintCountAfterConfirm() {
        // Returns 0 when unset. Its setter below stores any int without a range check.
        return getIntSetting("PRINT_COUNT_AFTER_CONFIRM", 0);
    }
    public static int getPrintCountOfAdditionalReceiptsAfterPayment() {
        return getIntSetting("PRINT_COUNT_OF_ADDITIONAL_RECEIPTS_AFTER_PAYMENT", 0);
    }

    public static void setPrintCountOfAdditionalReceiptsAfterPayment(int count) {
        putIntSetting("PRINT_COUNT_OF_ADDITIONAL_RECEIPTS_AFTER_PAYMENT", count);
    }

    public static void setPrintCountAfterConfirm(int count) {
        putIntSetting("PRINT_COUNT_AFTER_CONFIRM", count);
    }

    public static boolean isGoogleMapAddressCreationEnabled() {
        return AppSettings.getBooleanSetting("GOOGLE_MAP_ADDRESS_CREATION_ENABLED", true);
    }
    public static void setGoogleMapAddressCreationEnabled(boolean enabled){
        AppSettings.setBooleanSetting("GOOGLE_MAP_ADDRESS_CREATION_ENABLED", enabled);
    }

    public static void setConfirmDineInActionsWhenTableNotSet(boolean enabled) {
        setBooleanSetting("CONFIRM_DINE_IN_ACTIONS_WHEN_TABLE_NOT_SET", enabled);
    }

    public static boolean isConfirmDineInActionsWhenTableNotSet() {
        return AppSettings.getBooleanSetting("CONFIRM_DINE_IN_ACTIONS_WHEN_TABLE_NOT_SET", false);
    }

    public static boolean isEgaisEnabled() {
        return AppSettings.getBooleanSetting("EGAIS_ENABLED", false);
    }
    public static void setEgaisEnabled(boolean enabled) {
        AppSettings.setBooleanSetting("EGAIS_ENABLED", enabled);
        Notifications.getInstance().postNotification(Notifications.EGAIS_ENABLED_CHANGED, enabled);
    }

    public static void setFoldItemsInOrderMaker(boolean foldItemsInOrderMaker) {
        setBooleanSetting("FOLD_ITEMS_IN_ORDER_MAKER", foldItemsInOrderMaker);
    }

    public static boolean isFoldItemsInOrderMaker() {
        // Defaults to on for kiosk builds only.
        return getBooleanSetting("FOLD_ITEMS_IN_ORDER_MAKER", BuildFlags.isKiosk());
    }

    public static void setSearchAddressesByPostcode(boolean changed) {
        setBooleanSetting("SEARCH_ADDRESSES_BY_POSTCODE", changed);
    }

    public static boolean isSearchAddressesByPostcode() {
        return getBooleanSetting("SEARCH_ADDRESSES_BY_POSTCODE", false);
    }

    public static void setAskRoundingMode(boolean e) {
        setBooleanSetting("ASK_ROUNDING_MODE", e);
    }

    public static boolean isAskRoundingMode() {
        return getBooleanSetting("ASK_ROUNDING_MODE", false);
    }

    public static boolean isScalesModeInputDialog() {
        return getBooleanSetting("IS_SCALES_MODE_INPUT_DIALOG", false);
    }

    public static void setScalesModeInputDialog(boolean value) {
        setBooleanSetting("IS_SCALES_MODE_INPUT_DIALOG", value);
    }

    public static String getPrimaryPinPadLabel() {
        // The fallback label is computed on every call, even when a label is stored, because Java
        // evaluates the argument before getStringSetting runs.
        return getStringSetting("PRIMARY_PIN_PAD_LABEL", DeviceUtils.getString(R.string.primary));
    }

    public static String getSecondaryPinPadLabel() {
        return getStringSetting("SECONDARY_PIN_PAD_LABEL", DeviceUtils.getString(R.string.secondary));
    }

    public static int getTabletMenuCategoriesColsCount() {
        // Unlike the cached row count, the column count is read from the store each time, with 2
        // as the fallback.
        return getIntSetting("TABLET_MENU_CATEGORIES_COLS_COUNT", 2);
    }
    public static void setTabletMenuCategoriesColsCount(int value) {
        putIntSetting("TABLET_MENU_CATEGORIES_COLS_COUNT", value);
    }

    public static boolean isKioskSelectCustomer() {
        return getBooleanSetting("KIOSK_SELECT_CUSTOMER", false);
    }

    public static void setKioskSelectCustomer(boolean value) {
        setBooleanSetting("KIOSK_SELECT_CUSTOMER", value);
    }

    /**
     * Is this kiosk branded device is configured to select a table in DineIn orders.
     */
    public static boolean isKioskSelectTable() {
        return getBooleanSetting("KIOSK_SELECT_TABLE", false);
    }

    public static void setKioskSelectTable(boolean value) {
        setBooleanSetting("KIOSK_SELECT_TABLE", value);
    }

    /**
     * Determines whether kiosk branded devices are allowed to select tables with currently active orders.
     */
    public static boolean isKioskAllowToSelectOccupiedTables() {
        return getBooleanSetting("KIOSK_ALLOW_TO_SELECT_OCCUPIED_TABLES", false);
    }

    public static void setKioskAllowToSelectOccupiedTables(boolean value) {
        setBooleanSetting("KIOSK_ALLOW_TO_SELECT_OCCUPIED_TABLES", value);
    }

    public static void setManualIgnoreSurchargeAllowed(boolean value) {
        setBooleanSetting("MANUAL_IGNORE_SURCHARGE_ALLOWED", value);
    }

    public static boolean isManualIgnoreSurchargeAllowed() {
        return getBooleanSetting("MANUAL_IGNORE_SURCHARGE_ALLOWED", false);
    }

    public static void setManualIgnoreRoundingAllowed(boolean value) {
        setBooleanSetting("MANUAL_IGNORE_ROUNDING_ALLOWED", value);
    }

    public static boolean isManualIgnoreRoundingAllowed() {
        return getBooleanSetting("MANUAL_IGNORE_ROUNDING_ALLOWED", false);
    }

    public static void setDefaultIgnoreRoundingWhenEnabledManual(boolean value) {
        setBooleanSetting("DEFAULT_IGNORE_ROUNDING_WHEN_ENABLED_MANUAL", value);
    }

    public static boolean isDefaultIgnoreRoundingWhenEnabledManual() {
        return getBooleanSetting("DEFAULT_IGNORE_ROUNDING_WHEN_ENABLED_MANUAL", false);
    }

    public static void setSubcategoryUiOrderMaker(boolean value) {
        setBooleanSetting("SUBCATEGORY_UI_ORDER_MAKER", value);
    }

    public static boolean isSubcategoryUiOrderMaker() {
        // Phones always get false, so the stored value only matters on other devices.
        if (DeviceUtils.isPhone()) {
            return false;
        }
        return getBooleanSetting("SUBCATEGORY_UI_ORDER_MAKER", false);
    }

    public static void setCompactRootCategories(boolean value) {
        setBooleanSetting("COMPACT_ROOT_CATEGORIES", value);
    }

    public static boolean isCompactRootCategories() {
        return getBooleanSetting("COMPACT_ROOT_CATEGORIES", false);
    }

    public static boolean isKitchenReceiptHidePrinterNumber() {
        // Each kitchen receipt hide option from here on is an uncached boolean with its own key
        // and a default of false, except payment status and contact details, which default to
        // true.
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_PRINTER_NUMBER", false);
    }

    public static void setKitchenReceiptHidePrinterNumber(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_PRINTER_NUMBER", v);
    }

    public static boolean isKitchenReceiptHideOrderTypeAndPartySize() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_ORDER_TYPE_AND_PARTY_SIZE", false);
    }

    public static void setKitchenReceiptHideOrderTypeAndPartySize(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_ORDER_TYPE_AND_PARTY_SIZE", v);
    }

    public static boolean isKitchenReceiptHideOrderNumber() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_ORDER_NUMBER", false);
    }

    public static void setKitchenReceiptHideOrderNumber(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_ORDER_NUMBER", v);
    }

    public static boolean isKitchenReceiptHideTable() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_TABLE", false);
    }

    public static void setKitchenReceiptHideTable(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_TABLE", v);
    }

    public static boolean isKitchenReceiptHideCustomer() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_CUSTOMER", false);
    }

    public static void setKitchenReceiptHideCustomer(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_CUSTOMER", v);
    }

    public static boolean isKitchenReceiptHideEmployee() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_EMPLOYEE", false);
    }

    public static void setKitchenReceiptHideEmployee(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_EMPLOYEE", v);
    }

    public static boolean isKitchenReceiptHideReceiptDate() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_RECEIPT_DATE", false);
    }

    public static void setKitchenReceiptHideReceiptDate(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_RECEIPT_DATE", v);
    }

    public static boolean isKitchenReceiptHideCreatedDate() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_CREATED_DATE", false);
    }

    public static void setKitchenReceiptHideCreatedDate(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_CREATED_DATE", v);
    }

    public static boolean isKitchenReceiptHideExpectedDate() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_EXPECTED_DATE", false);
    }

    public static void setKitchenReceiptHideExpectedDate(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_EXPECTED_DATE", v);
    }

    public static boolean isKitchenReceiptHideNotes() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_NOTES", false);
    }

    public static void setKitchenReceiptHideNotes(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_NOTES", v);
    }

    public static boolean isKitchenReceiptHideSeats() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_SEATS", false);
    }

    public static void setKitchenReceiptHideSeats(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_SEATS", v);
    }

    public static boolean isKitchenReceiptHideCourses() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_COURSES", false);
    }

    public static void setKitchenReceiptHideCourses(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_COURSES", v);
    }

    public static boolean isKitchenPrintHiddenInOrderMaker() {
        return getBooleanSetting("KITCHEN_PRINT_HIDDEN_IN_ORDER_MAKER", false);
    }

    public static void setKitchenPrintHiddenInOrderMaker(boolean v) {
        setBooleanSetting("KITCHEN_PRINT_HIDDEN_IN_ORDER_MAKER", v);
    }

    public static boolean isKitchenPrintHiddenInActiveOrders() {
        return getBooleanSetting("KITCHEN_PRINT_HIDDEN_IN_ACTIVE_ORDERS", false);
    }

    public static void setKitchenPrintHiddenInActiveOrders(boolean v) {
        setBooleanSetting("KITCHEN_PRINT_HIDDEN_IN_ACTIVE_ORDERS", v);
    }

    public static PaidByStatus getDefaultPaymentTypeForPreReceiptDialog() {
        // Returns null when nothing was saved, so callers need their own fallback payment type.
        return getObjectSetting("DEFAULT_PAYMENT_TYPE_FOR_PRE_RECEIPT_DIALOG", PaidByStatus.class);
    }

    public static void setDefaultPaymentTypeForPreReceiptDialog(PaidByStatus v) {
        // Stored as JSON through setObjectSetting and read back with getObjectSetting using the
        // PaidByStatus class.
        setObjectSetting("DEFAULT_PAYMENT_TYPE_FOR_PRE_RECEIPT_DIALOG", v);
    }

    public static void setPrintOrderNumberSeparateAfterPayment(boolean v) {
        setBooleanSetting("PRINT_ORDER_NUMBER_SEPARATE_AFTER_PAYMENT", v);
    }

    public static Boolean isPrintOrderNumberSeparateAfterPayment() {
        // The boxed Boolean is never null, since it wraps the primitive returned by
        // getBooleanSetting.
        return getBooleanSetting("PRINT_ORDER_NUMBER_SEPARATE_AFTER_PAYMENT", false);
    }

    public static void setKitchenReceiptHideSeparators(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_SEPARATORS", v);
    }

    public static Boolean isKitchenReceiptHideSeparators() {
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_SEPARATORS", false);
    }

    public static void setKitchenReceiptHidePaymentStatus(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_PAYMENT_STATUS", v);
    }

    public static Boolean isKitchenReceiptHidePaymentStatus() {
        // Defaults to true, so the payment status stays hidden until it is turned off.
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_PAYMENT_STATUS", true);
    }

    public static void setKitchenReceiptHideContactDetails(boolean v) {
        setBooleanSetting("KITCHEN_RECEIPT_HIDE_CONTACT_DETAILS", v);
    }

    public static Boolean isKitchenReceiptHideContactDetails() {
        // Also defaults to true, like the payment status option above.
        return getBooleanSetting("KITCHEN_RECEIPT_HIDE_CONTACT_DETAILS", true);
    }

    public static boolean isBigMenuAwaited() {
        return getBooleanSetting("IS_BIG_MENU_AWAITED", false);
    }

    public static void setBigMenuAwaited(boolean v) {
        setBooleanSetting("IS_BIG_MENU_AWAITED", v);
    }

    public static boolean isKioskMenuCameraScanEnabled() {
        return getBooleanSetting("KIOSK_MENU_CAMERA_SCAN_ENABLED", false);
    }

    public static void setKioskMenuCameraScanEnabled(boolean v) {
        setBooleanSetting("KIOSK_MENU_CAMERA_SCAN_ENABLED", v);
    }

    public static boolean isAlternativeMenuSync() {
        return getBooleanSetting("ALTERNATIVE_MENU_SYNC", false);
    }

    public static void setAlternativeMenuSync(boolean v) {
        setBooleanSetting("ALTERNATIVE_MENU_SYNC", v);
    }

    public static void setPrintOrderNumberOnFiscalReceipt(boolean v) {
        setBooleanSetting("PRINT_ORDER_NUMBER_ON_FISCAL_RECEIPT", v);
    }

    public static Boolean isPrintOrderNumberOnFiscalReceipt() {
        return getBooleanSetting("PRINT_ORDER_NUMBER_ON_FISCAL_RECEIPT", false);
    }

    public static void setAllowPartialPayment(boolean v) {
        setBooleanSetting("ALLOW_PARTIAL_PAYMENT", v);
    }

    public static Boolean isAllowPartialPayment() {
        return getBooleanSetting("ALLOW_PARTIAL_PAYMENT", false);
    }

    public static void setPrintBigOrderNumberAtReceipts(boolean v) {
        setBooleanSetting("PRINT_BIG_ORDER_NUMBER_AT_RECEIPTS", v);
    }

    public static Boolean isPrintBigOrderNumberAtReceipts() {
        return getBooleanSetting("PRINT_BIG_ORDER_NUMBER_AT_RECEIPTS", false);
    }

    public static boolean isDisableTenderFeeCalculation() {
        return getBooleanSetting("DISABLE_TENDER_FEE_CALCULATION", false);
    }

    public static void setDisableTenderFeeCalculation(boolean disableCalculation) {
        setBooleanSetting("DISABLE_TENDER_FEE_CALCULATION", disableCalculation);
    }

    public static void setKioskAutoCloseUiAfterPayment(boolean enabledClosing) {
        setBooleanSetting("KIOSK_AUTO_CLOSE_UI_AFTER_PAYMENT", enabledClosing);
    }

    public static boolean isKioskAutoCloseUiAfterPayment() {
        return getBooleanSetting("KIOSK_AUTO_CLOSE_UI_AFTER_PAYMENT", false);
    }

    public static boolean isFeatureDisabled() {
        return false;
    }
}
