package ru.pelveno.terminal.transport;

/**
 * This interface defines operations for frames dispatching.
 */
public interface ChannelListener {

    void onControl(byte control);

    /**
     * last is false while more parts of the same message are to follow.
     */
    void onData(byte[] data, boolean last);
}
