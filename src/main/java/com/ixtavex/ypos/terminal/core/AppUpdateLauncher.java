package com.ixtavex.ypos.terminal.core;

/**
 * Course checks of the menu (MenuItem takes its category's course when its own is not valid).
 * The class keeps the name the first commit imports.
 */
public final class AppUpdateLauncher {
    private AppUpdateLauncher() {
    }

    /** A course is valid when it is set and 1 or more (courses are numbered from 1). */
    public static boolean isValidCourse(Integer course) {
        return course != null && course >= 1;
    }
}
