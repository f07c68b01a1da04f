/*
 * Exposes the employee id and the access and refresh tokens of a login result.
 */
package com.ixtavex.ypos.terminal.core.models;

public interface ILoginResponse {

	public String getEmployeeId();

	public String getAccessToken();

	public String getRefreshToken();
}
