/*
 * Maps theme slot ids to logo drawable ids and ARGB colors, fixed once when the class loads. Slot
 * constants are numbered in declaration order from a shared counter. The static block fills the
 * default tables, and on a kitchen build a second set overwrites matching entries through
 * copyInto. Lookups return plain ints, and getColorStateList wraps one color for every view state.
 */
package com.ixtavex.ypos.terminal.core.theme;

import android.content.res.ColorStateList;
import android.util.StateSet;

import androidx.collection.SparseArrayCompat;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

public class ThemeResources
{
    public static final SparseArrayCompat<Integer> logoResIds = new SparseArrayCompat<>();
    public static final SparseArrayCompat<Integer> colorValues = new SparseArrayCompat<>();

    /**
     * Must come before the slot constants, since each takes the next value, so PHONE_PIN_LOCK is 0
     * and TABLET_LOGIN is 7; reordering them changes the ids.
     */
    private static int idCounter = 0;

    public static final int PHONE_PIN_LOCK = idCounter++;
    public static final int TABLET_PIN_LOCK_WIDE = idCounter++;
    public static final int TABLET_PIN_LOCK_NARROW = idCounter++;
    /**
     * Slots 3 to 5 have color entries only, and the logo slots have no color entries.
     */
    public static final int BACKGROUND_COLOR = idCounter++;
    public static final int TEXT_COLOR = idCounter++;
    public static final int HIGHLIGHT_COLOR = idCounter++;
    public static final int INITIAL_SETUP = idCounter++;
    public static final int TABLET_LOGIN = idCounter++;

    static
    {
        logoResIds.put(PHONE_PIN_LOCK, Integer.valueOf(R.drawable.logo_phone_pin_lock));
        logoResIds.put(TABLET_PIN_LOCK_WIDE, Integer.valueOf(R.drawable.logo_tablet_pin_lock));
        // Wide and narrow share one drawable by default; kitchen builds give each its own.
        logoResIds.put(TABLET_PIN_LOCK_NARROW, Integer.valueOf(R.drawable.logo_tablet_pin_lock));
        logoResIds.put(INITIAL_SETUP, Integer.valueOf(R.drawable.logo_tablet_initial_setup));
        logoResIds.put(TABLET_LOGIN, Integer.valueOf(R.drawable.logo_tablet_login));
        colorValues.put(BACKGROUND_COLOR, 0xFF3A3A3A);
        colorValues.put(TEXT_COLOR, 0xFFFFFFFF);
        colorValues.put(HIGHLIGHT_COLOR, 0xFFFFFFFF);

        if (BuildFlags.isKitchen())
        {
            final SparseArrayCompat<Integer> kitchenLogoResIds = new SparseArrayCompat<>();
            final SparseArrayCompat<Integer> kitchenColorValues = new SparseArrayCompat<>();
            kitchenLogoResIds.put(PHONE_PIN_LOCK, Integer.valueOf(R.drawable.logo_kitchen_phone_pin_lock));
            kitchenLogoResIds.put(TABLET_LOGIN, Integer.valueOf(R.drawable.logo_kitchen_tablet_login));
            kitchenLogoResIds.put(TABLET_PIN_LOCK_WIDE, Integer.valueOf(R.drawable.logo_kitchen_tablet_pin_lock_wide));
            kitchenLogoResIds.put(TABLET_PIN_LOCK_NARROW, Integer.valueOf(R.drawable.logo_kitchen_tablet_pin_lock_narrow));
            kitchenLogoResIds.put(INITIAL_SETUP, Integer.valueOf(R.drawable.logo_kitchen_tablet_initial_setup));
            kitchenColorValues.put(BACKGROUND_COLOR, 0xFF3A3A3A);
            kitchenColorValues.put(TEXT_COLOR, 0xFFFFFFFF);
            kitchenColorValues.put(HIGHLIGHT_COLOR, 0xFFFFFFFF);

            // put replaces existing keys, so each kitchen entry overrides its default.
            copyInto(logoResIds, kitchenLogoResIds);
            copyInto(colorValues, kitchenColorValues);
        }
    }

    private static void copyInto(SparseArrayCompat<Integer> dest, SparseArrayCompat<Integer> source)
    {
        final int size = source.size();
        for (int i = 0; i < size; i++)
        {
            dest.put(source.keyAt(i), source.valueAt(i));
        }
    }

    /**
     * get yields null for a slot without an entry, and unboxing then throws NullPointerException,
     * as for getLogo(BACKGROUND_COLOR).
     */
    public static int getLogo(int resId)
    {
        return logoResIds.get(resId);
    }

    public static int getColor(int resId)
    {
        return colorValues.get(resId);
    }

    public static ColorStateList getColorStateList(int resId)
    {
        // The single wildcard state matches every view state, so the color shows whether pressed,
        // disabled or otherwise.
        return new ColorStateList(new int[][]{ StateSet.WILD_CARD }, new int[]{ getColor(resId) });
    }
}
