/*
 * Turns byte payloads into text frames and appends them to an ItemQueue, from which a channel
 * listening on the queue sends them. Each frame holds a sequence byte, a length byte, the data and
 * a two-byte CRC16, all Base64-encoded and wrapped in the start and end control bytes. Payloads
 * over 180 bytes are cut into several frames.
 */
package ru.pelveno.reader.channel;

import android.util.Base64;
import android.util.Log;

import ru.pelveno.reader.codec.ByteUtils;
import ru.pelveno.reader.codec.Crc16;
import ru.pelveno.reader.codec.HexUtils;
import ru.pelveno.terminal.protocol.ControlCode;

public class FrameEncoder {
    private static final byte[] startBytes = new byte[]{ControlCode.STX.getCode(), ControlCode.NEW_PROTOCOL_MARK.getCode()};
    private static final byte[] endBytes = new byte[]{ControlCode.ETX.getCode()};
    private final ItemQueue<String> queue;
    private int maxChunkSize = 180;

    public FrameEncoder(ItemQueue<String> queue) {
        this.queue = queue;
    }

    public void send(byte[] data) {
        // Data will be split into maxChunkSize-byte pieces
        if (data.length > maxChunkSize) {
            queue.addAll(splitFrames(data));
        } else {
            // A single frame gets sequence 0.
            queue.add(encodeFrame((byte) 0, data));
        }
    }

    String[] splitFrames(byte[] data) {
        // Example: 400 bytes with a chunk size of 180 gives (400 + 179) / 180 = 3 frames of 180,
        // 180 and 40 bytes.
        int framesCount = (data.length + maxChunkSize - 1) / maxChunkSize;
        String[] frames = new String[framesCount];
        // The counter starts at -128 (0x80) and counts up for each frame but the last, whose
        // sequence has the top bit cleared; for 3 frames this gives 0x80, 0x81, then (0x82 & 0x7f)
        // + 1 = 0x03.
        byte counter = -128;
        for (int i = 0; i < framesCount; i++) {
            if (i < framesCount - 1) {
                byte[] bytes = new byte[maxChunkSize];
                System.arraycopy(data, i * maxChunkSize, bytes, 0, maxChunkSize);
                frames[i] = encodeFrame(counter++, bytes);
            } else {
                byte[] bytes = new byte[data.length - i * maxChunkSize];
                System.arraycopy(data, i * maxChunkSize, bytes, 0, bytes.length);
                counter = (byte) ((counter & 0x7f) + 1);
                frames[i] = encodeFrame(counter, bytes);
            }
        }
        return frames;
    }

    String encodeFrame(byte sequence, byte[] data) {
        // Fits in one byte because every frame holds at most 180 data bytes; values above 127 are
        // stored as negative bytes.
        byte[] number = new byte[]{(byte) data.length};
        byte[] bytes = ByteUtils.concat(new byte[]{sequence}, number, data);
        Log.i("D200", "Send hex data: " + HexUtils.toHex(bytes));
        // The CRC covers sequence, length and data, and is appended low byte first.
        bytes = ByteUtils.concat(bytes, Crc16.crc16Bytes(bytes));
        Log.d("D200", "Send hex data: " + HexUtils.toHex(bytes));
        String res = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return new String(startBytes) + res + new String(endBytes);
    }
}
