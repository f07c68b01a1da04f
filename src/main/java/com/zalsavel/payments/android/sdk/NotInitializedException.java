/*
 * Unchecked error thrown when SDK accessors are used before init has completed.
 */
package com.zalsavel.payments.android.sdk;

final class NotInitializedException extends RuntimeException {

    public NotInitializedException() {
        super("Acme SDK must be initialized before");
    }
}
