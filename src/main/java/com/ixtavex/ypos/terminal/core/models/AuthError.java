/*
 * Error part of an authentication response: a numeric code and its detail text.
 */
package com.ixtavex.ypos.terminal.core.models;

public class AuthError {

    // @formatter:off
    public int    code;
    public String details;
    // @formatter:on

}
