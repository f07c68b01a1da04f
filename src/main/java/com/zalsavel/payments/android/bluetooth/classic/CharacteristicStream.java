/*
 * Declares a closeable stream that hands out a reader and a writer for a characteristic value;
 * either getter may fail with IOException.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;

import java.io.Closeable;
import java.io.IOException;

interface CharacteristicStream extends Closeable {

    CharacteristicValueReader getReader() throws IOException;

    CharacteristicValueWriter getWriter() throws IOException;
}
