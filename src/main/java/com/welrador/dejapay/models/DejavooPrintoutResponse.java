/*
 * Result of a printout request: a result code, register id, message and a separate response
 * message, all set through setters. DejavooXmlHelper.parseResponse fills them from the RespMSG,
 * Message and RegisterId elements, and a field whose element is missing stays null.
 */
package com.welrador.dejapay.models;

public class DejavooPrintoutResponse {
    private String responseMessage;
    private DejavooPrintoutResponse.ResultCode resultCode;
    private String registerId;
    private String message;

    public DejavooPrintoutResponse() {
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseMessage() { return responseMessage; }

    public enum ResultCode {
        Succeded, Failed
    }


}
