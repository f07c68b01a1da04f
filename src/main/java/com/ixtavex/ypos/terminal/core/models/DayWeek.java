/*
 * Days of the week, read from JSON as "0" for Sunday through "6" for Saturday, with a conversion
 * from a Joda date.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public enum DayWeek {
    @SerializedName(value = "0") SUNDAY,
    @SerializedName(value = "1") MONDAY,
    @SerializedName(value = "2") TUESDAY,
    @SerializedName(value = "3") WEDNESDAY,
    @SerializedName(value = "4") THURSDAY,
    @SerializedName(value = "5") FRIDAY,
    @SerializedName(value = "6") SATURDAY,
    ;

    /**
     * Joda numbers the days 1 for Monday to 7 for Sunday, so 1 to 6 index directly into values()
     * and 7 falls through to SUNDAY. Example: Wednesday is 3, giving values()[3], which is
     * WEDNESDAY.
     */
    public static DayWeek fromJodaTime(DateTime time) {
        int dayOfWeek = time.getDayOfWeek();
        if (dayOfWeek <= SATURDAY.ordinal()) {
            return DayWeek.values()[dayOfWeek];
        }
        return SUNDAY;
    }
}
