/*
 * Hands out wrapping sequence numbers from a shared atomic counter and stays consistent when
 * several threads call nextValue at once.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SequenceNumberImpl implements SequenceNumber {
   private final int maxValue;
   private final int minValue;
   private final SequenceCounter sequence;

   public SequenceNumberImpl(int minValue, int maxValue, SequenceCounter sequence) {
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.sequence = sequence;
   }

   // Applies the default for every argument whose bit is set in the mask
   public SequenceNumberImpl(int minValue, int maxValue, SequenceCounter sequence, int mask, DefaultConstructorMarker marker) {
      // With mask 7, as the no-argument constructor passes, the range is 1 to 128 and a new
      // counter starts at 1.
      this((mask & 1) != 0 ? 1 : minValue,
              (mask & 2) != 0 ? 128 : maxValue,
              (mask & 4) != 0 ? new AtomicSequenceCounter((mask & 1) != 0 ? 1 : minValue) : sequence);
   }

   public SequenceNumberImpl() {
      this(0, 0, null, 7, null);
   }

   // Wraps back to minValue once maxValue is reached
   @Override
   public short nextValue() {
      int value = this.sequence.incrementAndGet();

      while(true) {
         int max = this.maxValue;
         // Only the thread whose compareAndSet succeeds resets the counter. With min 1 and max
         // 128, a counter at 127 increments to 128, resets to 1 and returns 1, so results stay
         // between min and max minus one.
         if (value >= max && this.sequence.compareAndSet(value, this.minValue)) {
            return (short)this.minValue;
         }

         if (value < max) {
            return (short)value;
         }

         // Another thread moved the counter after this increment, so retry with a fresh value.
         value = this.sequence.incrementAndGet();
      }
   }
}
