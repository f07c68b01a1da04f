package com.ixtavex.ypos.terminal.common.util;

/**
 * Whether the app is on screen, as the activities report it.
 */
public final class AppVisibility {

    private static volatile boolean visible;

    private AppVisibility() {
    }

    public static void notifyVisible() {
        visible = true;
    }

    public static void notifyHidden() {
        visible = false;
    }

    public static boolean isVisible() {
        return visible;
    }
}
