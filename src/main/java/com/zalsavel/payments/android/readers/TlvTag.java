/*
 * Describes one decoded TLV record as a sequence of its value bytes, together with its tag number,
 * group and raw tag bytes. read() gives a nested reader over the value for constructed records.
 * New instances come from Companion.create, which builds a TlvTagImpl.
 */
package com.zalsavel.payments.android.readers;

import java.nio.charset.Charset;

import kotlin.sequences.Sequence;

public interface TlvTag extends Sequence<Byte> {

  Companion Companion = TlvTag.Companion.$$INSTANCE;

  byte get(int index);

  long getFullTag();

  int getGroup();

  int getSize();

  long getTag();

  TlvReader read();

  String valueAsString(Charset charset);

  public static final class Companion {

    static final Companion $$INSTANCE = new Companion();

    private Companion() {
    }

    /**
     * Stores the array range as given, so the tag reads from the caller's array in place.
     */
    public final TlvTag create(long tag, int group, long fullTag, byte[] bytes, int offset, int size) {
      return new TlvTagImpl(tag, group, fullTag, bytes, offset, size);
    }
  }
}
