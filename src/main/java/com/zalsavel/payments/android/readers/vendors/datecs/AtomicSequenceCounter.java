/*
 * Atomic int counter that meets SequenceCounter directly, since AtomicInteger already supplies
 * compareAndSet and incrementAndGet. Each Number conversion goes through a public asX method that
 * reads the current value. The byte and short conversions truncate the int, so a counter at 200
 * gives a byteValue of -56.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import java.util.concurrent.atomic.AtomicInteger;

final class AtomicSequenceCounter extends AtomicInteger implements SequenceCounter {
   public AtomicSequenceCounter(int initialValue) {
      super(initialValue);
   }

   @Override
   public final byte byteValue() {
      return this.asByte();
   }

   public double asDouble() {
      return super.doubleValue();
   }

   public float asFloat() {
      return super.floatValue();
   }

   @Override
   public final double doubleValue() {
      return this.asDouble();
   }

   public long asLong() {
      return super.longValue();
   }

   public int asInt() {
      return super.intValue();
   }

   @Override
   public final float floatValue() {
      return this.asFloat();
   }

   @Override
   public final int intValue() {
      return this.asInt();
   }

   @Override
   public final long longValue() {
      return this.asLong();
   }

   @Override
   public final short shortValue() {
      return this.asShort();
   }

   /**
    * Keeps only the low 8 bits of the current value.
    */
   public byte asByte() {
      return (byte)this.intValue();
   }

   public short asShort() {
      return (short)this.intValue();
   }
}
