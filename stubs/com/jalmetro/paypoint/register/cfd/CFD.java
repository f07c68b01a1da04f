// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.paypoint.register.cfd;

/** The customer-facing display of the first API: two lines and a backlight. */
public class CFD {
    private String line1 = "";
    private String line2 = "";
    private boolean backlight;

    public void setBacklight(boolean on) { backlight = on; }
    public void clearDisplay() { line1 = ""; line2 = ""; }
    public void setLine1(String text) { line1 = text; }
    public void setLine2(String text) { line2 = text; }
    public String getLine1() { return line1; }
    public String getLine2() { return line2; }
}
