package app.pos;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single-holder flag; release() does not check who acquired it, so any caller can free it.
 */
public class BusyFlag {
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Attempts to acquire the flag.
     * @return true if acquired, false if already acquired
     */
    public boolean tryAcquire() {
        return busy.compareAndSet(false, true);
    }

    /**
     * Releases the flag.
     */
    public void release() {
        busy.set(false);
    }

    /**
     * Checks if the flag is currently acquired.
     * @return true if acquired, false otherwise
     */
    public boolean isBusy() {
        return busy.get();
    }
}
