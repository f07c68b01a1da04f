/*
 * A single action with no arguments and no result, run through fire.
 */
package app.pos.session.guard;

public interface Trigger {
    void fire();
}
