/*
 * Holds the state of one signed-in session: access and refresh tokens, tenant, employee id, store
 * and terminal details, PIN lock state and a terminal token. The access token counts as usable
 * only while it is non-empty and has not been flagged invalid.
 */
package com.ixtavex.ypos.terminal.auth.model;

import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;

public class Credentials {
    public String accessToken;
    public String refreshToken;
    public String tenant;
    public String employeeId;
    public Store storeInfo;
    public Terminal terminalInfo;
    public boolean isPinLocked;
    public String terminalToken;
    /**
     * Setting this makes accessTokenIsValid return false even while a token string is still
     * present.
     */
    public boolean accessTokenIsInvalid;

    public Credentials(String accessToken, String refreshToken, String tenant, String employeeId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tenant = tenant;
        this.employeeId = employeeId;
    }

    public Credentials() {
    }

    /**
     * The invalid flag is checked first, so a flagged token fails without looking at its text.
     */
    public boolean accessTokenIsValid() {
        if (accessTokenIsInvalid) {
            return false;
        }
        return !Utilities.isEmptyText(accessToken);
    }


}
