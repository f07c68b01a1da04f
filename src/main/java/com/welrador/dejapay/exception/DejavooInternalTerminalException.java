/*
 * Exception carrying a terminal's error text and error code as separate strings. The second
 * constructor passes a cause to DejavooThrowable; the first calls its no-argument constructor, so
 * it has no cause.
 */
package com.welrador.dejapay.exception;

public class DejavooInternalTerminalException extends DejavooThrowable {
    private final String error;
    private final String errorCode;

    public DejavooInternalTerminalException(String error, String code) {
        this.error = error;
        this.errorCode = code;
    }

    public DejavooInternalTerminalException(String error, String code, Throwable throwable) {
        super(throwable);
        this.error = error;
        this.errorCode = code;
    }

    public String getError() { return error; }
    public String getErrorCode() { return errorCode; }
}
