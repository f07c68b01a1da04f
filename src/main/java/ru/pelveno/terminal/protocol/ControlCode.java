/*
 * One-byte protocol control characters. fromCode maps a raw byte back to its constant.
 */
package ru.pelveno.terminal.protocol;

/**
 * Control characters from the protocol specification.
 */
public enum ControlCode {

    STX(0x02),

    ETX(0x03),

    EOT(0x04),

    ACK(0x06),

    BEL(0x07),

    NAK(0x15),

    NEW_PROTOCOL_MARK((byte) '#');

    private final byte code;

    ControlCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Linear search over all constants. An unknown byte throws IllegalArgumentException rather
     * than returning null, so callers passing unchecked bytes must handle that.
     */
    public static ControlCode fromCode(byte code) {
        for (final ControlCode c : ControlCode.values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        throw new IllegalArgumentException("Wrong code!");
    }
}
