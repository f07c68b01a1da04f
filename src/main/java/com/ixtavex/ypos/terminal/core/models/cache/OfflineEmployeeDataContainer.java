/*
 * Keeps offline login records for several employees in one list, looked up by password hash or by
 * access token. updateEmployeeData fills the record matching a password hash from a login
 * response, creating one if none is found. The getLoginResponse methods wrap a found record in a
 * SimpleLoginResponse. Both lookups create the list on first use and remove a matching record
 * whose access token has expired, so an expired record is never returned and is replaced by a new
 * one on the next update.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.models.LoginResponse;
import com.ixtavex.ypos.terminal.core.models.sup.SimpleLoginResponse;

import java.util.ArrayList;
import java.util.List;

public class OfflineEmployeeDataContainer {
  /**
   * Stays null until the first lookup creates it.
   */
  public List<OfflineEmployeeData> empls;

  public static OfflineEmployeeDataContainer newInstance() {
    return new OfflineEmployeeDataContainer();
  }

  public OfflineEmployeeDataContainer updateEmployeeData(String passwordHash, LoginResponse val) {
    OfflineEmployeeData data = findOrCreateDataByPassword(passwordHash);
    data.passwordHash = passwordHash;
    data.accessToken = val.getAccessToken();
    // Stores the expiry 20 minutes before the server's time, so a token due to expire in 60
    // minutes counts as expired after 40.
    data.accessTokenExpireTs = val.tokenExpireTime.minusMinutes(20).getMillis();

    data.refreshToken = val.getRefreshToken();
    data.refreshTokenExpireTs = val.refreshTokenExpireTime.minusMinutes(20).getMillis();
    data.employeeId = val.employeeId;
    return this;
  }

  /**
   * An expired match has already been removed by the lookup, so a fresh record is appended in its
   * place.
   */
  private OfflineEmployeeData findOrCreateDataByPassword(String passwordHash) {
    OfflineEmployeeData data = findDataByPassword(passwordHash);
    if (data == null) {
      data = new OfflineEmployeeData();
      empls.add(data);
    }
    return data;
  }

  private OfflineEmployeeData findDataByPassword(String passwordHash) {
    if (empls == null) {
      empls = new ArrayList<>(1);
    }
    for (int i = 0; i < empls.size(); i++) {
      final OfflineEmployeeData data = empls.get(i);
      // Only the first match is checked; the loop returns right after removing it, so removing by
      // index skips nothing.
      if (Utilities.equalsSafe(data.passwordHash, passwordHash)) {
        if (Clock.currentTimeMillis() - data.accessTokenExpireTs > 0) {
          empls.remove(i);
          return null;
        }
        return data;
      }
    }
    return null;
  }

  private OfflineEmployeeData findDataAccessToken(String accessToken) {
    if (empls == null) {
      empls = new ArrayList<>(1);
    }
    for (int i = 0; i < empls.size(); i++) {
      final OfflineEmployeeData data = empls.get(i);
      if (Utilities.equalsSafe(data.accessToken, accessToken)) {
        if (Clock.currentTimeMillis() - data.accessTokenExpireTs > 0) {
          empls.remove(i);
          return null;
        }
        return data;
      }
    }
    return null;
  }

  /**
   * Returns null when no unexpired record matches the hash.
   */
  public ILoginResponse getLoginResponseByPassword(String passwordHash) {
    OfflineEmployeeData data = findDataByPassword(passwordHash);
    if (data != null) {
      return new SimpleLoginResponse(data);
    }
    return null;
  }

  public ILoginResponse getLoginResponseByAccessToken(String accessToken) {
    OfflineEmployeeData data = findDataAccessToken(accessToken);
    if (data != null) {
      return new SimpleLoginResponse(data);
    }
    return null;
  }

}
