package com.ixtavex.ypos.terminal.core.models;

/**
 * Both tokens are null if the response leaves them out.
 */
public class RefreshTokenResponse {
    //region Public Fields
    public String token;
    public String refreshToken;
    //endregion
}
