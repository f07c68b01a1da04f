/*
 * Checked exception carrying no message or cause; callers must declare or catch it.
 */
package com.ixtavex.ypos.terminal.order.errors;

public class OrderNotFoundException extends Exception {

    public OrderNotFoundException() {
    }

}
