/*
 * Groups a CharacteristicValueWriter and a MiuraContainerReader so the two can be passed around as
 * one channel.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.readers.vendors.miura.command.MiuraContainerReader;

interface MiuraChannel {

    CharacteristicValueWriter getWriter();

    MiuraContainerReader getReader();
}
