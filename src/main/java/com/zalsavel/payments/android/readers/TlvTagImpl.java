/*
 * Implements TlvTag as a view over a slice of a shared byte array, where offset and size mark the
 * value and every accessor reads straight from that array. read() opens a nested TLV reader over
 * the same slice, valueAsString decodes it with the given charset, and iteration yields its bytes
 * in order.
 */
package com.zalsavel.payments.android.readers;

import java.nio.charset.Charset;
import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

final class TlvTagImpl implements TlvTag {
   private final long tag;
   private final int group;
   private final long fullTag;
   private final byte[] bytes;
   private final int offset;
   private final int size;

   public TlvTagImpl(long tag, int group, long fullTag, byte[] bytes, int offset, int size) {
      this.tag = tag;
      this.group = group;
      this.fullTag = fullTag;
      this.bytes = bytes;
      this.offset = offset;
      this.size = size;
   }

   @Override
   public long getTag() {
      return tag;
   }

   @Override
   public int getGroup() {
      return group;
   }

   @Override
   public long getFullTag() {
      return fullTag;
   }

   @Override
   public int getSize() {
      return size;
   }

   @Override
   public byte get(int index) {
      // The index counts from the start of the value, so get(0) reads bytes[offset].
      return bytes[offset + index];
   }

   @Override
   public TlvReader read() {
      // The nested reader's window is exactly this value, so a constructed tag can be walked one
      // level down without copying.
      return TlvReader.Companion.create(bytes, offset, getSize());
   }

   @Override
   public String valueAsString(Charset charset) {
      // Decodes exactly size bytes starting at offset. Bytes outside the value are never included.
      return new String(bytes, offset, getSize(), charset);
   }

   @Override
   public Iterator<Byte> iterator() {
      // Each call returns a fresh iterator that starts at the first value byte, so the sequence
      // can be iterated more than once.
      return new ValueIterator();
   }

   // Read-only iterator over the value bytes of this tag.
   private final class ValueIterator implements Iterator<Byte>, KMappedMarker {
      /**
       * Position within the value, starting at 0 and compared against size.
       */
      private int index;

      @Override
      public boolean hasNext() {
         return index < TlvTagImpl.this.getSize();
      }

      @Override
      public Byte next() {
         byte value = bytes[offset + index];
         index++;
         return value;
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException("Operation is not supported for read-only collection");
      }
   }
}
