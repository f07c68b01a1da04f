/*
 * Common parsing for reader responses held as a slice of a byte array. The constructor reads the
 * status and payload size from the six-byte header. Validity is worked out on the first isValid
 * call and then cached. Subclasses reach the buffer, offset and buffer size through the protected
 * getters to locate their own payload.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import com.zalsavel.payments.android.readers.ByteArrayExtensionsKt;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.reflect.KProperty;

public class ResponseContainerBase implements ResponseContainer {
   static final KProperty[] delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ResponseContainerBase.class), "isValid", "isValid()Z"))};
   private final byte[] buffer;
   /**
    * Bytes available from offset, which may exceed the header, payload and checksum together.
    */
   private final int bufferSize;
   private final Lazy isValidDelegate;
   private final int offset;
   private final int size;
   private final int status;

   public ResponseContainerBase(byte[] buffer, int offset, int bufferSize) {
      this.buffer = buffer;
      this.offset = offset;
      this.bufferSize = bufferSize;
      // The 6 byte header holds the status at bytes 2-3 and the payload size at bytes 4-5
      int value;
      // Shorter buffers give status -1 and size 0 instead of reading past the slice.
      if (this.bufferSize >= 6) {
         byte[] data = this.buffer;
         int start = this.offset;
         value = (data[start + 2] & 255) << 8 | data[start + 3] & 255;
      } else {
         value = -1;
      }

      this.status = value;
      if (this.bufferSize >= 6) {
         byte[] data = this.buffer;
         int start = this.offset;
         value = (data[start + 4] & 255) << 8 | data[start + 5] & 255;
      } else {
         value = 0;
      }

      this.size = value;

      // Valid when the header starts with 0x11 and the XOR checksum after the payload matches
      final class BufferValidator extends Lambda implements kotlin.jvm.functions.Function0 {
         BufferValidator() {
            super(0);
         }

         public final boolean isBufferValid() {
            boolean valid = true;
            // Checks run in order: header present, room for size plus 7 bytes, first byte 17, then
            // the XOR of the first size+6 bytes against the next byte. With size 4 that needs 11
            // bytes and compares the XOR of bytes 0..9 with byte 10. getSize is called virtually,
            // so a subclass override changes the sizes used.
            if (ResponseContainerBase.this.getBufferSize() < 6 || ResponseContainerBase.this.getBufferSize() < ResponseContainerBase.this.getSize() + 7 || ResponseContainerBase.this.getBuffer()[ResponseContainerBase.this.getOffset()] != (byte)17 || ByteArrayExtensionsKt.calculateXorChecksum(ResponseContainerBase.this.getBuffer(), ResponseContainerBase.this.getOffset(), ResponseContainerBase.this.getSize() + 6) != ResponseContainerBase.this.getBuffer()[ResponseContainerBase.this.getOffset() + 6 + ResponseContainerBase.this.getSize()]) {
               valid = false;
            }

            return valid;
         }

         @Override
         public Object invoke() {
            return this.isBufferValid();
         }
      }
      this.isValidDelegate = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)(new BufferValidator()));
   }

   protected final byte[] getBuffer() {
      return this.buffer;
   }

   protected final int getBufferSize() {
      return this.bufferSize;
   }

   protected final int getOffset() {
      return this.offset;
   }

   @Override
   public int getSize() {
      return this.size;
   }

   @Override
   public int getStatus() {
      return this.status;
   }

   public final byte get(int index) {
      // Index 0 is the first payload byte; it is not checked against size.
      return this.buffer[this.offset + 6 + index];
   }

   @Override
   public boolean isValid() {
      return ((Boolean)this.isValidDelegate.getValue()).booleanValue();
   }
}
