/*
 * Exposes one CroneCommandReaderV1 for reading commands and one CharacteristicValueWriter for
 * writing characteristic values.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommandReaderV1;

interface ReaderWriterSource {
   CroneCommandReaderV1 getReader();

   CharacteristicValueWriter getWriter();
}
