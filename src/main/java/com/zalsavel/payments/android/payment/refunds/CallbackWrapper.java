/*
 * Wraps a refunds callback so that each success or failure is not delivered directly. Instead, it
 * is posted as a task to an EventsLoop, which then calls the wrapped callback with the same result
 * or reason.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CallbackWrapper<T, E> implements RefundsManager.Callback<T, E> {
    private final EventsLoop eventsLoop;
    private final RefundsManager.Callback<T, E> callback;

    public CallbackWrapper(EventsLoop eventsLoop,
        RefundsManager.Callback<T, E> callback) {
        this.eventsLoop = eventsLoop;
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result) {
        // A Kotlin Lambda of arity 0 that implements Function0, so EventsLoop.post accepts it. It
        // captures result and calls the wrapped onSuccess only when the loop runs it.
        class SuccessTask extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                deliverSuccess();

                // Function0 must return an object, and Unit.INSTANCE stands for no value.
                return Unit.INSTANCE;
            }

            public final void deliverSuccess() {
                callback.onSuccess(result);
            }

            SuccessTask() {
                super(0);
            }
        }

        eventsLoop.post((Function0) new SuccessTask());
    }

    @Override
    public void onFailure(E reason) {
        class FailureTask extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                deliverFailure();

                return Unit.INSTANCE;
            }

            public final void deliverFailure() {
                callback.onFailure(reason);
            }

            FailureTask() {
                super(0);
            }
        }

        eventsLoop.post((Function0) new FailureTask());
    }
}
