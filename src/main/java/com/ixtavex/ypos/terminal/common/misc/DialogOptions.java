/*
 * Holds the text, the button text resource, the click action and the display flags for one dialog
 * option. Every constructor ends in the six-argument one; the shorter ones set cancelable to true
 * and extras to null. The title also serves as the TextProvider text.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.content.DialogInterface;

public class DialogOptions implements TextProvider {
    public CharSequence title;
    public CharSequence message;
    public final rx.functions.Action1<DialogInterface> onClick;
    public boolean cancelable;
    /**
     * Set to 0 by the title-only constructor.
     */
    public int buttonRes;
    /**
     * Set only by the Integer-style constructor; null in every other case.
     */
    public Integer styleRes;
    public final DialogExtras extras;
    /** The bottom panel's button look; the extras given to the option choose it. */
    public final DialogExtras buttonStyle;
    /** A count shown on the option's button, when positive. */
    public Integer badgeCount;

    public DialogOptions(CharSequence title, CharSequence message, int buttonRes, rx.functions.Action1<DialogInterface> onClick) {
        this(title, message, buttonRes, onClick, true);
    }

    /**
     * Chains with extras set to null, then sets styleRes afterwards.
     */
    public DialogOptions(CharSequence title, CharSequence message, int buttonRes, rx.functions.Action1<DialogInterface> onClick, Integer styleRes) {
        this(title, message, buttonRes, onClick, true);
        this.styleRes = styleRes;
    }

    public DialogOptions(CharSequence title, CharSequence message, int buttonRes, rx.functions.Action1<DialogInterface> onClick, DialogExtras extras) {
        this(title, message, buttonRes, onClick, true, extras);
    }

    public DialogOptions(CharSequence title, CharSequence message, int buttonRes, rx.functions.Action1<DialogInterface> onClick, boolean cancelable) {
        this(title, message, buttonRes, onClick, cancelable, null);
    }

    public DialogOptions(CharSequence title, CharSequence message, int buttonRes, rx.functions.Action1<DialogInterface> onClick, boolean cancelable, DialogExtras extras) {
        this.title = title;
        this.message = message;
        this.buttonRes = buttonRes;
        this.onClick = onClick;
        this.cancelable = cancelable;
        this.extras = extras;
        // buttonStyle and extras always refer to the same object.
        this.buttonStyle = extras;
    }

    public CharSequence getMessage() {
        return message;
    }

    public rx.functions.Action1<DialogInterface> getOnClick() {
        return onClick;
    }

    /** The same as getText (the title). */
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getText() {
        return title;
    }

    /**
     * Gives a cancelable option with no message and button resource 0.
     */
    public DialogOptions(String title, rx.functions.Action1<DialogInterface> onClick) {
        this(title, null, 0, onClick);
    }

    public DialogOptions(String title, int buttonTextRes, rx.functions.Action1<DialogInterface> onClick) {
        this(title, null, buttonTextRes, onClick);
    }

    public int getButtonRes() {
        return buttonRes;
    }

    /**
     * Returns this so calls can be chained, for example new
     * DialogOptions(...).setCancelable(false).
     */
    public DialogOptions setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
}
