/*
 * Holds a plain name and value string pair with no behavior.
 */
package com.ixtavex.ypos.terminal.auth.data;

public class AuthPair {
    public String name;
    public String value;
}
