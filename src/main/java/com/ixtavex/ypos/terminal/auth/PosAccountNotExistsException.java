package com.ixtavex.ypos.terminal.auth;

/**
 * Thrown when account data is read or written while no account is signed in.
 */
public class PosAccountNotExistsException extends Exception {

    public PosAccountNotExistsException() {
        super("No account is signed in");
    }
}
