/*
 * Commands the terminal accepts, each pairing a one-byte command code with the two header bytes
 * that AbstractApduCommand places right after that code.
 */
package ru.pelveno.terminal.protocol;

/**
 * Supported commands by the terminal.
 */
public enum CommandCode {

    GET_INFO(0x50, new byte[] {0x00, 0x00}),
    TRANSACTION(0x6d, new byte[] {0x33, 0x00}),
    /**
     * Its header is null. FrameAssembler compares incoming first bytes with this code to route
     * master-call frames to their own sink.
     */
    MASTERCALL(0xa0, null);

    private final byte code;

    private final byte[] header;

    CommandCode(int code, byte[] header) {
        this.code = (byte) code;
        this.header = header;
    }

    public byte getCode() {
        return code;
    }

    public byte[] getHeader() {
        return header;
    }
}
