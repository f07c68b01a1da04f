/*
 * Read-only view of one command frame inside a shared byte array. The constructor parses the
 * six-byte header and checks the trailing XOR byte once. The accessors then read the payload,
 * which starts six bytes after offset. The same bytes can be sent as they are, wrapped for
 * encryption, copied, shown as hex or read as TLV.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.core.BuffersKt;
import com.zalsavel.payments.android.core.DataChunk;
import com.zalsavel.payments.android.readers.ByteArrayExtensionsKt;
import com.zalsavel.payments.android.readers.TlvReader;
import com.zalsavel.payments.android.readers.storage.ChannelEncryption;

import java.io.IOException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

final class CroneCommandImpl implements CroneCommand {
   private final byte[] buffer;
   private final int command;
   private final int length;
   private final int offset;
   private final int payloadSize;
   private final short sequence;
   private final int status;
   private final boolean valid;

   // Applies the default for every argument whose bit is set in the mask
   public CroneCommandImpl(byte[] buffer, int offset, int length, int mask, DefaultConstructorMarker marker) {
      // Bit 2 zeroes the offset and bit 4 takes the whole array length, so mask 6 views the entire
      // array.
      this(buffer, (mask & 2) != 0 ? 0 : offset, (mask & 4) != 0 ? buffer.length : length);
   }

   public CroneCommandImpl(byte[] buffer, int offset, int length) {
      this.buffer = buffer;
      this.offset = offset;
      this.length = length;
      // Header: sequence (1 byte), command (2 bytes), status (1 byte), payload size (2 bytes)
      this.sequence = (short)(this.buffer[this.offset] & 255);
      // At least six bytes must exist from offset, or the header reads throw
      // ArrayIndexOutOfBoundsException.
      byte[] data = this.buffer;
      int start = this.offset;
      // The command is big-endian, so bytes 0x01 0x02 give 258; masking with 255 stops sign
      // extension of negative bytes.
      this.command = (data[start + 1] & 255) << 8 | data[start + 2] & 255;
      this.status = data[start + 3] & 255;
      this.payloadSize = (data[start + 4] & 255) << 8 | data[start + 5] & 255;
      // The last byte is the XOR checksum of everything before it
      boolean checksumMatches;
      // For a 10-byte frame, bytes 0..8 are XORed and compared with byte 9; a mismatch only marks
      // the command invalid and does not throw.
      if (ByteArrayExtensionsKt.calculateXorChecksum(data, start, this.length - 1) == this.buffer[this.offset + this.length - 1]) {
         checksumMatches = true;
      } else {
         checksumMatches = false;
      }

      this.valid = checksumMatches;
   }

   @Override
   public int getCommand() {
      return this.command;
   }

   @Override
   public int getSize() {
      return this.payloadSize;
   }

   @Override
   public short getSequence() {
      return this.sequence;
   }

   @Override
   public int getStatus() {
      return this.status;
   }

   @Override
   public boolean isValid() {
      return this.valid;
   }

   @Override
   public Sequence<Byte> asSequence() {
      // Lazily yields the payload bytes, skipping offset plus the header and taking the header's
      // payload size.
      return SequencesKt.take(SequencesKt.drop(ArraysKt.asSequence(this.buffer), this.offset + 6), this.getSize());
   }

   @Override
   public RequestContainer encrypt(ChannelEncryption encryption, int session) throws IOException, DigestException, NoSuchAlgorithmException {
      // Without encryption the whole frame is wrapped as it is; otherwise the session and this
      // frame's sequence are passed along with the frame bytes.
      return encryption == null ? RequestContainer.Companion.wrap(this.buffer, this.offset, this.length) : RequestContainer.Companion.wrap(encryption, session, this.getSequence(), this.buffer, this.offset, this.length);
   }

   @Override
   public byte get(int index) {
      // Index 0 is the first payload byte; only the array bounds limit the index.
      return this.buffer[this.offset + 6 + index];
   }

   @Override
   public byte[] rawData() {
      byte[] data = this.buffer;
      int start = this.offset;
      // Returns a copy of the whole frame, header and checksum included, so changes to it leave
      // the shared buffer alone.
      return ArraysKt.copyOfRange(data, start, this.length + start);
   }

   @Override
   public TlvReader tlvReader() {
      return TlvReader.Companion.create(this.buffer, this.offset + 6, this.getSize());
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("0x");
      builder.append(BuffersKt.toHexString(this.buffer, this.offset, this.length));
      return builder.toString();
   }

   @Override
   public void write(CharacteristicValueWriter writer) throws IOException {
      // Sends the full frame, header and checksum included.
      writer.write(DataChunk.Companion.wrap(this.buffer, this.offset, this.length));
   }
}
