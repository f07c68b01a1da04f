// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.exception;

/** The base of every failure the terminal front end reports. */
public class DejavooThrowable extends Exception {

    public DejavooThrowable() {
    }

    public DejavooThrowable(String message) {
        super(message);
    }

    public DejavooThrowable(Throwable cause) {
        super(cause);
    }
}
