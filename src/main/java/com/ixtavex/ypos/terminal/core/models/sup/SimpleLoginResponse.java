/*
 * Carries an access token, a refresh token and an employee id as an ILoginResponse. The values are
 * set directly or taken from cached offline employee data. The getters return them unchanged,
 * nulls included.
 */
package com.ixtavex.ypos.terminal.core.models.sup;

import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.models.cache.OfflineEmployeeData;

public class SimpleLoginResponse implements ILoginResponse {
    private String accessToken;
    private String refreshToken;
    private String employeeId;

    public SimpleLoginResponse(String accessToken, String refreshToken, String employeeId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.employeeId = employeeId;
    }

    /**
     * Copies the three fields from data, which must not be null.
     */
    public SimpleLoginResponse(OfflineEmployeeData data) {
        this(data.accessToken, data.refreshToken, data.employeeId);
    }

    @Override
    public String getAccessToken() {
        return accessToken;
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
