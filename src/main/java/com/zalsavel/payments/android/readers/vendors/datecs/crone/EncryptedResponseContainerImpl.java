/*
 * Response whose payload is still encrypted; decrypt produces a separate decrypted container and
 * leaves this one untouched.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import com.zalsavel.payments.android.readers.storage.ChannelEncryption;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EncryptedResponseContainerImpl extends ResponseContainerBase implements EncryptedResponseContainer {
   // Applies the default for every argument whose bit is set in the mask
   public EncryptedResponseContainerImpl(byte[] buffer, int offset, int bufferSize, int mask, DefaultConstructorMarker marker) {
      // Mask 6 uses offset 0 and the whole array as the buffer size.
      this(buffer,
              (mask & 2) != 0 ? 0 : offset,
              (mask & 4) != 0 ? buffer.length - ((mask & 2) != 0 ? 0 : offset) : bufferSize);
   }

   public EncryptedResponseContainerImpl(byte[] buffer, int offset, int bufferSize) {
      super(buffer, offset, bufferSize);
   }

   @Override
   public DecryptedResponseContainer decrypt(ChannelEncryption encryption) throws IOException, CloneNotSupportedException {
      // The header must be present, because the payload size used for decryption comes from it.
      if (this.getBufferSize() < 6) {
         throw new IllegalStateException("Buffer is smaller than container header size");
      } else {
         // Decrypting a clone keeps the encrypted bytes intact. The header and trailing bytes are
         // copied unchanged, and only the payload is replaced in place.
         byte[] decrypted = (byte[])this.getBuffer().clone();
         encryption.decrypt(decrypted, this.getOffset() + 6, this.getSize(), decrypted, this.getOffset() + 6);
         return new DecryptedResponseContainerImpl(decrypted, this.getOffset(), this.getBufferSize());
      }
   }
}
