/*
 * Parses a BLE advertisement record as a run of length-type-data structures, where each length
 * byte counts the type byte plus the data. Service UUID lists of all three widths go into one
 * list, types 0x08 and 0x09 become the two names as UTF-8 text, and manufacturer entries are keyed
 * by their first two bytes. Other types are skipped. A null record yields AdvertData with no
 * names, no services and no manufacturer data.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

public final class AdvertDataFactoryImpl implements AdvertDataFactory {

    @Override
    public AdvertData create(byte[] scanRecord) {
        {
            String localName = null;
            String friendlyName = null;
            List<UUID> services = new ArrayList<>();
            SparseArray manufacturerData = new SparseArray();

            if (scanRecord != null) {
                for (int i = 0; i < scanRecord.length; ) {
                    int length = scanRecord[i] & 0xFF;

                    // A zero length ends the record, and so does a length running past the end of
                    // the array. A truncated record therefore keeps whatever was parsed before it.
                    if (length == 0 || length > scanRecord.length - i - 1) {
                        break;
                    }

                    int type = scanRecord[i + 1] & 0xFF;

                    // Both codes of each pair are parsed alike. Data starts at i + 2 and spans
                    // length - 1 bytes. Repeated name entries overwrite earlier ones, while
                    // service entries add up.
                    switch (type) {
                        case 0x02: // 16-bit UUID
                        case 0x03: // 16-bit UUID
                            services16bit(scanRecord, i + 2, length - 1, services);
                            break;

                        case 0x04: // 32-bit UUID
                        case 0x05: // 32-bit UUID
                            services32bit(scanRecord, i + 2, length - 1, services);
                            break;

                        case 0x06: // 128-bit UUID
                        case 0x07: // 128-bit UUID
                            services128bit(scanRecord, i + 2, length - 1, services);
                            break;

                        case 0x08: // Local name
                            localName = new String(scanRecord, i + 2, length - 1, Charsets.UTF_8);
                            break;
                        case 0x09:
                            friendlyName = new String(scanRecord, i + 2, length - 1, Charsets.UTF_8);
                            break;
                        case 0xFF: // Manufacturer
                            manufacturerData(scanRecord, i + 2, length - 1, manufacturerData);
                            break;

                    }

                    // Skips the length byte plus length bytes, for example from i = 0 with length
                    // 3 to i = 4.
                    i += length + 1;
                }
            }
            return new AdvertData(localName, friendlyName, services, manufacturerData);
        }
    }

    /**
     * Parse 128-bit services
     *
     * @param offset   data offset
     * @param length   data length
     * @param services services array
     */

    private final void services128bit(byte[] scanRecord, int offset, int length, List<UUID> services) {
        // Bytes come least significant first. The byte at offset ends up as the lowest byte of the
        // least significant half, and the byte at offset + 15 as the highest byte of the most
        // significant half. Fewer than 16 remaining bytes are ignored.
        while (length >= 16) {
            long serviceIdLeastSigBits = 0L;
            long serviceIdMostSigBits = 0L;

            for (int i : RangesKt.downTo(7, 0)) {
                serviceIdLeastSigBits <<= 8;
                serviceIdLeastSigBits |= (long)(scanRecord[offset + i] & 0xFF);

                serviceIdMostSigBits <<= 8;
                serviceIdMostSigBits |= (long)(scanRecord[offset + 8 + i] & 0xFF);
            }

            services.add(new UUID(serviceIdMostSigBits, serviceIdLeastSigBits));
            length -= 16;
            offset += 16;
        }

    }

    /**
     * Parse 16-bit services
     *
     * @param offset   data offset
     * @param length   data length
     * @param services services array
     */
    private final void services16bit(byte[] scanRecord, int offset, int length, List<UUID> services) {
        while (length >= 2) {
            // Little-endian pair: bytes 0x34, 0x12 give 0x1234, which is shifted into the high
            // half to form UUID 00001234-0000-1000-8000-00805F9B34FB. A trailing odd byte is
            // ignored.
            long _16BitUuid = (long) (255 & (int) scanRecord[offset]);
            long _16BitUuid1 = (long) (255 & (int) scanRecord[offset + 1]);
            // Expanded with the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB
            long serviceId = ((_16BitUuid1 << 8) + _16BitUuid << (int) 32) | 0x1000L;
            services.add(new UUID(serviceId, 0x800000805F9B34FBL));
            length -= 2;
            offset += 2;
        }

    }

    /**
     * Parse 32-bit services
     *
     * @param offset   data offset
     * @param length   data length
     * @param services services array
     */
    private final void services32bit(byte[] scanRecord, int offset, int length, List<UUID> services) {
        while (length >= 4) {
            // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678 in the top 32 bits, which forms UUID
            // 12345678-0000-1000-8000-00805F9B34FB. A trailing 1 to 3 bytes are ignored.
            long _32BitUuid = (long) (255 & (int) scanRecord[offset]);
            long _32BitUuid1 = (long) (255 & (int) scanRecord[offset + 1]);
            long _32BitUuid2 = (long) (255 & (int) scanRecord[offset + 2]);
            long _32BitUuid3 = (long) (255 & (int) scanRecord[offset + 3]);
            // Expanded with the Bluetooth base UUID xxxxxxxx-0000-1000-8000-00805F9B34FB
            long serviceId = ((_32BitUuid3 << 24) + (_32BitUuid2 << 16) + (_32BitUuid1 << 8) + _32BitUuid << (int) 32) | 0x1000L;
            services.add(new UUID(serviceId, 0x800000805F9B34FBL));
            length -= 4;
            offset += 4;
        }

    }

    /**
     * Parse manufacturer data
     *
     * @param offset data offset
     * @param length data length
     * @param sink   output storage for parsed data
     */
    private final void manufacturerData(byte[] scanRecord, int offset, int length, SparseArray sink) {
        // The entry needs both key bytes. For data 0x34, 0x12, 0x01, 0x02 the key is 0x1234 (4660)
        // and the value is the copied array [0x01, 0x02]. A repeated key replaces the earlier
        // SparseArray entry.
        if (length < 2) {
            return;
        }
        sink.put((255 & (int) scanRecord[offset]) + ((255 & (int) scanRecord[offset + 1]) << 8), ArraysKt.copyOfRange(scanRecord, offset + 2, offset + length));

    }
}
