/*
 * Single error entry with a numeric code, message and details, as listed in BaseResponse.errors.
 */
package com.ixtavex.ypos.terminal.core.responses;

public class PosErrorInner {
    public int code;

    public String details;
    public String message;
}
