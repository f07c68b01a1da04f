/*
 * Response holding one code id returned by the check.
 */
package com.ixtavex.ypos.terminal.core.models;

public class CheckEgaisIdCodeResponse {

    public String codeId;

    public CheckEgaisIdCodeResponse() { }

}
