/*
 * Availability window: the days it covers and a from/to time pair held as longs.
 */
package com.ixtavex.ypos.terminal.core.models;

public class Availability {

    public String  availabilityId;

    public DayWeek days;

    public long    timeFrom;

    public long    timeTo;

    @Deprecated
    public boolean isChecked;

}
