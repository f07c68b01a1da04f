package com.ixtavex.ypos.terminal.core.models.events;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Raw event as received: type is the numeric code resolved by WcfEventType, and content is read
 * from the JSON field "AdditionalInfo".
 */
public class WcfEventDto {
    public DateTime created;
    public String createdByEmployeeId;
    public int type;

    @SerializedName(value = "AdditionalInfo")
    public String content;
}
