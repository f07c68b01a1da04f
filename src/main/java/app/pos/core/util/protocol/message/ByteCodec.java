package app.pos.core.util.protocol.message;

import android.util.Log;

import ru.pelveno.reader.codec.HexUtils;

/**
 * Hex and text helpers of the terminal messages.
 */
public class ByteCodec {

    private static final String TAG = "PCL_operation";

    public static String toHex(byte[] bytes) {
        return HexUtils.toHex(bytes);
    }

    public static void logBytes(byte[] bytes) {
        Log.d(TAG, bytes == null ? "null" : toHex(bytes));
    }

    /** Logs a received message. */
    public static void verify(byte[] data) {
        logBytes(data);
    }

    /** The text without surrounding spaces or NULs; null stays null. */
    public static String normalize(String text) {
        return text == null ? null : text.replace("\u0000", "").trim();
    }
}
