/*
 * Observers are kept in per-number lists inside one process-wide instance. addObserver and
 * removeObserver edit those lists under the instance's lock. post copies a list under that lock
 * and then calls each observer outside it, in the order they were added. Many constants share a
 * number, either directly or by naming another constant. A post under any name of a shared number
 * reaches the observers registered under all of its names, so the number, not the name, decides
 * who hears a post.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus: observers register for notification ids and get each posted notification
 * with its arguments, on the thread that posts it. Ids whose names differ only in case or
 * underscores are one notification (but orderChanged and ORDER_CHANGED).
 */
public class NotificationCenter {

    /**
     * post hands every observer of one post the same argument array object, so an observer that
     * writes into args changes what later observers see.
     */
    public interface NotificationObserver {
        /**
         * id is the number posted, so an observer registered under several names of one number
         * cannot tell which name the poster used.
         */
        void didReceivedNotification(int id, Object... args);
    }

    /** The same observer, for Kotlin lambdas. */
    public interface Observer extends NotificationObserver {
    }

    /**
     * Most ids are literal numbers. A constant set to another constant, or to another constant's
     * literal, is the same notification. Some numbers, such as 10, 18, 19 and 24, appear as no
     * literal here.
     */
    public static final int actLoadingFailed = 1;
    public static final int actLoadingFinished = 2;
    public static final int actLoadingStarted = 3;
    public static final int actUpdated = 4;
    public static final int ADD_TO_DELIVERY = 5;
    public static final int alertOldOrdersChanged = 6;
    public static final int alertOldOrdersTick = 7;
    public static final int BARCODE_READ = 8;
    /**
     * Five more names equal this number: BARCODE_SCANNED, CODE_SCANNED, codeScanned,
     * giftCardNumberReceived and scannedTextReceived. An observer of any one of them gets every
     * post of 9 under any of these names. BARCODE_READ is a separate number, 8.
     */
    public static final int BARCODE_READ_CHECK = 9;
    // the code a keyboard scanner read, {code, claim} (ExternalKeyboardHandler), under each screen's name for it
    public static final int BARCODE_SCANNED = BARCODE_READ_CHECK;
    public static final int CALL_ADDED = 11;
    public static final int CALLER_ID_DEVICE_CHANGED = 12;
    public static final int CALLER_ID_RECEIVED = 13;
    public static final int CALL_REMOVED = 14;
    public static final int callStateChanged = 15;
    public static final int CANCEL_PAYMENT = 16;
    public static final int CANCEL_TRANSACTION = 17;
    // a keyboard card reader's swipe, {track} and {track, claim} (ExternalKeyboardHandler), as the kiosk names it
    public static final int cardRead = NotificationCenter.MSR_READ;
    /**
     * This is MSR_READ_CHECK's number, 87, so it and cardRead (86) stay two separate
     * notifications, like the pair they alias.
     */
    public static final int cardReadConsumable = NotificationCenter.MSR_READ_CHECK;
    /**
     * POS_FAIL_NOTIFICATION also takes this number, 20, so its posts reach cashier-state observers
     * and the reverse.
     */
    public static final int CASHIER_STATE = 20;
    public static final int categoriesReloaded = 21;
    public static final int CHECKOUT_LOCKED = 22;
    public static final int CHECKOUT_UNLOCKED = 23;
    public static final int CODE_SCANNED = BARCODE_READ_CHECK;
    public static final int codeScanned = BARCODE_READ_CHECK;
    public static final int COLUMN_COUNT_CHANGED = 25;
    /**
     * CONNECTIVITY (26) and CONNECTIVITY_CHANGED (27) are two notifications, so a post under one
     * does not reach observers of the other.
     */
    public static final int CONNECTIVITY = 26;
    public static final int CONNECTIVITY_CHANGED = 27;
    public static final int credentialsChanged = 28;
    public static final int customerChanged = 29;
    public static final int CUSTOMER_CREATED = 30;
    public static final int customerFetched = 31;
    public static final int customerScreenDestroyed = 32;
    /**
     * CUSTOMER_UPDATED and customerUpdated are both 33, so either name reaches the same observers,
     * unlike customerChanged (29) or CUSTOMER_CREATED (30).
     */
    public static final int CUSTOMER_UPDATED = 33;
    public static final int customerUpdated = 33;
    public static final int CUSTOM_PAYMENT_CANCELLED = 34;
    public static final int CUSTOM_PAYMENT_TENDER_SELECTED = 35;
    public static final int DELIVERY_ZONE_CHANGED = 36;
    public static final int DEVICE_SETTINGS_CHANGED = 37;
    public static final int DIALOG_FLAG = 38;
    public static final int DID_DESELECT_CALLER_ID = 39;
    public static final int DISMISS = 40;
    public static final int DISPLAY_STATE_CHANGED = 41;
    public static final int employeeLoaded = 42;
    public static final int EVENT_REFRESH = 43;
    public static final int EVENT_SHOW_CONTENT = 44;
    public static final int EVENT_SHOW_LOADING = 45;
    public static final int FILTER_CHANGED = 46;
    public static final int floatCallerStateChanged = 47;
    public static final int floatCallerUpdated = 48;
    public static final int FLOAT_STATE_CHANGED = 49;
    public static final int floorTableSelected = 50;
    public static final int fragmentClosed = 51;
    public static final int FRAGMENT_DESTROYED = 52;
    public static final int generalNotesChanged = 53;
    public static final int giftCardNumberReceived = BARCODE_READ_CHECK;
    public static final int gratuityChanged = 55;
    public static final int hardwareConfigurationChanged = 56;
    public static final int hardwareSettingsChanged = 57;
    public static final int HEADER_INFO = 58;
    public static final int incomingCallFinished = 59;
    public static final int incomingCallReceived = 60;
    /**
     * INVENTORY_ACT_CHANGED and inventoryActChanged share 61. inventoryActInfoChanged (62) and
     * inventoryActUpdated (63) are separate notifications.
     */
    public static final int INVENTORY_ACT_CHANGED = 61;
    public static final int inventoryActChanged = 61;
    public static final int inventoryActInfoChanged = 62;
    public static final int inventoryActUpdated = 63;
    public static final int inventoryCatalogUpdated = 64;
    public static final int inventoryPresenterReady = 65;
    public static final int ITEM_AVAILABLE = 66;
    public static final int ITEM_SOLD_OUT = 67;
    public static final int KITCHEN_FILTER_CHANGED = 68;
    public static final int kitchenOrderRefresh = 69;
    /**
     * Both kitchen removal names are 70, and both kitchen update names below are 75.
     * kitchenOrdersChanged (71) and kitchenOrdersReloaded (73) are separate notifications.
     */
    public static final int KITCHEN_ORDER_REMOVED = 70;
    public static final int kitchenOrderRemoved = 70;
    public static final int kitchenOrdersChanged = 71;
    public static final int KITCHEN_ORDERS_LOAD_FAILED = 72;
    public static final int kitchenOrdersReloaded = 73;
    public static final int KITCHEN_ORDERS_REQUESTED = 74;
    public static final int KITCHEN_ORDERS_UPDATED = 75;
    public static final int kitchenOrdersUpdated = 75;
    public static final int KITCHEN_STATE_CHANGED = 76;
    public static final int listenEventsSettingChanged = 77;
    /**
     * The loading ids are all distinct: LOADING_END 78, loadingFinished 80, LOADING_START 81 and
     * loadingStarted 82. A screen therefore hears only the name its poster uses, and actLoading (1
     * to 3) and orderLoading (103, 104) are separate again.
     */
    public static final int LOADING_END = 78;
    public static final int loadingFailed = 79;
    public static final int loadingFinished = 80;
    public static final int LOADING_START = 81;
    public static final int loadingStarted = 82;
    public static final int menuCategoriesUpdated = 83;
    public static final int MENU_ITEM_REMOVED = 84;
    public static final int menuUpdated = 85;
    public static final int MSR_READ = 86;
    public static final int MSR_READ_CHECK = 87;
    public static final int navHeaderInfoUpdated = HEADER_INFO; // the nav header's NavHeaderInfo, under three names
    public static final int navHeaderUpdated = HEADER_INFO;
    public static final int NAV_MENU_CHANGED = 90;
    /**
     * Its number comes from the Notifications class, so whether it coincides with an id in this
     * list is set there, not here.
     */
    public static final int NEW_ORDER_NOTIFICATIONS_CHANGED = Notifications.ORDER_NOTIFICATIONS_CHANGED;
    public static final int OLD_ORDERS_CHECK_REQUESTED = 92;
    public static final int OLD_ORDERS_SETTINGS_CHANGED = 93;
    public static final int OPEN_LINK_FAILED = 94;
    public static final int OPEN_WEB_PAGE = 95;
    public static final int ORDER_ADDED = 96;
    public static final int ORDER_CHANGED = 97;
    public static final int orderChanged = 198; // the order maker's cart change (its presenter); not the repository's ORDER_CHANGED, on which the items pane clears
    public static final int orderClosed = 98;
    public static final int orderCustomerChanged = 99;
    public static final int orderDeleted = 100;
    public static final int ORDER_HIDDEN = 101;
    public static final int orderItemsChanged = 102;
    public static final int orderLoadingFinished = 103;
    public static final int orderLoadingStarted = 104;
    public static final int orderMakerOrderChanged = 105;
    public static final int orderMakerStateChanged = 106;
    public static final int orderMakerStoreChanged = 107;
    public static final int ORDER_NEXT = 108;
    public static final int orderNotesChanged = 109;
    public static final int orderPaymentsUpdated = 110;
    public static final int ORDER_REFRESH = 111;
    public static final int ORDER_REMOVED = 112;
    public static final int ORDERS_CHANGED = 113;
    public static final int ORDERS_CLEARED = 114;
    public static final int ORDERS_ERROR = 115;
    public static final int ORDERS_LOADED = 116;
    public static final int orderSplitFinished = 117;
    public static final int orderStoreChanged = 118;
    public static final int ordersUpdated = 119;
    public static final int orderTableChanged = 120;
    public static final int ORDER_TOTALS_CHANGED = 121;
    public static final int ORDER_UPDATED = 122;
    public static final int paidByStatusChanged = 123;
    public static final int PARTY_SIZE_CHANGED = 124;
    // the PAX settings dialog closed: the hardware screen shows the pin pad's new settings
    public static final int PAX_DIALOG_CLOSED = hardwareConfigurationChanged;
    public static final int PAX_SETTINGS_CHANGED = 126;
    public static final int paymentBalanceChanged = 127;
    public static final int PAYMENT_CONFIRMED = 128;
    public static final int PAYMENT_FINISHED = 129;
    public static final int paymentNotesChanged = 130;
    public static final int paymentsChanged = 131;
    /**
     * Each of the three ids from 132 to 134 has a second name: pinPadCancelRequested is 132,
     * pinPadTransactionFinished is 133 and PAYMENTSENSE_TRANSACTION is 134. A post under either
     * name of a pair reaches the same observers.
     */
    public static final int PAYMENTSENSE_CANCEL_REQUEST = 132;
    public static final int PAYMENTSENSE_DISMISS = 133;
    public static final int PAYMENTSENSE_STATUS = 134;
    public static final int PAYMENTSENSE_TRANSACTION = PAYMENTSENSE_STATUS;
    public static final int paymentsReset = 136;
    public static final int PAYMENT_STARTED = 137;
    public static final int PAYMENTS_UPDATED = 138;
    public static final int pinPadCancelRequested = PAYMENTSENSE_CANCEL_REQUEST;
    public static final int PINPAD_LOADING_OFF = 140;
    public static final int PINPAD_LOADING_ON = 141;
    public static final int pinPadSettingsChanged = 142;
    public static final int pinPadTransactionFinished = PAYMENTSENSE_DISMISS;
    public static final int POLLING_ENABLED = 144;
    public static final int POS_FAIL_NOTIFICATION = CASHIER_STATE;
    public static final int PRESENTER_HIDDEN = 146;
    public static final int PRINTER_SETTINGS_CHANGED = 147;
    public static final int RECEIPT_RELOAD = 148;
    public static final int RECEIPT_UPDATED = 149;
    public static final int receivedAmountChanged = 150;
    public static final int REFRESH = 151;
    public static final int REFRESH_ORDER_SCREEN = 152;
    public static final int REFRESH_REQUESTED = 153;
    public static final int REFRESH_SETTINGS = 154;
    public static final int REFRESH_TOTALS = 155;
    public static final int RETRY_LOADING = 156;
    public static final int ROUNDING_CHANGED = 157;
    /**
     * SCALE_ERROR and scaleError share 158.
     */
    public static final int SCALE_ERROR = 158;
    public static final int scaleError = 158;
    /**
     * Weight readings use four separate numbers: SCALE_WEIGHT 159, scaleWeightReceived 160,
     * WEIGHT_CHANGED 196 and WEIGHT_RECEIVED 197.
     */
    public static final int SCALE_WEIGHT = 159;
    public static final int scaleWeightReceived = 160;
    public static final int scannedTextReceived = BARCODE_READ_CHECK;
    public static final int searchTextReceived = 162;
    public static final int SEATS_CHANGED = 163;
    public static final int seatsChanged = 163;
    /**
     * SETTINGS_CHANGED and settingsChanged share 164. This is unlike REFRESH_SETTINGS (154),
     * DEVICE_SETTINGS_CHANGED (37) and the printer and pin-pad settings ids, each of which has its
     * own number.
     */
    public static final int SETTINGS_CHANGED = 164;
    public static final int settingsChanged = 164;
    public static final int SHOPPING_CART_NOT_FOUND = 165;
    public static final int showCheckoutContent = 166;
    public static final int showCheckoutEmpty = 167;
    public static final int showErrorDialog = 168;
    /**
     * The two state ids here, 169 and 170, are separate notifications despite their similar names.
     */
    public static final int SKY_TECH_STATE = 169;
    public static final int skyTechStateChanged = 170;
    public static final int storeChanged = 171;
    public static final int STORE_MENU_UPDATED = 172;
    public static final int storeReloadRequested = 173;
    public static final int storeSelectionChanged = 174;
    public static final int storeUpdated = 175;
    public static final int SUBMIT_PAYMENT = 176;
    public static final int SYNC_OFFLINE_ORDERS = 177;
    public static final int tableChanged = 178;
    public static final int TAX_CHANGED = 179;
    public static final int telecomCallAdded = 180;
    public static final int telecomCallRemoved = 181;
    public static final int TENDER_CANCELLED = 182;
    public static final int TENDERS_CHANGED = 183;
    public static final int TENDER_SELECTED = 184;
    public static final int TERMINAL_NAME_CHANGED = 185;
    public static final int terminalUpdated = 186;
    public static final int tipsAmountChanged = 187;
    /**
     * totalAmountChanged (188), totalChanged (189), ORDER_TOTALS_CHANGED (121) and REFRESH_TOTALS
     * (155) are four separate notifications.
     */
    public static final int totalAmountChanged = 188;
    public static final int totalChanged = 189;
    public static final int TRANSACTION_DONE = 190;
    public static final int TRANSACTION_RESPONSE = 191;
    public static final int userActivity = 192;
    public static final int userCancelledOperation = 193;
    public static final int USER_CHANGED = 194;
    public static final int WANT_PAY_BY_CHANGED = 195;
    public static final int WEIGHT_CHANGED = 196;
    /**
     * 197 is the highest literal in the list except orderChanged's 198, so a new id above 198
     * collides with no literal here.
     */
    public static final int WEIGHT_RECEIVED = 197;

    /**
     * The instance is created with the class, so getInstance needs no lock and never returns null.
     */
    private static final NotificationCenter instance = new NotificationCenter();

    /**
     * The array is keyed by notification number, and each list holds its observers in the order
     * they were first added. A list emptied by removeObserver stays in the array, and post treats
     * it as having no observers.
     */
    private final SparseArray<List<Object>> observers = new SparseArray<>();

    public static NotificationCenter getInstance() {
        return instance;
    }

    /**
     * Only objects that implement NotificationObserver may be passed: post casts each one, so any
     * other object fails there with a ClassCastException, not here. A second add of an equal
     * observer for the same id is ignored, so one removeObserver undoes any number of adds.
     */
    public synchronized void addObserver(Object observer, int id) {
        List<Object> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /**
     * An id never registered, or an observer not in its list, leaves everything unchanged.
     * list.remove uses equals and drops the first equal entry, which addObserver keeps unique.
     */
    public synchronized void removeObserver(Object observer, int id) {
        List<Object> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Calls every observer of the id; an observer may remove itself while it is called. */
    public void post(int id, Object... args) {
        List<Object> list;
        synchronized (this) {
            List<Object> registered = observers.get(id);
            if (registered == null || registered.isEmpty()) {
                return;
            }
            // The observers are called on this copy, outside the lock. An observer removed during
            // the loop still gets this post, and one added during it gets only later posts.
            list = new ArrayList<>(registered);
        }
        // An exception thrown by an observer ends the loop, so the observers after it miss this
        // post and the exception reaches the poster.
        for (Object observer : list) {
            ((NotificationObserver) observer).didReceivedNotification(id, args);
        }
    }

    /**
     * postNotification and postNotificationName below behave exactly like post.
     */
    public void postNotification(int id, Object... args) {
        post(id, args);
    }

    public void postNotificationName(int id, Object... args) {
        post(id, args);
    }
}
