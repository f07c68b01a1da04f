/*
 * Contract for turning raw bytes into a ResponseFrame. FrameState holds the interim verdict on a
 * frame's control byte, made before its length and checksum are checked.
 */
package ru.pelveno.terminal.transport;

/**
 * Terminal frame parser.
 */
public interface ResponseParser {

    ResponseFrame parse(byte[] frame);

    /**
     * Mutable so a parser can start from a default and adjust it. ChecksumFrameParser starts from
     * invalid with NAK and changes fields only when a sequence rule matches.
     */
    class FrameState {

        private boolean valid;

        private byte control;

        private boolean last;

        public FrameState(boolean valid, byte control, boolean last) {
            this.valid = valid;
            this.control = control;
            this.last = last;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public void setControl(byte control) {
            this.control = control;
        }

        public void setLast(boolean last) {
            this.last = last;
        }

        public boolean isValid() {
            return valid;
        }

        public byte getControl() {
            return control;
        }

        public boolean isLast() {
            return last;
        }
    }
}
