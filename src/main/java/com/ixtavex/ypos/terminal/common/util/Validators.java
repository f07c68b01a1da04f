/*
 * Form validators that return a localized error message when the value fails and null when it
 * passes.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;

import java.util.regex.Pattern;

public final class Validators {

    public static String validateNotEmpty(String value) {
        return TextUtils.isEmpty(value) ? Application.getInstance().getString(R.string.cannot_be_empty) : null;
    }

    public static String validateEmail(String value) {
        // value must not be null, since it goes straight to the matcher.
        return !Patterns.EMAIL_ADDRESS.matcher(value).matches() ? Application.getInstance().getString(R.string.email_not_valid) : null;
    }

    public static String validatePhone(String value) {
        // The empty check runs first, so null or "" gets the empty message rather than the phone
        // one.
        String error = validateNotEmpty(value);
        if (error != null) return error;

        return !Patterns.PHONE.matcher(value).matches() ? Application.getInstance().getString(R.string.phone_not_valid) : null;
    }

    private static Pattern digitsPattern = Pattern.compile("\\d+");

}
