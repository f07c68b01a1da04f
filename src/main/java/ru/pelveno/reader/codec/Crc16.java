package ru.pelveno.reader.codec;

public class Crc16 {

    /**
     * Calculate CRC16 checksum
     *
     * @param array - Input array
     * @return - 16-bit checksum
     */
    public static int crc16(byte[] array) {
        // Byte-wise CRC update for polynomial 0x1021 starting at 0xFFFF; empty input returns
        // 0xFFFF.
        int crc = 0xffff;
        int index = 0;

        while (index < array.length) {
            crc &= 0xffff;
            int value = array[index] & 0xff;
            // Swaps the two bytes, then XORs in the input byte; & binds tighter than ^, so the
            // mask applies before the XOR.
            crc = (crc << 8 | crc >>> 8) & 0xffff ^ value;
            crc &= 0xffff;
            crc ^= (crc & 0xff) >> 4;
            crc &= 0xffff;
            crc ^= (crc << 12) & 0xffff;
            crc &= 0xffff;
            crc ^= ((crc & 0xff) << 5) & 0xffff;
            ++index;
        }

        crc &= 0xffff;
        return crc;
    }


    /**
     * Calculate CRC16 checksum
     *
     * @param array - Input array
     * @return - 2-bytes checksum
     */
    public static byte[] crc16Bytes(byte[] array) {
        byte[] crc = ByteUtils.toBigEndian(crc16(array));
        // Takes the low 16 bits low byte first: 0x29B1 gives {0xB1, 0x29}.
        return new byte[]{crc[3], crc[2]};
    }

}
