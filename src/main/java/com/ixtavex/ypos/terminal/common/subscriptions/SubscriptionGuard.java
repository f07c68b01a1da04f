package com.ixtavex.ypos.terminal.common.subscriptions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Holds the subscriptions of a screen or session and ends them together. After unsubscribe, a
 * subscription that is added is ended at once.
 */
public class SubscriptionGuard implements Subscription {

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /** Keeps the subscription until unsubscribe; returns it. */
    public Subscription add(Subscription subscription) {
        if (subscription != null) {
            subscriptions.add(subscription);
        }
        return subscription;
    }

    /** The += of Kotlin callers. */
    public void plusAssign(Subscription subscription) {
        add(subscription);
    }

    /** Ends the subscription and forgets it. */
    public void remove(Subscription subscription) {
        if (subscription != null) {
            subscriptions.remove(subscription);
        }
    }

    @Override
    public void unsubscribe() {
        subscriptions.unsubscribe();
    }

    @Override
    public boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }
}
