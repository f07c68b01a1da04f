/*
 * One cashier shift: whether it has ended, its start and end times, and the employees who started
 * and ended it.
 */
package com.ixtavex.ypos.terminal.core.models;

import org.joda.time.DateTime;

public class CashierShift {
    // @formatter:off

    public boolean  ended;
    public DateTime startTime;
    public DateTime endTime;
    public Employee employeeStartedShift;
    public Employee employeeEndedShift;

    // @formatter:on
}
