/*
 * Turns Retrofit calls into RxJava Singles and maps each HTTP outcome to either a response body or
 * a PosFail. The static observe family builds a Single that, on subscription, creates the Call on
 * a computation thread and enqueues it with an anonymous ApiCallback bound to the subscriber. The
 * Single also enforces a timeout, cancels the call on unsubscribe and delivers results on the
 * Android main thread. onResponse is the shared decision point: it rejects null bodies, adjusts
 * the server clock, and turns post-processing markers and HTTP errors into PosFail values. Unless
 * ignoreErrors is set, it may also log out or show dialogs; subclasses supply handleSuccess and
 * handleFailure.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import android.os.SystemClock;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.responses.PosErrorResponse;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class ApiCallback<T extends BaseResponse> implements Callback<T> {
    /**
     * Elapsed-realtime stamp taken when the callback is built; onResponse subtracts it to get
     * round-trip latency, so the callback should be built just before enqueueing.
     */
    private final long startTime;
    /**
     * When true, session-level failures (another device, confirmation, shift, cashier, 401) are
     * rewritten to their IGNORED types and passed to handleFailure instead of causing logout or
     * dialogs; defaults to false and must be set before the call completes.
     */
    private boolean ignoreErrors;

    protected ApiCallback() {
        startTime = SystemClock.elapsedRealtime();
    }

    /** A request given as a class: built when the Single is subscribed. */
    public abstract static class ApiCall<T> {
        public abstract Call call();
    }

    /** A request given as a class and built from the session it runs in. */
    public abstract static class TerminalApiCall {
        public abstract Call call(PosSession session);
    }

    @SuppressWarnings("unchecked")
    public static <T> Single<BaseResponse<T>> observe(final ApiCall<T> apiCall) {
        // ApiCall returns a raw Call, so this cast is unchecked and the body type is not verified
        // here.
        return observe(() -> (Call<BaseResponse<T>>) apiCall.call());
    }

    @SuppressWarnings("unchecked")
    public static Single<BaseResponse> observeForTerminal(final TerminalApiCall apiCall) {
        return observeForTerminal(session -> (Call<BaseResponse>) apiCall.call(session));
    }

    /** observe and observeForTerminal under the names the screens use. */
    public static <T extends BaseResponse> Single<T> forSubscriber(final Func0<Call<T>> callFactory) {
        return observe(callFactory);
    }

    public static <T extends BaseResponse> Single<T> forSubscriber(final Func1<PosSession, Call<T>> f) {
        return observeForTerminal(f);
    }

    public static <T extends BaseResponse> Single<T> fromSession(final Func1<PosSession, Call<T>> f) {
        return observeForTerminal(f);
    }

    public static <T extends BaseResponse> Single<T> toSingle(final Func0<Call<T>> callFactory) {
        return observe(callFactory);
    }

    public static <T extends BaseResponse> rx.Observable<T> toObservable(final Func0<Call<T>> callFactory) {
        return observe(callFactory).toObservable();
    }

    /**
     * Uses observeWithFlag with ignoreErrors false, which in turn applies a 40-second timeout.
     */
    public static <T extends BaseResponse> Single<T> observe(final Func0<Call<T>> callFactory) {
        return observeWithFlag(callFactory, false);
    }

    public static <T extends BaseResponse> Single<T> observeWithFlag(final Func0<Call<T>> callFactory, boolean ignoreErrors) {
        return observeWithTimeout(callFactory, ignoreErrors, 40);
    }

    public static <T extends BaseResponse> Single<T> observeWithTimeout(final Func0<Call<T>> callFactory, boolean ignoreErrors, int timeoutSeconds) {
        // Holds the Call created at subscription so the unsubscribe hook can cancel it; it is
        // shared by every subscription to this Single and keeps only the latest call.
        Ref<Call<T>> callRef = new Ref<>(null);

        // The call is built and enqueued on a computation thread; with no result within
        // timeoutSeconds the Single fails with a TimeoutException, unsubscribing cancels the call,
        // and success or error arrives on the main thread.
        return Single.<T>create(subscriber ->
                executeCall(callFactory, callRef, ignoreErrors, subscriber)
        )
                .timeout(timeoutSeconds, TimeUnit.SECONDS)
                .doOnUnsubscribe(() -> cancelCall(callRef))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static <T extends BaseResponse> void executeCall(Func0<Call<T>> callFactory, Ref<Call<T>> callRef, boolean ignoreErrors, SingleSubscriber<? super T> subscriber) {
        // A fresh Call and a fresh callback are made for each subscription, so the callback's
        // latency clock starts just before enqueue.
        Call<T> call = callFactory.call();
        callRef.value = call;

        call.enqueue(forSubscriber(subscriber).setIgnoreErrors(ignoreErrors));
    }

    /**
     * callRef is still null if the Single was never subscribed, and then nothing is cancelled.
     */
    private static <T extends BaseResponse> void cancelCall(Ref<Call<T>> callRef) {
        Call<T> call = callRef.value;
        if (call != null) {
            call.cancel();
        }
    }

    public static <T extends BaseResponse> Single<T> observeForTerminal(final Func1<PosSession, Call<T>> f) {
        // The session is read when observeForTerminal is called, not when the Single is
        // subscribed, so a Single built earlier keeps using that earlier session.
        PosSession session = PosAccount.getSession();
        return observe(() -> invokeForTerminal(f, session));
    }

    private static <T extends BaseResponse> Call<T> invokeForTerminal(
            final Func1<PosSession, Call<T>> f, PosSession session) {
        return f.call(session);
    }

    public static <T extends BaseResponse> Single<T> observeForTerminalWithTimeout(final Func1<PosSession, Call<T>> f, long timeoutSeconds) {
        PosSession session = PosAccount.getSession();
        // timeoutSeconds is narrowed to int, and errors are never ignored on this path.
        return observeWithTimeout(() -> invokeForTerminalWithTimeout(f, session), false, (int) timeoutSeconds);
    }

    private static <T extends BaseResponse> Call<T> invokeForTerminalWithTimeout(
            final Func1<PosSession, Call<T>> f, PosSession session) {
        return f.call(session);
    }

    /**
     * Adapts the subscriber to ApiCallback: success emits the body, failure emits the PosFail's
     * Throwable.
     */
    private static <T extends BaseResponse> ApiCallback<T> forSubscriber(final SingleSubscriber<? super T> subscriber) {
        return new ApiCallback<T>() {
            @Override
            public void handleSuccess(Call<T> call, Response<T> response, T value, ApiCallback<T> callback) {
                subscriber.onSuccess(value);
            }

            @Override
            public void handleFailure(Call<T> call, PosFail fail, ApiCallback<T> callback) {
                subscriber.onError(fail.toThrowable());
            }
        };
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Only successful responses reach the body checks; everything else goes to the error
        // branch.
        if (response.isSuccessful()) {
            T responseBody = response.body();
            // A successful response without a body is reported as a failure, never as a null
            // success.
            if (responseBody == null) {
                handleFailure(call, PosFail.fromString("Null body"), this);
                return;
            }

            long responseTime = SystemClock.elapsedRealtime() - startTime;
            // Example: utcTime of 50,000 ms with 400 ms latency sets server time to 49,800 ms.
            // Replies taking 1000 ms or more, or lacking serverInfo or utcTime, leave the clock
            // unchanged.
            if (responseTime < 1000 && responseBody.serverInfo != null && responseBody.serverInfo.utcTime != null) {
                // Estimate server time by subtracting half of request time. Ignore responses with too
                // high latency.
                long estimatedServerTime = responseBody.serverInfo.utcTime.getMillis() - (responseTime / 2);
                Clock.setServerTime(estimatedServerTime);
            }

            // A post-processing type or a context in an otherwise successful body makes the
            // response a failure, built by PosFail.fromPostProcessingType.
            if (responseBody.postprocessingType != null || responseBody.context != null) {
                PosFail fail = PosFail.fromPostProcessingType(responseBody);

                // Without ignoreErrors these two types log the account out and return, so neither
                // handler runs and a Single waiting on this callback ends only by timeout or
                // unsubscribe.
                if (fail.isType(PosFailType.TERMINAL_USED_ON_ANOTHER_DEVICE) || fail.isType(PosFailType.TERMINAL_CONFIRMATION_REQUIRED)) {
                    if (!ignoreErrors) {
                        PosAccount.logout(fail);
                        return;
                    } else {
                        if (fail.isType(PosFailType.TERMINAL_USED_ON_ANOTHER_DEVICE)) {
                            fail.type = PosFailType.TERMINAL_USED_ON_ANOTHER_DEVICE_IGNORED;
                        } else {
                            fail.type = PosFailType.TERMINAL_CONFIRMATION_REQUIRED_IGNORED;
                        }
                    }
                }

                // These checks run one after another on the same fail; when not ignoring, the
                // shift-expired dialog is shown and control still falls through to handleFailure.
                if (fail.isType(PosFailType.REOPEN_SHIFT_REQUIRED)) {
                    if (ignoreErrors) {
                        fail.type = PosFailType.REOPEN_SHIFT_REQUIRED_IGNORED;
                    } else {
                        Application.getInstance().showShiftExpiredDialog(null);
                    }
                }

                // Same pattern for an unassigned cashier: dialog when not ignoring, IGNORED type
                // otherwise, then handleFailure below.
                if (fail.isType(PosFailType.CASHIER_MUST_BE_ASSIGNED)) {
                    if (ignoreErrors) {
                        fail.type = PosFailType.CASHIER_MUST_BE_ASSIGNED_IGNORED;
                    } else {
                        Application.getInstance().showCashierNotOpenedDialog();
                    }
                }

                handleFailure(call, fail, this);
            } else {
                handleSuccess(call, response, responseBody, this);
            }
        } else {
            try {
                // A 503 is mapped to maintenance before the error body is read.
                if (response.code() == 503) {
                    handleFailure(call, PosFail.fromType(PosFailType.SERVER_ON_MAINTENANCE), this);
                    return;
                }

                String rawResponse = response.errorBody().string();
                // The error body is read once and parsed with camel-case Gson; any exception while
                // reading or parsing is caught below and falls through to the generic failure.
                PosErrorResponse errorResponse = JsonUtils.getCamelCaseGson().fromJson(rawResponse, PosErrorResponse.class);
                // A 401 in the parsed body triggers token invalidation; when not ignoring errors,
                // no handler is called on this path either.
                if (errorResponse.statusCode == 401) {
                    if (ignoreErrors) {
                        handleFailure(call, PosFail.fromType(PosFailType.UNAUTHORIZED_IGNORED), this);
                    } else {
                        PosAccount.onAccessTokenInvalid(PosFail.fromUnauthorized(errorResponse));
                    }

                    return;
                }

                // Validation messages take precedence over any other error content.
                if (!Utilities.isEmptyMap(errorResponse.validationMessages)) {
                    handleFailure(call, PosFail.fromLegacyValidation(errorResponse), this);
                    return;
                }

                if (!errorResponse.isEmpty()) {
                    handleFailure(call, PosFail.fromUnsuccessfulResponse(errorResponse), this);
                    return;
                }
            } catch (Exception ex) {
                // Only logged; control continues to the generic failure built from the raw
                // Response.
                AppLogger.logException(ex);
            }

            // Reached when the error body was empty, unparseable or unreadable.
            handleFailure(call, PosFail.fromUnsuccessfulResponse(response), this);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Transport-level errors become PosFails with the Call attached before reaching
        // handleFailure.
        handleFailure(call, PosFail.fromThrowable(t).attachCall(call), this);
    }

    public abstract void handleSuccess(Call<T> call, Response<T> response, T responseBody, ApiCallback<T> callback);

    public abstract void handleFailure(Call<T> call, PosFail fail, ApiCallback<T> callback);

    /**
     * Returns this so it can be chained onto construction before enqueue.
     */
    public ApiCallback<T> setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
        return this;
    }

    /** observe and observeForTerminal under the name the cash drawer and check-in screens use. */
    public static <T extends BaseResponse> Single<T> call(final Func0<Call<T>> callFactory) {
        return observe(callFactory);
    }

    public static <T extends BaseResponse> Single<T> call(final Func1<PosSession, Call<T>> f) {
        return observeForTerminal(f);
    }
}
