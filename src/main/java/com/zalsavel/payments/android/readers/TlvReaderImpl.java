/*
 * Walks a window of a byte array as a series of BER-encoded tag-length-value records and returns
 * one TlvTag for each call to next(), until the window is used up. Each call reads the tag, then
 * the length, checks that the value fits, and then wraps the value in place before moving past it.
 * The tag reader, the length reader and the bounds check all share one mutable position, so the
 * reader is stateful and single-pass.
 */
package com.zalsavel.payments.android.readers;

import java.io.IOException;

import kotlin.Triple;

final class TlvReaderImpl implements TlvReader {
   private final byte[] data;
   private final int length;
   private final int start;
   /**
    * Index of the next unread byte in data. It starts at start and only moves forward.
    */
   private int position;

   public TlvReaderImpl(byte[] data, int start, int length) {
      this.data = data;
      this.start = start;
      this.length = length;
      this.position = this.start;
   }

   @Override
   public TlvTag next() {
      try {
         // The window ends at start + length. Returning null here means there are no more tags, so
         // reaching the end is not an error.
         if (position >= start + length) {
            return null;
         }
         Triple<Long, Integer, Long> tag = readTag();
         int size = readLength();
         // The value must fit both the window and the array itself, because the window may claim
         // more bytes than the array holds.
         if (size > start + length - position || size > data.length - position) {
            throw new IOException("Tag [" + tag + "] value size is bigger than buffer");
         }
         TlvTag result = TlvTag.Companion.create(tag.getFirst(), tag.getSecond(), tag.getThird(), data, position, size);
         // Skips over the value so that the next call begins at the following tag. The returned
         // tag points into the same array.
         position += size;
         return result;
      } catch (Throwable thrown) {
         // next() declares no checked exceptions, so any IOException from parsing propagates
         // unchanged through this rethrow.
         throw sneakyThrow(thrown);
      }
   }

   // Reads a BER tag; returns the tag number, its class bits and the raw tag bytes.
   private final Triple<Long, Integer, Long> readTag() throws IOException {
      ensureAvailable(1);
      long firstByte = data[position] & 0xffL;
      long fullTag = firstByte;
      // The top three bits of the first byte, shifted down to 0..7, become the group.
      int group = (data[position] & 0xe0) >> 5;
      position++;
      // If the low five bits are not all set (31), they are the tag number. Example: bytes 0x9F
      // 0x02 give low bits 31, so the tag continues; 0x02 has its high bit clear, which gives tag
      // 2, group 4 and fullTag 0x9F02.
      if ((firstByte & 0x1fL) != 31) {
         return new Triple<>(firstByte & 0x1fL, group, fullTag);
      }
      long tag = 0L;
      long current;
      do {
         ensureAvailable(1);
         current = data[position++] & 0xffL;
         // fullTag keeps every raw byte, while tag keeps only the seven low bits of each
         // continuation byte.
         fullTag = fullTag << 8 | current;
         tag = tag << 7 | (current & 0x7fL);
         if (tag > 0xFFFFFFFFL) {
            throw new IOException("Tag value is bigger than 4 bytes");
         }
      } while ((current & 0x80L) == 0x80L);
      return new Triple<>(tag, group, fullTag);
   }

   // Reads a BER length in short or long form.
   private final int readLength() throws IOException {
      ensureAvailable(1);
      long first = data[position++] & 0xffL;
      // When the high bit is clear, the byte itself (0..127) is the length.
      if ((first & 0x80L) != 0x80L) {
         return (int) (first & 0x7fL);
      }
      // When the high bit is set, the low seven bits count the big-endian length bytes that
      // follow. Example: 0x82 0x01 0x00 gives 256, and 0x80 alone gives 0.
      long byteCount = first & 0x7fL;
      long value = 0L;
      while (byteCount > 0L) {
         ensureAvailable(1);
         value = data[position++] & 0xffL | value << 8;
         // The limit is checked after each byte, so a long run of length bytes fails early instead
         // of overflowing.
         if (value > 65535) {
            throw new IOException("Length is too big");
         }
         byteCount--;
      }
      return (int) value;
   }

   // Makes sure that the given number of bytes remain to be read.
   private void ensureAvailable(int count) throws IOException {
      // Checks against both the window end and the array end, because either one can be the
      // shorter.
      if (count > start + length - position || count > data.length - position) {
         throw new IOException("Unexpected end of TLV data");
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets the original exception propagate as itself. The RuntimeException
      // return type only lets callers write throw.
      throw (T) thrown;
   }
}
