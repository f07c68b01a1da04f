package com.ixtavex.ypos.terminal.auth;

/**
 * Where the account stands, and so which screen the app starts on.
 */
public enum AuthState {
    /** No account: the login screen. */
    LOGIN,
    /** Logged in, with no terminal registered yet: the terminal setup. */
    INITIAL_SETUP,
    /** Logged in and locked: the PIN screen. */
    PIN_LOCK,
    /** Logged in, set up and unlocked: the main screen. */
    LOGGED
}
