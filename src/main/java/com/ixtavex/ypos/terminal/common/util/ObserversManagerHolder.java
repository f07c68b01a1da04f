package com.ixtavex.ypos.terminal.common.util;

/**
 * Implemented by owners of an ObserversManager so their registrations can all be undone together.
 */
public interface ObserversManagerHolder {

    /**
     * @return object that can track observers, for safe unregister
     */
    ObserversManager getObserversManager();

}
