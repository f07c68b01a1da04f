/*
 * Unencrypted response container whose payload is the command itself, validated by the base
 * checks.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlainResponseContainerImpl extends ResponseContainerBase implements PlainResponseContainer {
   // Applies the default for every argument whose bit is set in the mask
   public PlainResponseContainerImpl(byte[] buffer, int offset, int bufferSize, int mask, DefaultConstructorMarker marker) {
      this(buffer,
              (mask & 2) != 0 ? 0 : offset,
              (mask & 4) != 0 ? buffer.length - ((mask & 2) != 0 ? 0 : offset) : bufferSize);
   }

   public PlainResponseContainerImpl(byte[] buffer, int offset, int bufferSize) {
      super(buffer, offset, bufferSize);
   }

   @Override
   public CroneCommand toCommand() {
      byte[] buffer = this.getBuffer();
      int offset = this.getOffset();
      // The command starts right after the six-byte header and spans the header's payload size;
      // with offset 0 and size 5 it covers bytes 6..10.
      return CroneCommand.Companion.wrap(buffer, offset + 6, this.getSize());
   }
}
