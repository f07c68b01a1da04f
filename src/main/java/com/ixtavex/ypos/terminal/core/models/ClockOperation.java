/*
 * Pairs a user activity type with an optional role id.
 */
package com.ixtavex.ypos.terminal.core.models;

public class ClockOperation {
    // @formatter:off
    public UserActivityType  activityType;
    public String            roleId;
    // @formatter:on

    public ClockOperation(UserActivityType iActivity, Role iRole) {
        activityType = iActivity;
        roleId = iRole.id;
    }

    /**
     * Without a role, roleId stays null.
     */
    public ClockOperation(UserActivityType iActivity) {
        activityType = iActivity;
    }
}
