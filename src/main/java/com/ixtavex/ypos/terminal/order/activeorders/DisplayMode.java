/*
 * Four display modes; OrdersContext reports one, starting at PHONE, as its order source.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

public enum DisplayMode {

    PHONE, RECEIPT, AMOUNTS, RIGHT_PANEL
}
