/*
 * Minimal atomic counter operations that SequenceNumberImpl needs to wrap sequence numbers.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

public interface SequenceCounter {
   boolean compareAndSet(int expected, int newValue);

   int incrementAndGet();
}
