package com.ixtavex.ypos.terminal.core.models.events;

import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.Collections;
import java.util.List;

public class GetEventsResponse {
    public List<WcfEventDto> events;
    public String nextToken;

    /**
     * Builds a wrapped response with an immutable empty event list and a null next token, for
     * callers that need a result without fetched events.
     */
    public static BaseResponse<GetEventsResponse> emptyResponse() {
        BaseResponse<GetEventsResponse> wrapper = new BaseResponse<>();
        wrapper.value = new GetEventsResponse();
        wrapper.value.events = Collections.emptyList();
        wrapper.value.nextToken = null;
        return wrapper;
    }
}
