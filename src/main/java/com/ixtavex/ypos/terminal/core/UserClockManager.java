/*
 * Reads and changes the current user's time-clock state (clocked in or out, on break) through the
 * terminal API. Each public action clears the cached state, re-fetches it through fetchClockState
 * and checks it, then posts a clock operation via clockAction. clockAction clears the cache again,
 * so the next read goes to the server. fetchClockState spaces uncached queries at least one second
 * apart, caches the answer in clockState and in OfflineDataManager, and falls back to the offline
 * copy through NetworkRetry. How an operation is sent depends on the configured API version.
 */
package com.ixtavex.ypos.terminal.core;

import android.os.SystemClock;

import com.ixtavex.ypos.terminal.TerminalVersion;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.ClockOperation;
import com.ixtavex.ypos.terminal.core.models.Role;
import com.ixtavex.ypos.terminal.core.models.UserActivityType;
import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.core.offline.NetworkRetry;
import com.ixtavex.ypos.terminal.core.offline.OfflineDataManager;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.concurrent.TimeUnit;

public class UserClockManager {

    private final PosSession context;
    private final DataRepository scheduler;

    /**
     * elapsedRealtime of the last query that got past the throttle, used to keep uncached queries
     * at least one second apart.
     */
    private long lastClockQuery = 0;

    /**
     * Cached clock state; null means the next fetchClockState must ask the server.
     */
    private volatile UserClockState clockState;

    public UserClockManager(PosSession context) {
        this.context = context;
        this.scheduler = context.getCoreModule();
    }

    public rx.Single<Object> clockIn() {

        clockState = null;

        return fetchClockState()
                .flatMap((UserClockState state) -> clockInFrom(state));
    }

    /**
     * Throwing makes the Single fail with OPERATION_ALREADY_PERFORMED when the user is already
     * clocked in, and no request is sent.
     */
    private rx.Single clockInFrom(UserClockState state) {
        if (state.isClockIn) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.OPERATION_ALREADY_PERFORMED));
        }
        else {
            return clockAction(UserActivityType.CLOCK_IN);
        }

    }

    public rx.Single<UserClockState> fetchClockState() {

        long nowMillis = SystemClock.elapsedRealtime();

        // Queries within one second of the last one are delayed until that second has passed
        if ((nowMillis - lastClockQuery) < 1000 && clockState == null ) {

            // Example: with the last query at 10,000 ms and now at 10,300 ms, the wait is 1000 -
            // 300 + 1 = 701 ms, so the rerun sees a gap of about 1,001 ms and passes; Math.max
            // keeps the wait at least 1 ms.
            long waitTime = Math.max(1, 1000 - (nowMillis - lastClockQuery) + 1);

            return rx.Single.just("")
                    .delay(waitTime, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap(this::fetchClockStateDelayed);
        }

        // The timestamp is updated even when the cached state is returned below.
        lastClockQuery = nowMillis;

        // The field is read once into a local so that a concurrent reset cannot null it between
        // the check and the return.
        UserClockState cachedState = clockState;
        if (cachedState != null) {
            return rx.Single.just(cachedState);
        }

        // Order: the server call, then the offline cache write, then NetworkRetry's no-network
        // fallback to the offline copy, and last the in-memory cache, which is set for both server
        // and offline results.
        return ApiCallback.observe(this.scheduler.getService()::getCurrentUserClockState)
                .map(UserClockManager::cacheClockState)
                .compose(UserClockManager::withOfflineClockState)
                .doOnSuccess((rx.functions.Action1<UserClockState>) this::setCachedState);
    }

    private rx.Single fetchClockStateDelayed(String ignored) {
        return fetchClockState();
    }

    private static UserClockState cacheClockState(BaseResponse<UserClockState> response) {

        OfflineDataManager.getInstance().setUserClockState(response.value);

        return response.value;
    }

    private static rx.Single withOfflineClockState(rx.Single request) {
        return NetworkRetry.retryOnNoNetwork(request, UserClockManager::offlineClockState);
    }

    private static UserClockState offlineClockState() {
        return OfflineDataManager.getInstance().getUserClockState();
    }

    private void setCachedState(UserClockState state) {
        clockState = state;
    }

    private rx.Single<?> clockAction(UserActivityType activity) {

        // Clearing before the request means the next fetchClockState asks the server for the state
        // after this operation.
        clockState = null;

        final TerminalApi api = scheduler.getService();

        // API versions up to 3.0.0 post the activity alone; later ones post a ClockOperation, and
        // for clock-in a Role is first obtained by passing the kitchen module's employee data to
        // AlertDialogHelper.selectEmployeeRole.
        if (this.context.getConfigRef().apiVersion.id <= TerminalVersion.V3_0_0.id) {

            return ApiCallback.observe(() -> clockCall(api, activity));
        }
        else {

            if (activity == UserActivityType.CLOCK_IN) {

                return context.getKitchenModule().getEmployeeObservable()
                        .flatMap(AlertDialogHelper::selectEmployeeRole)
                        .flatMap((Role role) -> clockCallWithRole(api, activity, role));
            }
            else {
                return ApiCallback.observe(() -> createClockCall(api, activity));
            }
        }
    }

    private static retrofit2.Call clockCall(TerminalApi api, UserActivityType activity) {
        return api.clockOperationByActivity(activity);
    }

    private static rx.Single clockCallWithRole(TerminalApi api, UserActivityType activity, Role role) {
        return ApiCallback.observe(() -> createRoleClockCall(api, activity, role));
    }

    private static retrofit2.Call createRoleClockCall(TerminalApi api, UserActivityType activity, Role role) {
        return api.clockOperation(new ClockOperation(activity, role));
    }

    private static retrofit2.Call createClockCall(TerminalApi api, UserActivityType activity) {
        return api.clockOperation(new ClockOperation(activity));
    }

    public rx.Single<Object> clockOut() {

        // Like clockIn, the cache is cleared here so the check uses current server state.
        clockState = null;

        return fetchClockState()
                .flatMap((UserClockState state) -> clockOutFrom(state));

    }

    private rx.Single clockOutFrom(UserClockState state) {

        // Mirrors clockInFrom: when the user is not clocked in, the Single fails with
        // OPERATION_ALREADY_PERFORMED and nothing is sent.
        if (!state.isClockIn) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.OPERATION_ALREADY_PERFORMED));
        }
        else {
            return clockAction(UserActivityType.CLOCK_OUT);
        }
    }

    public rx.Single<UserActivityType> breakToggle() {

        clockState = null;

        return fetchClockState()
                .flatMap((UserClockState state) -> breakAction(state));
    }

    private rx.Single breakAction(UserClockState state) {

        // The break toggles by the fetched state: on break it sends BREAK_END, otherwise
        // BREAK_START, and the Single yields the activity sent so callers know which one happened.
        UserActivityType activity = state.isBreakStart ? UserActivityType.BREAK_END : UserActivityType.BREAK_START;

        return clockAction(activity).map((Object ignored) -> activity);
    }

    public rx.Single<Object> toggleClock() {

        clockState = null;

        return fetchClockState()
                .flatMap((UserClockState state) -> toggleFrom(state));

    }

    private rx.Single toggleFrom(UserClockState state) {

        // Unlike clockIn and clockOut, this never fails with OPERATION_ALREADY_PERFORMED; it sends
        // whichever of CLOCK_IN or CLOCK_OUT the fetched state calls for.
        UserActivityType activity = !state.isClockIn ? UserActivityType.CLOCK_IN : UserActivityType.CLOCK_OUT;

        return clockAction(activity);
    }

    public void resetClockState() {
        // Forces the next fetchClockState to query the server, still subject to the one-second
        // spacing.
        clockState = null;
    }
}
