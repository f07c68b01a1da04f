/*
 * Generic response envelope that carries a payload of type T alongside context, errors, server
 * info, debug info and a postprocessing type. The value constructor and empty() stamp
 * serverInfo.utcTime with the local clock, while the no-argument constructor leaves serverInfo
 * null.
 */
package com.ixtavex.ypos.terminal.core.responses;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;

import java.util.List;

import org.joda.time.DateTime;

public class BaseResponse<T> {

    private static final String LOG_TAG = "BaseResponse";

    public T value;

    public BaseResponse(T value) {
        this.value = value;
        serverInfo = new ServerInfo();
        serverInfo.utcTime = Clock.utcNow();
    }

    public BaseResponse() {
    }

    public String context;
    public List<PosErrorInner> errors;

    public ServerInfo serverInfo;

    /**
     * Returns the server's UTC time when it is present; otherwise it logs an error and falls back
     * to the local Clock.utcNow().
     */
    public DateTime getServerTime() {
        if (serverInfo != null && serverInfo.utcTime != null) {
            return serverInfo.utcTime;
        }
        else {
            AppLogger.logError(LOG_TAG, "Failed to pick utc time from server info!");
            return Clock.utcNow();
        }
    }

    public static class ServerInfo {
        public DateTime utcTime;
        public String version;
    }

    public class DebugInfo {

    }

    public DebugInfo debugInfo;

    public Integer postprocessingType;

    /**
     * Response typed for FilteredOrderItems with value, errors and context left null; only
     * serverInfo.utcTime is set.
     */
    public static BaseResponse<FilteredOrderItems> empty() {
        BaseResponse<FilteredOrderItems> response = new BaseResponse<>();
        response.serverInfo = new ServerInfo();
        response.serverInfo.utcTime = Clock.utcNow();
        return response;
    }
}
