/*
 * Converts a byte array to an uppercase hexadecimal string, two characters per byte, high nibble
 * first.
 */
package com.ixtavex.ypos.terminal.mspos.skytech.smartskypos;

public class SkyTechJavaHelper {
    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a byte such as -1 into 255, giving "FF" rather than a
            // negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
