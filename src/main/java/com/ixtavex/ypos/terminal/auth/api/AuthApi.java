/*
 * Declares the auth server's three Retrofit POST calls: password login, PIN login and token
 * refresh. Each sends the tenant as a Tenant header and the request object as the JSON body.
 */
package com.ixtavex.ypos.terminal.auth.api;

import com.ixtavex.ypos.terminal.core.models.AuthResponse;
import com.ixtavex.ypos.terminal.core.models.LoginRequest;
import com.ixtavex.ypos.terminal.core.models.LoginResponse;
import com.ixtavex.ypos.terminal.core.models.RefreshTokenRequest;
import com.ixtavex.ypos.terminal.core.models.RefreshTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface AuthApi {

    @Headers({
            "NO-LOGGING-R: true"
    })
    @POST("/api/authorization/LoginByPassword")
    Call<AuthResponse<LoginResponse>> loginByPassword(@Header("Tenant") String tenant,
            @Body LoginRequest loginRequest);

    /**
     * Uses the same LoginRequest type as password login; AuthService builds it from the PIN alone.
     */
    @Headers({
            "NO-LOGGING-R: true"
    })
    @POST("/api/authorization/LoginByPin")
    Call<AuthResponse<LoginResponse>> loginByPin(@Header("Tenant") String tenant,
                                                 @Body LoginRequest loginRequest);

    /**
     * Unlike the two login calls, this request carries no NO-LOGGING-R header.
     */
    @POST("/api/authorization/RefreshToken")
    Call<AuthResponse<RefreshTokenResponse>> refreshToken(@Header("Tenant") String tenant,
                                                          @Body RefreshTokenRequest refreshTokenRequest);
}
