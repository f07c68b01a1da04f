/*
 * Error body holding a status code, stack trace, message, description and validation messages,
 * with an emptiness check and a readable dump.
 */
package com.ixtavex.ypos.terminal.core.responses;

import java.util.Map;

public class PosErrorResponse {
    public int statusCode;

    public Object stackTrace;
    public String message;
    public String description;
    public Map<Object, Object> validationMessages;

    /**
     * True when all four optional fields are null; statusCode is ignored, so a body that carries
     * only a code still counts as empty.
     */
    public boolean isEmpty() {
        return stackTrace == null && message == null && description == null && validationMessages == null;
    }

    @Override
    public String toString() {
        return "{" +
                "statusCode=" + statusCode +
                ", stackTrace=" + stackTrace +
                ", message='" + message + '\'' +
                ", description='" + description + '\'' +
                ", validationMessages=" + validationMessages +
                '}';
    }
}
