/*
 * Mutable result of parsing one incoming frame: whether it passed the checks, the control byte the
 * parser chose, the payload, and whether the frame ends a message.
 */
package ru.pelveno.terminal.transport;

public class ResponseFrame {

    private boolean valid;

    private byte control;

    /**
     * ChecksumFrameParser leaves this null unless the frame passes both the length and checksum
     * checks.
     */
    private byte[] payload;

    private boolean last;

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setControl(byte control) {
        this.control = control;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public byte getControl() {
        return control;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isLast() {
        return last;
    }
}
