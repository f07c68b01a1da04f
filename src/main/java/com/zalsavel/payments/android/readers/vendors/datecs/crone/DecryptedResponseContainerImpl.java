/*
 * Decrypted response whose payload, after the outer six-byte header, carries an eight-byte inner
 * header (sequence, session, inner size). The inner command follows, then a 32-byte SHA-256 hash,
 * then one final byte. Validity here means the inner size is non-zero and the stored hash equals
 * the hash of everything before it. It is computed on the first isValid call and cached, and
 * toCommand then wraps the inner command for further parsing.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.reflect.KProperty;

public final class DecryptedResponseContainerImpl extends ResponseContainerBase implements DecryptedResponseContainer {
   /**
    * Reflection metadata for the lazily computed isValid property.
    */
   static final KProperty[] delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DecryptedResponseContainerImpl.class), "isValid", "isValid()Z"))};
   private final Lazy isValidDelegate;
   private final int sequence;
   private final int session;
   private final int size;

   // Applies the default for every argument whose bit is set in the mask
   public DecryptedResponseContainerImpl(byte[] buffer, int offset, int bufferSize, int mask, DefaultConstructorMarker marker) {
      // Bit 4 defaults the size to what remains after the resolved offset, so offset 4 in a
      // 20-byte array gives 16.
      this(buffer,
              (mask & 2) != 0 ? 0 : offset,
              (mask & 4) != 0 ? buffer.length - ((mask & 2) != 0 ? 0 : offset) : bufferSize);
   }

   public DecryptedResponseContainerImpl(final byte[] buffer, final int offset, final int bufferSize) {
      super(buffer, offset, bufferSize);
      // After the 6 byte header: sequence (2 bytes), session (4 bytes), payload size (2 bytes)
      int value;
      // Parsing needs more than 14 bytes, the outer six plus the inner eight. Shorter buffers
      // leave sequence and session at -1 and size at 0, so isValid returns false and toCommand
      // throws.
      if (bufferSize > 14) {
         int start = offset + 6;
         value = (buffer[start] & 255) << 8 | buffer[start + 1] & 255;
      } else {
         value = -1;
      }

      this.sequence = value;
      if (bufferSize > 14) {
         int start = offset + 6;
         // The session is four bytes, big-endian, at bytes 8 to 11 after offset.
         value = (buffer[start + 2] & 255) << 24 | (buffer[start + 3] & 255) << 16 | (buffer[start + 4] & 255) << 8 | buffer[start + 5] & 255;
      } else {
         value = -1;
      }

      this.session = value;
      if (bufferSize > 14) {
         int start = offset + 6;
         value = (buffer[start + 6] & 255) << 8 | buffer[start + 7] & 255;
      } else {
         value = 0;
      }

      this.size = value;

      // Compares the SHA-256 hash stored before the trailing checksum byte with the hash of the bytes before it
      final class ChecksumValidator extends Lambda implements kotlin.jvm.functions.Function0 {
         ChecksumValidator() {
            super(0);
         }

         public final boolean isChecksumValid() {
            // The hash sits in the 32 bytes before the last byte. With bufferSize 60 the digest
            // covers bytes 0..26 and is compared with bytes 27..58.
            if (DecryptedResponseContainerImpl.this.getSize() == 0 || bufferSize < 1 + 32) {
               return false;
            } else {
               MessageDigest digest = DecryptedResponseContainerImpl.this.digest();
               digest.update(buffer, offset, bufferSize - 1 - 32);
               Iterable<IndexedValue<Byte>> indexedHash = ArraysKt.withIndex(digest.digest());
               boolean valid;
               if (indexedHash instanceof Collection && ((Collection<?>)indexedHash).isEmpty()) {
                  valid = true;
               } else {
                  Iterator<IndexedValue<Byte>> iterator = indexedHash.iterator();

                  while(true) {
                     valid = false;
                     if (!iterator.hasNext()) {
                        valid = true;
                        break;
                     }

                     IndexedValue<Byte> entry = iterator.next();
                     int index = entry.getIndex();
                     byte hashByte = ((Number)entry.getValue()).byteValue();
                     // Stops at the first differing byte, leaving valid false; only a match of all
                     // 32 bytes sets it true.
                     if (buffer[offset + bufferSize - 1 - 32 + index] != hashByte) {
                        break;
                     }
                  }
               }

               return valid;
            }
         }

         @Override
         public Object invoke() {
            return this.isChecksumValid();
         }
      }
      // Captures the constructor's buffer, offset and bufferSize; nothing is hashed until isValid
      // is first called.
      this.isValidDelegate = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)(new ChecksumValidator()));
   }

   @Override
   public int getSequence() {
      return this.sequence;
   }

   @Override
   public int getSession() {
      return this.session;
   }

   @Override
   public int getSize() {
      return this.size;
   }

   @Override
   public CroneCommand toCommand() {
      // A zero size means the buffer was too short or the header declared no inner command.
      if (this.getSize() == 0) {
         throw new IllegalStateException("Payload is empty. Always check if contaier is valid before calling this method");
      } else {
         byte[] buffer = this.getBuffer();
         int offset = this.getOffset();
         // The inner command starts 14 bytes in, after both headers; with offset 0 and size 10 it
         // spans bytes 14..23.
         return CroneCommand.Companion.wrap(buffer, offset + 6 + 8, this.getSize());
      }
   }

   private final MessageDigest digest() {
      try {
         // Reuses the digest stored in ContainersKt.sha256, creating and storing one on first use;
         // digest() resets it after each hash.
         MessageDigest cached = (MessageDigest)ContainersKt.sha256.get();
         MessageDigest digest = cached;
         if (cached == null) {
            digest = MessageDigest.getInstance("SHA-256");
            ContainersKt.sha256.set(digest);
         }

         return digest;
      } catch (Throwable thrown) {
         // Lets the checked NoSuchAlgorithmException from getInstance propagate unchanged.
         throw rethrow(thrown);
      }
   }

   @Override
   public boolean isValid() {
      // Overrides the base check, so the 0x11 start byte and the XOR byte are not tested here.
      return ((Boolean)this.isValidDelegate.getValue()).booleanValue();
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
