package app.pos.util;

import ru.pelveno.reader.codec.HexUtils;

/**
 * Hex helper of the terminal tasks: a TLV hex string to the bytes sent, and bytes read from the
 * device to hex text.
 */
public class Settings2 {

    public byte[] toBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public String toText(byte[] bytes) {
        return HexUtils.toHex(bytes);
    }
}
