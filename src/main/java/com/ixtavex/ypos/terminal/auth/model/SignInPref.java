/*
 * Pairs a country code with a sign-in value.
 */
package com.ixtavex.ypos.terminal.auth.model;

public class SignInPref {
    public String countryCode;
    public String value;

    public SignInPref(String countryCode, String value) {
        this.value = value;
        this.countryCode = countryCode;
    }
}
