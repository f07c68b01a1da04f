/*
 * Holds the 1500 ms delay and task tag prefix that the manager writes out literally.
 */
package com.zalsavel.payments.android.payment;

public final class TransactionApprovedMessageManagerKt {
  private static final long INTERVAL_MS = 1500L;

  private static final String TAG_PREFIX = "completed_message_";
}
