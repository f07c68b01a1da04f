/*
 * Models one candidate screen density for the scale picker: the constructor derives the scale
 * factor and the smallest width in dp from the display's pixel size, and describe formats the row
 * label. isPreferred and isCurrent are filled in afterwards by the picker.
 */
package com.ixtavex.ypos.terminal.settings;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ixtavex.ypos.terminal.R;

import java.util.Locale;

public class UiScaleOption {
    public float density;
    public int dpi;
    public int smallestWidthDp;
    public boolean isTablet;
    public boolean isPreferred;
    public boolean isCurrent;


    public UiScaleOption(DisplayMetrics metrics, int densityDpi) {
        this.dpi = densityDpi;
        density = (float) dpi / 160;
        // For 1080x1920 pixels at 240 dpi, density is 1.5 and sw = min(720, 1280) = 720, which
        // counts as a tablet.
        smallestWidthDp = Math.min((int) (metrics.widthPixels / density), (int) (metrics.heightPixels / density));
        isTablet = smallestWidthDp >= 720;
    }


    public String describe(Context context) {
        String baseDescription = String.format(Locale.US, "%s, sw%s, x%.2f", context.getString(isTablet ? R.string.tablet : R.string.phone), smallestWidthDp, density);
        return isPreferred
                ? baseDescription + "\n  (" + context.getString(R.string.standard) + ")"
                : baseDescription;
    }
}
