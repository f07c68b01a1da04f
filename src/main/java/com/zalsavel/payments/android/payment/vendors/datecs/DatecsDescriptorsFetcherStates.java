package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;

import java.util.List;

/**
 * Datecs reader states while the card descriptors are fetched: Batch runs the configuration's
 * DESCRIPTORS_RESPONSE commands one by one and gathers their results.
 */
public interface DatecsDescriptorsFetcherStates extends TransactionReaderStates.FetchingDescriptors {
    public static interface Batch extends DatecsDescriptorsFetcherStates {
        List<ParametrisedCommand> getCommands();

        List<byte[]> getResults();
    }
}
