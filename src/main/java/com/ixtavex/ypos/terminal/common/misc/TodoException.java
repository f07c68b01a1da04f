package com.ixtavex.ypos.terminal.common.misc;

/**
 * An unchecked exception whose localized message is always "Unhandled Error".
 */
public class TodoException extends RuntimeException {
    @Override
    public String getLocalizedMessage() {
        return "Unhandled Error";
    }
}
