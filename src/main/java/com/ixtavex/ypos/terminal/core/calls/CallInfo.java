/*
 * Immutable value pairing a phone number with a millisecond timestamp; EMPTY, with null number and
 * zero time, marks no call.
 */
package com.ixtavex.ypos.terminal.core.calls;

/**
 * A helping container for a particular call.
 */
public class CallInfo {

    public static final CallInfo EMPTY = new CallInfo(null, 0);

    public final long timestamp;
    public final String phoneNumber;

    public CallInfo(String phoneNumber, long timestamp) {
        this.phoneNumber = phoneNumber;
        this.timestamp = timestamp;
    }

}
