/*
 * Lets one exchange run at a time. runOnce starts the exchange on a new thread only when the flag
 * was clear. The flag stays set until reset is called, which GuardedCallback does before
 * forwarding each result.
 */
package ru.pelveno.terminal.session;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows only one exchange to run at a time.
 */
public class ExecutionGuard {

    private final AtomicBoolean running = new AtomicBoolean(false);

    public void runOnce(final Exchange exchange) {
        // compareAndSet makes the check and the set one atomic step across threads. A call made
        // while an exchange is running does nothing.
        if (running.compareAndSet(false, true)) {
            final Thread thread = new Thread() {
                public void run() {
                    exchange.execute();
                }
            };
            thread.start();
        }
    }

    /**
     * Until this is called, every later runOnce is ignored.
     */
    public void reset() {
        running.set(false);
    }

    public boolean isRunning() {
        return running.get();
    }
}
