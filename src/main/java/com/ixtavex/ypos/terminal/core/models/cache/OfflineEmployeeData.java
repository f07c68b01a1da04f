/*
 * Holds one employee's offline login record: password hash, both tokens with millisecond expiry
 * times, and employee id.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

public class OfflineEmployeeData {
  public String passwordHash;
  public String accessToken;
  public long   accessTokenExpireTs;
  public String refreshToken;
  public long   refreshTokenExpireTs;
  public String employeeId;
}
