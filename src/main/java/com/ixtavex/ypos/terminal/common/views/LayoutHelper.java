package com.ixtavex.ypos.terminal.common.views;

import android.widget.LinearLayout;

/**
 * Linear layout params in px, for the dialogs' custom views.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    public static LinearLayout.LayoutParams create(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }
}
