/*
 * Validates incoming terminal frames and chooses the control byte for each. nextState first checks
 * the leading sequence byte against lastSequence. Only if that byte is accepted are the length
 * byte and the trailing CRC16 checked. Only a frame that passes every check updates lastSequence
 * and yields a payload. Any failure leaves the frame invalid with NAK.
 */
package ru.pelveno.terminal.transport.handler;

import java.util.Arrays;

import ru.pelveno.reader.codec.Crc16;
import ru.pelveno.terminal.protocol.ControlCode;
import ru.pelveno.terminal.transport.ResponseFrame;
import ru.pelveno.terminal.transport.ResponseParser;

public class ChecksumFrameParser implements ResponseParser {

    /**
     * Sequence byte of the last accepted continuation frame, or 0x7f when no multi-frame message
     * is in progress. volatile so parse calls on different threads see the latest value.
     */
    private volatile byte lastSequence = 0x7f;

    @Override
    public ResponseFrame parse(byte[] frame) {
        final ResponseFrame response = new ResponseFrame();
        byte controlByte = frame[0];
        FrameState state = nextState(controlByte);
        response.setValid(state.isValid());
        response.setControl(state.getControl());
        response.setLast(state.isLast());
        if (state.isValid()) {
            byte length = frame[1];

            // body keeps the control and length bytes and drops the two CRC bytes. A valid 7-byte
            // frame with length 3 therefore has a 5-byte body, 3 + 2.
            byte[] body = new byte[frame.length - 2];
            System.arraycopy(frame, 0, body, 0, frame.length - 2);
            if (isLengthValid(length & 0xff, body)) {
                // Verify the CRC of the received body.
                byte[] crc = new byte[2];
                System.arraycopy(frame, frame.length - 2, crc, 0, 2);
                if (isChecksumValid(body, crc)) {
                    // A negative (continuation) byte is remembered. A non-negative final byte
                    // resets to 0x7f so the next message starts over.
                    if (controlByte >= 0) {
                        lastSequence = 0x7f;
                    } else {
                        lastSequence = controlByte;
                    }
                    byte[] payload = new byte[body.length - 2];
                    System.arraycopy(body, 2, payload, 0, body.length - 2);
                    response.setPayload(payload);
                } else {
                    // A checksum mismatch turns an accepted sequence into NAK. lastSequence is
                    // left unchanged, so a resent frame with the same sequence byte is still
                    // accepted.
                    response.setValid(false);
                    response.setControl(ControlCode.NAK.getCode());
                }
            } else {
                response.setValid(false);
                response.setControl(ControlCode.NAK.getCode());
            }
        }
        return response;
    }

    /**
     * Example starting from 0x7f: 0x7f + 1 wraps to 0x80 (-128), which is accepted as a
     * continuation. Then 0x81 is next. After 0x81, (0x81 & 0x7f) + 1 = 2, so 0x02 ends the message
     * with EOT. A lone 0x00 is a complete one-frame message only while lastSequence is 0x7f.
     * Anything else stays invalid with NAK.
     */
    FrameState nextState(byte controlByte) {
        FrameState state = new FrameState(false, ControlCode.NAK.getCode(), controlByte >= 0);
        if (controlByte == (byte) (lastSequence + 1)) {
            state.setValid(true);
            state.setLast(false);
            // Java's % keeps the sign, so an odd negative byte such as 0x81 gives -1 and gets BEL,
            // while an even one such as 0x80 gets ACK.
            ControlCode code = (controlByte % 2 == 0) ? ControlCode.ACK : ControlCode.BEL;
            state.setControl(code.getCode());
            return state;
        }
        if (controlByte == 0x00 && lastSequence == 0x7f) {
            state.setValid(true);
            state.setLast(true);
            state.setControl(ControlCode.EOT.getCode());
            return state;
        }
        final byte expected = (byte) ((lastSequence & 0x7f) + 1);
        if (expected == controlByte) {
            state.setValid(true);
            state.setLast(true);
            state.setControl(ControlCode.EOT.getCode());
            return state;
        }
        return state;
    }

    boolean isLengthValid(int length, byte[] body) {
        // The length byte counts data bytes only; the extra two are the control and length bytes.
        return body.length == length + 2;
    }

    boolean isChecksumValid(byte[] data, byte[] crc) {
        // The CRC covers the control, length and data bytes and must equal the frame's last two
        // bytes exactly.
        return Arrays.equals(crc, Crc16.crc16Bytes(data));
    }
}
