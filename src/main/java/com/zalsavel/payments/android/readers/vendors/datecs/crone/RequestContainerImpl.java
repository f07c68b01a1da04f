/*
 * Outgoing request frame held as a slice of a byte array and sent in one write to a characteristic
 * writer.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RequestContainerImpl implements RequestContainer {
   private final byte[] buffer;
   private final int offset;
   private final int size;

   // Applies the default for every argument whose bit is set in the mask
   public RequestContainerImpl(byte[] buffer, int offset, int size, int mask, DefaultConstructorMarker marker) {
      // Bit 2 zeroes the offset and bit 4 sets the size to the full array length, regardless of
      // offset.
      this(buffer, (mask & 2) != 0 ? 0 : offset, (mask & 4) != 0 ? buffer.length : size);
   }

   public RequestContainerImpl(byte[] buffer, int offset, int size) {
      this.buffer = buffer;
      this.offset = offset;
      this.size = size;
   }

   @Override
   public void write(CharacteristicValueWriter writer) throws IOException {
      // Sends exactly size bytes starting at offset.
      writer.write(DataChunk.Companion.wrap(this.buffer, this.offset, this.size));
   }
}
