// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.peripherals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The built-in receipt printer: it keeps what it printed. */
public class Printer {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int cuts;

    public void print(String text) { printed.write(text.getBytes(StandardCharsets.UTF_8), 0, text.getBytes(StandardCharsets.UTF_8).length); }
    public void cutPaper() { cuts++; }
    public String getPrinted() { return new String(printed.toByteArray(), StandardCharsets.UTF_8); }
    public int getCuts() { return cuts; }
}
