// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.peripherals;

/** The customer-facing two-line display: it shows what it is last given. */
public class CFD {
    private final String[] lines = {"", ""};
    private boolean backlight;

    public void setBacklight(boolean on) { backlight = on; }
    public boolean isBacklight() { return backlight; }

    public void clear() {
        lines[0] = "";
        lines[1] = "";
    }

    /** Line 1 or 2. */
    public void setLine(int line, String text) {
        lines[line == 1 ? 0 : 1] = text;
    }

    public String getLine(int line) {
        return lines[line == 1 ? 0 : 1];
    }
}
