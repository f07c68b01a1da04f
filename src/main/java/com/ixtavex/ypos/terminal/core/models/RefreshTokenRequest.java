package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The explicit JSON name keeps the key "refreshToken" under any Gson naming policy.
 */
public class RefreshTokenRequest {

    //region Private Fields
    @SerializedName("refreshToken")
    String refreshToken;
    //endregion

    //region Constructors
    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
    //endregion
}
