/*
 * Keeps a kitchen display's order list current while running as a foreground Android service. On
 * start it loads the saved category filter and does one full load of active orders together with
 * menu categories. It then polls every six seconds for a change digest since the last known server
 * time, fetches only the changed orders and merges them into the displayed list. Each change is
 * broadcast as ORDERS_LOADED with a copy of the displayed list and the filter, and incoming
 * NotificationCenter events trigger reloads, filter swaps, sound-reminder restarts and old-order
 * flag updates. A repeating new-order sound is posted on ThreadUtils' handler, tagged with the
 * lock object so it can be cancelled as a group.
 */
package com.ixtavex.ypos.terminal.kitchen.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.subscriptions.CompositeSubscriptions;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.KitchenApi;
import com.ixtavex.ypos.terminal.core.helpers.OrderSoundPlayer;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.KitchenActiveOrdersDigest;
import com.ixtavex.ypos.terminal.core.models.KitchenMenuCategory;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.KitchenOrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.kitchen.filter.KitchenFilter;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.auth.PosAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class KitchenService extends Service implements NotificationCenter.NotificationObserver {

    private static final String TAG = "KitchenService";
    /**
     * Generated once when the class loads and reused for every startForeground call of this
     * service.
     */
    private static final int NOTIFICATION_ID = DeviceUtils.generateNotificationId();
    /**
     * Created in onCreate and set to null in onDestroy; trackSubscription checks for null so a
     * subscription created after destruction is cancelled at once.
     */
    protected CompositeSubscriptions subscriptions;

    //region ===== domain model =====
    private KitchenState state = new KitchenState();
    /**
     * The "since" timestamp sent with each digest request. It is seeded from the full load's
     * server time and advanced to each digest's date once that digest returns orders.
     */
    private DateTime lastDigestTime;
    //endregion

    //region ===== loading fields =====
    private Subscription ordersSubscription;
    /**
     * Runs on the background handler's looper so that filtering loaded orders happens off the main
     * thread.
     */
    public Scheduler scheduler;
    //endregion

    //region ===== threading and new orders notifications =====
    private final Handler handler;
    /**
     * Used only as the token for posting and removing the delayed sound-reminder callbacks.
     */
    private Object lock;
    /**
     * Effective on/off state from the last updateNotifications call, which restartNotifications
     * reuses to keep the reminder loop going.
     */
    private boolean notificationsEnabled;
    //endregion

    private ObserversManager eventRegistry;
    private PosSession dataService;
    /**
     * Guards refreshOrders against overlapping full loads and is cleared in doAfterTerminate on
     * the main thread.
     */
    private boolean isLoading;

    /**
     * The handler and scheduler are set up here, before onCreate, so every later Rx chain can use
     * them.
     */
    public KitchenService() {
        lock = new Object();

        handler = ThreadUtils.getBackgroundHandler();
        scheduler = AndroidSchedulers.from(handler.getLooper());

    }

    @Override
    public void onCreate() {
        // The registry and subscription set must exist before onStartCommand registers observers
        // and tracks subscriptions.
        super.onCreate();

        eventRegistry = new ObserversManager();
        subscriptions = new CompositeSubscriptions();
        AppLogger.logDebug(TAG, "onCreate " + this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logDebug(TAG, "onStartCommand " + this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        AmountConverter.createNotificationChannel(this);

        Notification notification = new NotificationCompat.Builder(this, "default")
                .setContentTitle(getText(R.string.yp_app_name))
                .setContentText(getText(R.string.active))
                .setSmallIcon(R.drawable.ic_notification_kitchen)
                .setContentIntent(contentPendingIntent)
                .build();

        startForeground(NOTIFICATION_ID, notification);

        dataService = PosAccount.getSession();
        // KitchenFilter.load may yield null; refreshOrders then builds a new filter from the
        // loaded categories.
        state.categories = KitchenFilter.load();

        // At this point displayedOrders is still empty, so no sound plays; this only schedules the
        // first reminder.
        updateNotifications(true, false);

        refreshOrders();

        eventRegistry.register(this,
                NotificationCenter.KITCHEN_ORDERS_REQUESTED,
                NotificationCenter.KITCHEN_FILTER_CHANGED,
                Notifications.ORDER_NOTIFICATIONS_CHANGED,
                Notifications.ALERT_OLD_ORDERS_ENABLED_CHANGED, Notifications.ALERT_OLD_ORDERS_AGE_CHANGED,
                NotificationCenter.KITCHEN_STATE_CHANGED,
                NotificationCenter.KITCHEN_ORDER_REMOVED, NotificationCenter.OLD_ORDERS_CHECK_REQUESTED
        );

        return super.onStartCommand(intent, flags, startId);
    }

    private void refreshOrders() {
        // A request made while a load is in flight is dropped, not queued.
        if (isLoading) {
            return;
        }
        isLoading = true;

        // Polling stops during a full load so digest updates cannot interleave with the wholesale
        // replacement of the lists.
        startListening(false, null);

        final long start = SystemClock.elapsedRealtime();
        Ref<DateTime> serverTimeRef = new Ref<>(null);

        trackSubscription(dataService.getInvoiceModule().getActiveKitchenOrders()
                .doOnSuccess(response -> {
                    // server time at the moment the request was sent, with a one second margin
                    if (response.serverInfo != null && response.serverInfo.utcTime != null) {
                        // For example, a round trip of 800 ms gives elapsed = 1800, so the server
                        // time is moved back 1.8 s and the first digest also covers changes made
                        // while the request was running.
                        final int elapsed = (int) (SystemClock.elapsedRealtime() - start + 1000);
                        serverTimeRef.value = response.serverInfo.utcTime.minusMillis(elapsed);
                    }
                })
                .zipWith(dataService.getInvoiceModule().getKitchenMenuCategories(), Pair::new)
                .observeOn(scheduler)
                .doOnSuccess(pair -> {
                    List<KitchenMenuCategory> categories = pair.second;

                    // On the first load with no saved filter, the categories are sorted and a new
                    // filter is built from them; an existing filter just receives the new
                    // categories.
                    if (state.categories == null) {
                        Collections.sort(categories, KitchenMenuCategory.COMPARATOR);
                        state.categories = new KitchenFilter();
                        state.categories.setCategories(categories);
                    } else {
                        state.categories.setCategories(categories);
                    }

                    List<KitchenOrder> loadedOrders = pair.first.value;
                    KitchenFilter filter = state.categories;
                    List<KitchenOrder> emptyOrders = new ArrayList<>(0);
                    for (int i = 0; i < loadedOrders.size(); i++) {
                        KitchenOrder order = loadedOrders.get(i);
                        order.filterItems(filter);

                        // Orders left with no items after filterItems are collected and dropped;
                        // the rest get their ready status recomputed.
                        if (Utilities.isEmptyCollection(order.orderItems)) {
                            emptyOrders.add(order);
                        } else {
                            order.recalcReadyStatus();
                        }
                    }
                    // Removal happens after the indexed loop so the loop's indices stay valid.
                    loadedOrders.removeAll(emptyOrders);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> isLoading = false)
                .subscribe(pair -> {
                    // Must run before state.allOrders is replaced, because it reads the hidden
                    // flags of the previous load from it.
                    markHiddenOrders(pair);

                    state.allOrders = pair.first.value;
                    // The sorted copy becomes the working display list, while allOrders keeps the
                    // server's order; both lists hold the same order objects.
                    List<KitchenOrder> displayedOrders = new ArrayList<>(pair.first.value);
                    Collections.sort(displayedOrders, getOrderComparator());
                    state.displayedOrders = displayedOrders;
                    notifyOrdersChanged();

                    DateTime serverTime = serverTimeRef.value;
                    // Without a server time in the response, polling starts from ten minutes
                    // before the local clock.
                    if (serverTime == null) {
                        serverTime = Clock.now().minusMinutes(10);
                    }
                    startListening(true, serverTime);
                }, e -> {
                    AppLogger.logException(e);
                    // The error is broadcast with the throwable so listeners can show it.
                    NotificationCenter.getInstance().postNotification(NotificationCenter.ORDERS_ERROR, e);
                }));
    }

    // Restores the hidden flags of done orders and items from the previous load.
    private void markHiddenOrders(Pair<BaseResponse<List<KitchenOrder>>, List<KitchenMenuCategory>> pair) {
        // Any exception is logged and shown, and the new orders keep whatever hidden flags they
        // arrived with.
        try {
            // On a first load there is nothing to restore.
            if (Utilities.isEmptyCollection(state.allOrders)) {
                return;
            }

            List<KitchenOrder> updates = pair.first.value;

            if (Utilities.isEmptyCollection(updates)) {
                return;
            }

            // These sets are built from the previous load's orders and items.
            Set<String> hiddenOrdersIds = new HashSet<>();
            Set<String> hiddenItemIds = new HashSet<>();

            List<KitchenOrder> allOrders = state.allOrders;
            for (int i = 0; i < allOrders.size(); i++) {
                KitchenOrder order = allOrders.get(i);

                if (order.isHidden) {
                    hiddenOrdersIds.add(order.orderId);
                }

                if (!Utilities.isEmptyCollection(order.orderItems)) {
                    for (int j = 0; j < order.orderItems.size(); j++) {
                        KitchenOrderItem item = order.orderItems.get(j);
                        if (item.isHidden) {
                            hiddenItemIds.add(item.orderItemId);
                        }
                    }
                }
            }

            for (int i = 0; i < updates.size(); i++) {
                KitchenOrder order = updates.get(i);

                // An order stays hidden only if it was hidden before and is still DONE; a hidden
                // order that comes back in another status becomes visible.
                order.isHidden = order.readyStatus == ReadyStatus.DONE && hiddenOrdersIds.contains(order.orderId);

                int itemsNotDone = 0;
                if (!Utilities.isEmptyCollection(order.orderItems)) {
                    for (int j = 0; j < order.orderItems.size(); j++) {
                        KitchenOrderItem item = order.orderItems.get(j);
                        item.isHidden = item.orderItemStatus == ReadyStatus.DONE && hiddenItemIds.contains(item.orderItemId);

                        if (item.orderItemStatus != ReadyStatus.DONE) {
                            itemsNotDone++;
                        }
                    }
                }

                // Any item not DONE also unhides the order. For example, a previously hidden DONE
                // order with one non-DONE item gets itemsNotDone = 1, so isHidden becomes false.
                order.isHidden = itemsNotDone <= 0 && order.isHidden;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            ThreadUtils.runOnUiThread(() -> ErrorHandler.showErrorMessage(e, false));
        }
    }

    /**
     * Always cancels the current poll. With start false it only stops; with start true it restarts
     * polling from startFrom.
     */
    public void startListening(boolean start, DateTime startFrom) {
        if (ordersSubscription != null && !ordersSubscription.isUnsubscribed()) {
            ordersSubscription.unsubscribe();
        }
        ordersSubscription = null;

        if (start) {
            lastDigestTime = startFrom;

            // One shared empty response stands for "nothing fetched", either because no orders
            // changed or because the fetch failed; its empty list is later removed by the filter
            // step.
            final BaseResponse emptyResponse = new BaseResponse<>();
            emptyResponse.value = new ArrayList<KitchenOrder>();

            // Returned when a digest request fails, so one failed request does not end the
            // interval stream.
            final BaseResponse<KitchenActiveOrdersDigest> errorResponse = KitchenActiveOrdersDigest.emptyResponse();

            // fetch the digest of changes since lastDigestTime, then load the changed orders
            ordersSubscription = trackSubscription(Observable
                    .interval(6, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .map(tick -> lastDigestTime)
                    .switchMap(lastDigest -> {
                        return ApiCallback.forSubscriber(() -> {
                                    AppLogger.logDebug(TAG, "listenEvents request with " + lastDigest);
                                    return ((KitchenApi) dataService.getInvoiceModule().getApi()).getActiveOrdersChangeDigest(lastDigest);
                                })
                                .toObservable()
                                .onErrorReturn(e -> {
                                    AppLogger.logException(e);
                                    return errorResponse;
                                }).take(1);
                    })
                    .flatMap(updateNotifications -> {
                        Set<String> updatedOrderIds = ((KitchenActiveOrdersDigest) updateNotifications.value).getChangedOrderIds();
                        Set<String> deletedOrderIds = ((KitchenActiveOrdersDigest) updateNotifications.value).getDeletedOrderIds();

                        Observable<BaseResponse> o;
                        // With no changed ids the order fetch is skipped entirely.
                        if (updatedOrderIds.isEmpty()) {
                            o = Observable.just(emptyResponse);
                        } else {
                            o = dataService.getInvoiceModule()
                                    .getKitchenOrders(updatedOrderIds)
                                    .map(result -> {
                                        BaseResponse response = emptyResponse;
                                        if (result != null) {
                                            response = new BaseResponse<>();
                                            response.value = result;

                                            for (int i = 0; i < result.size(); i++) {
                                                KitchenOrder order = result.get(i);
                                                // Orders that appear in both the changed and deleted
                                                // sets are marked void or closed by their status, so
                                                // applyOrderUpdates can grey them out or remove
                                                // them.
                                                if (deletedOrderIds.contains(order.orderId)) {
                                                    if (order.status == OrderStatus.VOID) {
                                                        order.isVoid = true;
                                                    } else {
                                                        order.isClosed = true;
                                                    }
                                                }
                                            }
                                        }

                                        return response;
                                    })
                                    .toObservable()
                                    .onErrorReturn(e -> {
                                        AppLogger.logException(e);
                                        return emptyResponse;
                                    }).take(1);
                        }

                        // Pairs the fetched orders with the digest's date, so the date is applied
                        // only together with its orders.
                        return o.map((Func1<BaseResponse, DigestUpdate>) updates -> new DigestUpdate((List<KitchenOrder>) updates.value,
                                ((KitchenActiveOrdersDigest) updateNotifications.value).digestDate));
                    })
                    .filter(updates -> !Utilities.isEmptyCollection(updates.orders))
                    .subscribe(updateResult -> {
                                lastDigestTime = updateResult.digestDate;
                                AppLogger.logDebug(TAG, "listenEvents receive updates " + updateResult.orders.size() + " next digestTs " + lastDigestTime);
                                applyOrderUpdates(updateResult.orders);
                            },
                            (Action1<Throwable>) AppLogger::logException));
        }
    }

    private void applyOrderUpdates(List<KitchenOrder> updates) {
        int changes = 0;
        boolean needToUpdateSubscription = false;
        // Goes from last to first and inserts new orders at index 0. The final sort sets the
        // displayed order.
        for (int i = updates.size() - 1; i >= 0; i--) {
            KitchenOrder order = updates.get(i);

            order.filterItems(state.categories);
            order.recalcReadyStatus();
            // Void orders are never highlighted. handleOldOrder compares the update with the
            // displayed copy, and if shouldHighlight is false afterwards the update is ignored.
            order.shouldHighlight = !order.isVoid;

            boolean found = false;
            List<KitchenOrder> existingOrders = state.displayedOrders;
            for (int j = 0; j < existingOrders.size(); j++) {
                KitchenOrder existingOrder = existingOrders.get(j);
                if (existingOrder.orderId.equals(order.orderId)) {
                    if (order.isVoid) {
                        AppLogger.logDebug(TAG, "marked as void order in displayed collection " + order.number + " " + order.orderId);
                        changes++;
                        existingOrder.markAsVoid();
                    } else if (order.isClosed) {
                        AppLogger.logDebug(TAG, "removed order in displayed collection " + order.number + " " + order.orderId);
                        changes++;
                        // The loop breaks right after remove(j), so the index shift does not
                        // matter.
                        state.displayedOrders.remove(j);
                    } else {
                        order.handleOldOrder(existingOrder);
                        if (order.shouldHighlight) {
                            AppLogger.logDebug(TAG, "updated order in displayed collection " + order.number + " " + order.orderId);
                            changes++;
                            needToUpdateSubscription = true;
                            state.displayedOrders.set(j, order);
                        } else {
                            AppLogger.logDebug(TAG, "ignore order update because it is same " + order.number + " " + order.orderId);
                        }
                    }
                    found = true;
                    break;
                } else {
                    // While scanning non-matching displayed orders, a highlighted incoming order
                    // is made visible again.
                    if (order.shouldHighlight) {
                        order.isHidden = false;
                    }
                }
            }

            // A new order is shown only if it is neither void nor closed and still has items after
            // filtering.
            if (!found && !order.isVoid && !order.isClosed && !Utilities.isEmptyCollection(order.orderItems)) {
                AppLogger.logDebug(TAG, "add order to display " + order.number + " " + order.orderId);
                changes++;
                needToUpdateSubscription = true;
                state.displayedOrders.add(0, order);
            }
        }

        // Sorting and broadcasting happen only when something changed. The sound loop restarts
        // only for additions and updates, not for voids or removals.
        if (changes > 0) {
            Collections.sort(state.displayedOrders, getOrderComparator());
            if (needToUpdateSubscription) {
                updateNotifications(true, false);
            }
            notifyOrdersChanged();
        }
    }

    private Comparator<? super KitchenOrder> getOrderComparator() {
        // Kitchen UI type 0 uses the smart comparator; any other type sorts by creation.
        return AppSettings.getKitchenUiType() == 0 ? KitchenOrder.COMPARATOR_SMART : KitchenOrder.COMPARATOR_BY_CREATED;
    }

    private void notifyOrdersChanged() {
        // Sends a copy so observers do not see later changes to the working list.
        NotificationCenter.getInstance().postNotification(NotificationCenter.ORDERS_LOADED, new ArrayList<>(state.displayedOrders), state.categories);
    }

    /**
     * Adds the subscription to the shared set so onDestroy can cancel it, and returns it for the
     * caller to keep.
     */
    private Subscription trackSubscription(Subscription subscription) {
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
    public void onDestroy() {
        // Tear-down stops the reminder loop, event observers and every tracked subscription,
        // including polling, then removes the foreground notification.
        updateNotifications(false, false);

        eventRegistry.unregisterAll();
        eventRegistry = null;

        subscriptions.unsubscribe();
        subscriptions = null;

        stopForeground(true);
        AppLogger.logDebug(TAG, "onDestroy " + this);
    }

    private void updateNotifications(boolean start, boolean force) {
        // When new-order notifications are turned off in settings, a start request acts as a stop.
        if (!AppSettings.isNewOrderNotifications()) {
            start = false;
        }
        notificationsEnabled = start;

        // Cancels any pending reminder first so at most one is ever queued.
        ThreadUtils.getHandler().removeCallbacksAndMessages(lock);

        AppLogger.logDebug(TAG, "startStopNewOrdersNotifications " + (start ? "STARTED" : "STOPPED"));
        if (start) {

            // play a sound while any displayed order is still highlighted
            List<KitchenOrder> orders = state.displayedOrders;
            // force skips the immediate sound and only reschedules; a settings change uses this so
            // the new interval applies without a beep.
            if (!force && !Utilities.isEmptyCollection(orders)) {
                boolean hasNew = false;

                for (KitchenOrder order : orders) {
                    if (order.shouldHighlight) {
                        hasNew = true;
                        break;
                    }
                }

                if (hasNew) {
                    OrderSoundPlayer.getInstance().playOrderSound();
                }
            }

            // Each run schedules the next one through restartNotifications, forming a loop until
            // start is false.
            ThreadUtils.postDelayed(this::restartNotifications, AppSettings.getNewOrderNotificationsInterval().msValue, lock);
        } else {
            ThreadUtils.getHandler().removeCallbacksAndMessages(lock);
        }
    }

    private void restartNotifications() {
        // Settings are read again on every pass, so interval changes take effect at the next
        // reminder.
        updateNotifications(notificationsEnabled, false);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.KITCHEN_ORDERS_REQUESTED) {
            // args[0] true forces a reload. Otherwise the cached list is re-broadcast, unless it
            // is empty.
            if ((Boolean) args[0] || Utilities.isEmptyCollection(state.displayedOrders)) {
                refreshOrders();
            } else {
                notifyOrdersChanged();
            }
        } else if (id == NotificationCenter.KITCHEN_FILTER_CHANGED) {
            // The new filter is saved and applied to orders from the next full load or digest
            // update; the displayed list is not refiltered here.
            state.categories = (KitchenFilter) args[0];
            state.categories.save();
        } else if (id == Notifications.ORDER_NOTIFICATIONS_CHANGED) {
            updateNotifications(true, true);
        } else if (id == Notifications.ALERT_OLD_ORDERS_ENABLED_CHANGED || id == Notifications.ALERT_OLD_ORDERS_AGE_CHANGED) {
            updateOldFlags();
        } else if (id == NotificationCenter.KITCHEN_STATE_CHANGED) {
            // Old flags are recomputed only when the event's flag is false.
            if (!(Boolean) args[0]) {
                updateOldFlags();
            }
        } else if (id == NotificationCenter.OLD_ORDERS_CHECK_REQUESTED) {
            updateOldFlags();
        } else if (id == NotificationCenter.KITCHEN_ORDER_REMOVED) {
            if (state.displayedOrders != null) {
                // Removes the order by equality; no broadcast follows.
                state.displayedOrders.remove((KitchenOrder) args[0]);
            }
        }
    }

    /**
     * Example: an age setting of 15 gives 900 s, which is 900000 ms, so an order created 16
     * minutes ago becomes old. Orders without a created time keep their previous flag, and nothing
     * is broadcast afterwards.
     */
    private void updateOldFlags() {
        if (Utilities.isEmptyCollection(state.displayedOrders)) {
            return;
        }

        boolean enabledAlerts = AppSettings.isAlertOldOrdersEnabled();
        int thresholdSeconds = AppSettings.getAlertOldOrdersAge() * 60;
        int thresholdMs = thresholdSeconds * 1000;
        long now = Clock.currentTimeMillis();

        List<KitchenOrder> orders = state.displayedOrders;
        int size = orders.size();
        for (int i = 0; i < size; i++) {
            KitchenOrder order = orders.get(i);
            if (enabledAlerts) {
                if (order.created != null) {
                    order.isOld = now - order.created.getMillis() > thresholdMs;
                }
            } else {
                order.isOld = false;
            }
        }
    }

    /**
     * allOrders holds the last full load in server order and is used by markHiddenOrders;
     * displayedOrders is the sorted working list that digest updates change in place.
     */
    private class KitchenState {

        private List<KitchenOrder> allOrders = Collections.emptyList();
        private List<KitchenOrder> displayedOrders = Collections.emptyList();
        public KitchenFilter categories;

    }

    /**
     * Carries one digest's fetched orders together with the digest date, which the poll subscriber
     * uses as the next lastDigestTime.
     */
    private class DigestUpdate {

        private final List<KitchenOrder> orders;
        private final DateTime digestDate;

        public DigestUpdate(List<KitchenOrder> orders, DateTime digestDate) {
            this.orders = orders;
            this.digestDate = digestDate;
        }
    }
}
