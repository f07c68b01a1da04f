/*
 * Foreground Android service that polls the API for events and turns order and order-item status
 * changes made by other employees into system notifications. updateListenEvents builds an interval
 * stream on the handler's looper. On each tick it reads the stored continuation token and sends
 * one getEvents request; onEventsReceived then saves the next token and hands decoded events to
 * the UI thread. Notification ids are kept per order in ListenState, so they can be cancelled when
 * the order is canceled, closed or voided, or is reported closed or deleted through
 * NotificationCenter. Polling stops after inactivityTimeout without user activity or outside
 * waiter mode, and a userActivity notification restarts it.
 */
package com.ixtavex.ypos.terminal.core.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.subscriptions.CompositeSubscriptions;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.core.models.events.GetEventsFilter;
import com.ixtavex.ypos.terminal.core.models.events.GetEventsResponse;
import com.ixtavex.ypos.terminal.core.models.events.OrderItemStatusChangedWcfEvent;
import com.ixtavex.ypos.terminal.core.models.events.OrderStatusChangedWcfEvent;
import com.ixtavex.ypos.terminal.core.models.events.WcfEvent;
import com.ixtavex.ypos.terminal.core.models.events.WcfEventDto;
import com.ixtavex.ypos.terminal.core.models.events.WcfEventType;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class TerminalService extends Service implements NotificationCenter.NotificationObserver {

    /**
     * Id for the persistent foreground notification, taken once when the class loads and shared by
     * every instance of the service.
     */
    private static final int NOTIFICATION_ID = DeviceUtils.nextNotificationId();
    private static final String LOG_TAG = "TerminalService";
    private static final String NOTIFICATION_CHANNEL_ID = "default";

    private PosSession session;

    /**
     * Registered for NotificationCenter ids in onStartCommand, then unregistered and nulled in
     * onDestroy.
     */
    private ObserversManager notificationCenter;
    /**
     * Current polling stream; null means polling is stopped, which startListenIfNeeded treats as
     * its cue to restart.
     */
    private Subscription listenSubscription;

    private class ListenState {

        /**
         * Maps an order id to the ids of every notification shown for that order, so all of them
         * can be cancelled together.
         */
        private Map<String, List<Integer>> notificationIds = new HashMap<>();
        /**
         * Continuation token from the last delivered events response; it is sent with the next
         * request and reset to null when polling restarts.
         */
        private String nextToken;
    }

    private ListenState listenState = new ListenState();

    private final Handler handler = ThreadUtils.getHandler();

    /**
     * Built on the handler's looper, so interval ticks, request creation and event delivery run on
     * the same thread that updateListenEvents works on.
     */
    public Scheduler scheduler = AndroidSchedulers.from(handler.getLooper());

    /**
     * Holds the tracked subscriptions for onDestroy; once it is set to null there,
     * trackSubscription unsubscribes anything new at once.
     */
    protected CompositeSubscriptions subscriptions;

    public static long inactivityTimeout = TimeUnit.HOURS.toMillis(1); // 1 hour 1 * 60 * 60 * 1000 = 3600000

    @Override
    public void onCreate() {
        super.onCreate();
        notificationCenter = new ObserversManager();
        subscriptions = new CompositeSubscriptions();

        AppLogger.logDebug(LOG_TAG, "onCreate " + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logDebug(LOG_TAG, "onStartCommand " + this);

        AmountConverter.createNotificationChannel(this);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getText(R.string.yp_app_name))  // the label of the entry
                .setContentText(getText(R.string.active))  // the contents of the entry
                .setSmallIcon(R.drawable.ic_statusbar_sync)  // the status bar icon
                .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                .build();

        // Promotes the service to the foreground with the ongoing notification; stopForeground in
        // onDestroy removes it.
        startForeground(NOTIFICATION_ID, notification);

        // The session must be read before updateListenEvents, which checks its credentials and
        // employee id.
        session = PosAccount.getSession();

        updateListenEvents(true);

        // Subscribes to the four ids that didReceivedNotification handles.
        notificationCenter.register(this, NotificationCenter.orderClosed,
                NotificationCenter.orderDeleted,
                NotificationCenter.listenEventsSettingChanged,
                NotificationCenter.userActivity);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Restarts or stops event polling. On the handler thread, any running stream is unsubscribed
     * before a new one is built, so at most one polling stream is live. enabled is forced to false
     * when credentials, store info or store id are missing, when the access token is flagged
     * invalid, or when reading them throws; listenSubscription then stays null.
     */
    public void updateListenEvents(boolean enabled) {
        // Calls from another thread are re-posted to the handler and return at once, so the
        // subscription swap always happens on the looper thread.
        if (handler.getLooper() != Looper.myLooper()) {
            final boolean requested = enabled;
            handler.post(() -> updateListenEventsOnHandler(requested));
            return;
        }

        if (listenSubscription != null && !listenSubscription.isUnsubscribed()) {
            listenSubscription.unsubscribe();
        }

        listenSubscription = null;

        try {
            if (enabled && (session.getCredentials() == null || session.getCredentials().storeInfo == null ||
                    session.getCredentials().storeInfo.id == null ||
                    session.getCredentials().accessTokenIsInvalid)) {
                enabled = false;
            }
        } catch (Throwable t) {
            // Any failure while reading the credentials disables listening
            AppLogger.logException(t);
            enabled = false;
        }

        if (!enabled) {
            AppLogger.logWarn(LOG_TAG, "listenEvents stops");
            return;
        }
        // A fresh stream starts without a token, so its first request carries a null token.
        listenState.nextToken = null;

        // One filter instance is reused for every request of this stream; createListenRequest
        // overwrites its token on each tick.
        final GetEventsFilter filter = new GetEventsFilter();
        final String employeeId = session.getCredentials().employeeId;
        // When there is no employee id, employeeIds is left unset and the filter does not narrow
        // by employee.
        if (employeeId != null) {
            filter.employeeIds = new ArrayList<>();
            filter.employeeIds.add(employeeId);
        }

        // The first tick comes after 16 ms, then every 6000 ms. map reads the stored token at tick
        // time, and switchMap drops a request still pending when the next tick arrives, so
        // requests never overlap. For example, a request still running at the 6016 ms tick is
        // dropped, and a new one starts with the same token, because only a delivered response
        // advances it.
        Observable<BaseResponse<GetEventsResponse>> requestsObservable = Observable.interval(16, 6000, TimeUnit.MILLISECONDS, scheduler)
                .map(this::getNextToken)
                .switchMap(nextToken -> createListenRequest(filter, nextToken));

        // observeOn keeps onEventsReceived on the handler thread. Failed requests do not end the
        // stream, because createListenRequest turns them into empty responses.
        listenSubscription = trackSubscription(requestsObservable.observeOn(scheduler)
                .subscribe(this::onEventsReceived, AppLogger::logException));
    }

    /**
     * Target of the re-post from another thread; it now runs on the handler looper, so
     * updateListenEvents takes its direct path.
     */
    private void updateListenEventsOnHandler(boolean enabled) {
        updateListenEvents(enabled);
    }

    /**
     * Ignores the tick count and returns whatever token the last delivered response stored.
     */
    private String getNextToken(Long attempt) {
        return listenState.nextToken;
    }

    /**
     * Builds the single request for one tick. Polling stops if the last user activity is older
     * than inactivityTimeout: with the default, a gap of 3,600,001 ms stops it and a gap of
     * 3,600,000 ms does not. It also stops when waiter mode is off. In both cases an empty
     * response carrying the unchanged token is returned.
     */
    private Observable<BaseResponse<GetEventsResponse>> createListenRequest(GetEventsFilter filter, String nextToken) {

        final long utcTime = Clock.currentTimeMillis();
        final long lastActivityTime = AppSettings.getLastActivityTime();
        if (utcTime - lastActivityTime > inactivityTimeout) {
            final BaseResponse<GetEventsResponse> emptyResponse = GetEventsResponse.emptyResponse();
            emptyResponse.value.nextToken = nextToken;
            AppLogger.logWarn(LOG_TAG, "listenEvents stop due long inactivity");
            // This runs on the scheduler's looper, so updateListenEvents takes its direct path: it
            // unsubscribes the stream this request belongs to and leaves listenSubscription null.
            updateListenEvents(false);
            return Observable.just(emptyResponse);
        }

        if (!isListenEventsEnabled()) {
            final BaseResponse<GetEventsResponse> emptyResponse = GetEventsResponse.emptyResponse();
            emptyResponse.value.nextToken = nextToken;
            AppLogger.logWarn(LOG_TAG, "listenEvents stop due disabled isListenEventsEnabled false");
            updateListenEvents(false);
            return Observable.just(emptyResponse);
        }

        AppLogger.logDebug(LOG_TAG, "listenEvents request with " + nextToken);

        filter.token = nextToken;

        // A failure is logged and replaced by an empty response holding the same token, so the
        // next tick retries from the same point. take(1) completes the inner observable after one
        // response.
        return ApiCallback.observe(() -> requestEvents(filter))
                .toObservable()
                .onErrorReturn(e -> emptyResponseOnError(nextToken, e))
                .take(1);
    }

    /**
     * Supplies the Retrofit events call, taken from the session's core module, that
     * ApiCallback.observe wraps.
     */
    private Call<BaseResponse<GetEventsResponse>> requestEvents(GetEventsFilter filter) {
        return session.getCoreModule().getApi().getEvents(filter);
    }

    /**
     * Keeps the caller's token in the placeholder, so onEventsReceived neither advances nor resets
     * the cursor after a failure.
     */
    private static BaseResponse<GetEventsResponse> emptyResponseOnError(String nextToken, Throwable t) {
        AppLogger.logException(t);
        final BaseResponse<GetEventsResponse> emptyResponse = GetEventsResponse.emptyResponse();
        emptyResponse.value.nextToken = nextToken;
        return emptyResponse;
    }

    /**
     * Advances the cursor to the response's token before applying events; empty placeholders carry
     * the previous token, so the cursor stays put.
     */
    private void onEventsReceived(BaseResponse<GetEventsResponse> response) {
        listenState.nextToken = response.value.nextToken;
        AppLogger.logDebug(LOG_TAG, "listenEvents receive updates " + response.value.events.size() + " next token is " + listenState.nextToken);

        applyEvents(response.value.events);
    }

    /**
     * Listening is tied to waiter mode and is checked on every tick and before each user-activity
     * restart.
     */
    private boolean isListenEventsEnabled() {
        return AppSettings.isWaiterMode();
    }

    /**
     * Converts the DTOs into typed events on the calling thread, logging and skipping any that
     * WcfEventType cannot map. It then applies the converted list on the UI thread in the original
     * order. Null or empty input returns without posting anything.
     */
    private void applyEvents(List<WcfEventDto> events) {
        if (Utilities.isEmptyCollection(events)) {
            return;
        }

        List<WcfEvent> posEvents = new ArrayList<>(events.size());
        for (WcfEventDto dto : events) {
            WcfEvent event = WcfEventType.getEvent(dto);
            if (event == null) {
                AppLogger.logError(LOG_TAG, "Cannot apply event " + dto);
                continue;
            }

            posEvents.add(event);
        }

        ThreadUtils.runOnUiThread(() -> applyEventList(posEvents));
    }

    private void applyEventList(List<WcfEvent> posEvents) {
        for (WcfEvent e : posEvents) {
            applyEvent(e);
        }
    }

    /**
     * Events whose creator matches the session employee are skipped, so only other employees'
     * changes notify. A finished item shows its name, a prepared order shows the done text, and a
     * canceled, closed or void order removes its earlier notifications. Other statuses are
     * ignored, and other event types are logged as failures.
     */
    private void applyEvent(WcfEvent event) {
        if (event instanceof OrderItemStatusChangedWcfEvent) {
            if (isCreatedByCurrentEmployee(event)) return;

            OrderItemStatusChangedWcfEvent e = (OrderItemStatusChangedWcfEvent)event;
            if (e.newStatus == ReadyStatus.DONE) {
                showOrderNotification(getString(R.string.order_item_done, e.getName()), e.orderNumber, e.orderId, R.drawable.ic_checkmark_yellow);
            }
        }
        else if (event instanceof OrderStatusChangedWcfEvent) {
            if (isCreatedByCurrentEmployee(event)) return;

            OrderStatusChangedWcfEvent e = (OrderStatusChangedWcfEvent)event;

            if (e.newStatus == OrderStatus.PREPARED) {
                showOrderNotification(getString(R.string.done), e.orderNumber, e.orderId, R.drawable.ic_statusbar_ready);
            }
            else if (e.newStatus == OrderStatus.CANCELED ||
                     e.newStatus == OrderStatus.CLOSED ||
                     e.newStatus == OrderStatus.VOID) {
                cancelOrderNotifications(e.orderId);
            }
        }
        else {
            AppLogger.logException(new PosFailThrowable("Not implemented applying for event " + event));
        }
    }

    /**
     * Cancels every notification recorded for the order and empties its list. The map entry stays,
     * so later notifications for the same order append to it. Unknown order ids do nothing, and
     * the list is cleared even when the notification manager is unavailable.
     */
    private void cancelOrderNotifications(String orderId) {
        List<Integer> notifications = listenState.notificationIds.get(orderId);
        if (notifications != null) {
            NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) {
                for (int i = 0, e = notifications.size(); i != e; ++i) {
                    mNM.cancel(notifications.get(i));
                }
            }

            notifications.clear();
        }
    }

    /**
     * Posts a new auto-cancelling notification, titled with the order number, that opens
     * MainActivity. Each call takes a fresh id, so several notifications for one order can
     * coexist, and each id is recorded for cancelOrderNotifications. The values -1 and 2 are
     * NotificationCompat's DEFAULT_ALL and PRIORITY_MAX.
     */
    private void showOrderNotification(String title, int orderNumber, String orderId, int icon) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle((CharSequence) getString(R.string.order_number_template, Integer.toString(orderNumber)))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                    .setDefaults(-1)
                    .setPriority(2);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        int notificationId = DeviceUtils.nextNotificationId();
        notificationManager.notify(notificationId, mBuilder.build());

        addNotificationId(orderId, notificationId);
    }

    /**
     * Creates the order's id list lazily on its first notification, then appends the new id.
     */
    private void addNotificationId(String orderId, int notificationId) {
        List<Integer> notifications = listenState.notificationIds.get(orderId);
        if (notifications == null) {
            notifications = new ArrayList<>(1);
            listenState.notificationIds.put(orderId, notifications);
        }

        notifications.add(notificationId);
    }

    private boolean isCreatedByCurrentEmployee(WcfEvent event) {
        // Compares the event's creator id with the session employee id through
        // Utilities.equalsSafe.
        return Utilities.equalsSafe(event.createdByEmployeeId, session.getCredentials().employeeId);
    }

    /**
     * Registers a subscription for teardown in onDestroy. Once subscriptions is null the service
     * has been destroyed, so a late subscription is unsubscribed immediately instead. Either way,
     * the same subscription is returned.
     */
    private Subscription trackSubscription(Subscription subscription) {
        if (subscriptions == null) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        }
        else {
            subscriptions.add(subscription);
        }

        return  subscription;
    }

    @Override
    public void onDestroy() {
        // Observers are unregistered and every tracked subscription, including the polling stream,
        // is unsubscribed. Nulling subscriptions makes trackSubscription drop any later one.
        cleanup(false, false);

        notificationCenter.unregisterAll();
        notificationCenter = null;

        subscriptions.unsubscribe();
        subscriptions = null;

        // Removes the foreground notification posted in onStartCommand.
        stopForeground(true);

        AppLogger.logDebug(LOG_TAG, "onDestroy " + this);
    }

    private void cleanup(boolean userInitiated, boolean fromBroadcastReceiver) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.orderClosed ||
                id == NotificationCenter.orderDeleted) {
            String orderId = (String)args[0];
            cancelOrderNotifications(orderId);
        }
        else if (id == NotificationCenter.listenEventsSettingChanged) {
            boolean enabled = (Boolean)args[0];
            // A false value is not acted on here; the stream stops itself only when
            // createListenRequest finds isListenEventsEnabled false.
            if (enabled) {
                updateListenEvents(true);
            }
        }
        else if (id == NotificationCenter.userActivity) {
            handleListenRestart((Long)args[0]);
        }
    }

    /**
     * Restarts polling after user activity only in waiter mode. The check of listenSubscription is
     * posted to the handler, so it reads the field on the thread that writes it.
     */
    private void handleListenRestart(final Long attempt) {
        if (isListenEventsEnabled()) {
            handler.post(() -> startListenIfNeeded(attempt));
        }
    }

    /**
     * Does nothing while a stream is live. After an inactivity or disabled stop, or a failed
     * credentials check, the field is null and polling restarts with a fresh token.
     */
    private void startListenIfNeeded(Long attempt) {
        if (listenSubscription == null) {
            AppLogger.logWarn(LOG_TAG, "startListenEventsIfNeeded start listen events after inactivity " + attempt);
            updateListenEvents(true);
        }
    }
}
