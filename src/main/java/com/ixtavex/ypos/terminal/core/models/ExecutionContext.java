/*
 * Carries an order id and an optional action id and turns them into JSON with the camel-case Gson
 * from JsonUtils.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.JsonUtils;

public class ExecutionContext {

    public String orderId;
    public String actionId;

    public ExecutionContext(String orderId) {
        this.orderId = orderId;
    }

    public String toWcfJson() {
        return JsonUtils.getCamelCaseGson().toJson( this );
    }

    /**
     * Shortcut that gives the JSON for a context with only orderId set.
     */
    public static String orderId(final String orderId) {
        return new ExecutionContext( orderId ).toWcfJson();
    }
}
