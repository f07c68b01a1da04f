/*
 * Generic authentication response holding a value, server info and an error.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

public class AuthResponse <T> {

    // @formatter:off
    public T              value;
    public BaseResponse.ServerInfo serverInfo;
    public AuthError      error;
    // @formatter:on

    /** Check if response is OK */
    public boolean isValid () {
        // Validity depends only on a value being present; error is not checked.
        return value != null;
    }

}
