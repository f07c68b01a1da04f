/*
 * Converts bytes to uppercase hex, two characters per byte, high nibble first.
 */
package ru.pelveno.reader.codec;

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps negative bytes to 0x80 to 0xFF, so {0x0A, -1} gives "0AFF".
            int v = bytes[i] & 0xFF;
            chars[i * 2]     = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }
}
