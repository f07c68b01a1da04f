/*
 * Checks Crc16 against the standard check input "123456789", whose CRC-16/CCITT-FALSE value is
 * 0x29B1, and checks that the byte form puts the low byte 0xB1 first.
 */
package ru.pelveno.reader.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Crc16Test {

    @Test
    public void checksumIsCcittFalseLowByteFirst() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, Crc16.crc16(data));
        assertArrayEquals(new byte[]{(byte) 0xB1, 0x29}, Crc16.crc16Bytes(data));
    }
}
