package com.ixtavex.ypos.terminal.core.models;

/**
 * The body of a login: login and password, or the PIN alone.
 */
public class LoginRequest {
    public String login;
    public String password;
    public String pin;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public LoginRequest(String pin) {
        this.pin = pin;
    }
}
