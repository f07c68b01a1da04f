/*
 * Pairs each terminal version string with a small integer id.
 */
package com.ixtavex.ypos.terminal;

public enum  TerminalVersion {
    V3_0_0(1, "3.0.0"),
    V4_0_0(2, "4.0.0"),
    V5_0_0(3, "5.0.0"),
    V6_0_0(4, "6.0.0");

    /**
     * Scans the constants in order for a matching id; any id not in the table yields the 3.0.0
     * string.
     */
    private static String getById(int id) {
        for (TerminalVersion version : TerminalVersion.values()) {
            if (version.id == id)
                return version.val;
        }
        return TerminalVersion.V3_0_0.val;
    }

    public final int id;
    public final String val;

    TerminalVersion(int id, String val) {
        this.id = id;
        this.val = val;
    }
}
