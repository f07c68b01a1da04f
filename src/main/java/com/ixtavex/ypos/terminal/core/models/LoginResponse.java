/*
 * Login result from the server: Gson reads employeeId from key "UserId", and the ILoginResponse
 * getters expose tokens and employee id, not expiry times.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class LoginResponse implements ILoginResponse {
  public String token;
  public String refreshToken;
  public DateTime tokenExpireTime;
  public DateTime refreshTokenExpireTime;

  @SerializedName("UserId")
  public String employeeId;

  @Override
  public String getAccessToken() {
    return token;
  }

  @Override
  public String getRefreshToken() {
    return refreshToken;
  }

  @Override
  public String getEmployeeId() {
    return employeeId;
  }
}
