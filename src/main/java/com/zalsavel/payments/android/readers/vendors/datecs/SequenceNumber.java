package com.zalsavel.payments.android.readers.vendors.datecs;

/**
 * Hands out the sequence numbers that tie a Datecs reader's answers to the commands sent.
 */
public interface SequenceNumber {
    short nextValue();
}
