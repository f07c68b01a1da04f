package com.ixtavex.ypos.terminal.common.subscriptions;

/**
 * SubscriptionGuard under the name the activities and services use.
 */
public class CompositeSubscriptions extends SubscriptionGuard {
}
