/*
 * Base rule whose accept and validate both return true for any value, plus static string helpers
 * that the convertors and XmlElement use for null-or-empty checks, joining and null-to-empty.
 */
package com.welrador.dejapay;

import android.text.TextUtils;

class DefaultValidator<T> implements Validator<T>{

    @Override
    public boolean accept(ValidationMessages messages, T obj) {
        return true;
    }

    @Override
    public boolean validate(ValidationMessages messages, T obj) {
        return true;
    }


    static boolean isNullOrEmpty(String input)
    {
        return (input == null || input.isEmpty());
    }

    public static String fromArray(String[] tokens, String delimiter) {
        return TextUtils.join(delimiter, tokens);
    }

    static String nullToEmpty(String input)
    {
        return input == null ? "" : input;
    }
}
