/*
 * Identifies a terminal in a store by name, ids and number.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

public class Terminal {
    public String name;
    public String storeId;
    public String terminalId;
    public long terminalNumber;

    /**
     * Sets only name and storeId; terminalId stays null and terminalNumber stays 0.
     */
    public static Terminal generateNew(String name, String storeId) {
        Terminal newTerminal = new Terminal();
        newTerminal.name = name;
        newTerminal.storeId = storeId;
        return newTerminal;
    }

    /**
     * Returns a fixed label when name is null or empty.
     */
    public String getNameSafe() {
        return TextUtils.isEmpty(name) ? "Nameless Terminal" : name;
    }

    public void fixModelIfNeeded() {
        return;
    }
}
