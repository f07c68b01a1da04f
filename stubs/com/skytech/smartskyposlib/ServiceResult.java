// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
package com.skytech.smartskyposlib;

public class ServiceResult {
    private final int code;
    private final String message;

    public ServiceResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
