package ru.pelveno.terminal.transport;

/**
 * Represents sink to accept frame.
 */
public interface FrameSink {

    /**
     * Receives a whole reassembled message whose first byte is its control byte.
     */
    void accept(byte[] frame);
}
