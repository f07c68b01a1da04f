package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderStateManager;

/**
 * A reader-state manager that fetches the card descriptors a payment request carries.
 */
public interface DescriptorsFetcher extends ReaderStateManager {
}
