/*
 * Keeps process-wide static caches of typefaces, keyed by font name plus style, and of
 * StyledTypefaceSpan objects, keyed by font, style and color resource id. Each lookup creates the
 * value on a miss and reuses it afterwards; a failure is logged and yields null without being
 * cached, so the next call tries again.
 */
package com.ixtavex.ypos.terminal.common.text;

import android.content.Context;
import android.graphics.Typeface;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    private static final Map<String, Typeface> typefaces = new HashMap<>();
    private static final Map<String, StyledTypefaceSpan> typefaceSpans = new HashMap<>();

    public static Typeface getTypeface(Context context, String fontName, int style) {
        // Example: "sans-serif" with style 1 gives the key "sans-serif1".
        String key = fontName + style;
        if (!typefaces.containsKey(key)) {
            try {
                Typeface typeface = Typeface.create(fontName, style);
                typefaces.put(key, typeface);
            } catch (Exception e) {
                AppLogger.logError("Typefaces", "Could not get typeface '" + key + "' because " + e.getMessage());
                return null;
            }
        }

        return typefaces.get(key);
    }

    public static StyledTypefaceSpan getTypefaceSpan(Context context, String fontName, int style, int colorId) {
        return resolveTypefaceSpan(context, fontName, style, colorId, false);
    }

    /**
     * With dont true a fresh span is built and returned without touching the cache, even when a
     * cached one exists.
     */
    public static StyledTypefaceSpan resolveTypefaceSpan(Context context, String fontName, int style, int colorId, boolean dont) {
        Typeface typeface = getTypeface(context, fontName, style);
        String key = fontName + style + "_color_" + colorId;
        boolean create = dont || !typefaceSpans.containsKey(key);
        if (create) {
            try {
                // A colorId of 0 becomes Integer.MAX_VALUE, which StyledTypefaceSpan treats as
                // keep the paint's color.
                int color = colorId != 0 ? context.getResources().getColor(colorId) : Integer.MAX_VALUE;
                StyledTypefaceSpan span = new StyledTypefaceSpan(typeface, color);
                if (dont) {
                    return span;
                }
                typefaceSpans.put(key, span);
            } catch (Exception e) {
                AppLogger.logError("Typefaces", "Could not get TypefaceSpan '" + key + "' because " + e.getMessage());
                return null;
            }
        }

        return typefaceSpans.get(key);
    }
}
