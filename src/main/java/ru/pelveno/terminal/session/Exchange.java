/*
 * Single unit of terminal work, started by ExecutionGuard on its own thread.
 */
package ru.pelveno.terminal.session;

public interface Exchange {

    void execute();
}
