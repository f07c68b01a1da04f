/*
 * The single hook, ensureReady, that ControllerImpl calls before every callback it forwards.
 */
package app.pos.session.printer;

public interface Gate {
    void ensureReady();
}
