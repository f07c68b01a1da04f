/*
 * Holds the employee id list, store id list and token sent when requesting events.
 */
package com.ixtavex.ypos.terminal.core.models.events;

import java.util.List;

public class GetEventsFilter {
    public List<String> employeeIds;
    public List<String> storeIds;
    public String token;
}
