package frame;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A reply from the payment app: the command (2 bytes) and session key (32 bytes) of the request
 * it answers, a status (2 bytes), the payload length (4 bytes), then the payload.
 */
public final class MessageFrame {

    private static final int STATUS = 2 + 0x20;
    private static final int PAYLOAD = STATUS + 6;

    private MessageFrame() {
    }

    public static FrameType getType(byte[] frame) {
        return frame != null && frame.length >= PAYLOAD && frame.length == PAYLOAD + length(frame)
                ? FrameType.VALID : FrameType.INVALID;
    }

    public static byte[] getStatus(byte[] frame) {
        return Arrays.copyOfRange(frame, STATUS, STATUS + 2);
    }

    public static byte[] getPayload(byte[] frame) {
        return Arrays.copyOfRange(frame, PAYLOAD, PAYLOAD + length(frame));
    }

    private static int length(byte[] frame) {
        return ByteBuffer.wrap(frame, STATUS + 2, 4).getInt();
    }
}
