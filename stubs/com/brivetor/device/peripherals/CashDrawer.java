// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.peripherals;

/** The cash drawer: it is open from open() until it is pushed shut. */
public class CashDrawer {
    private boolean open;

    public void open() { open = true; }
    public boolean isOpen() { return open; }
    public void close() { open = false; }
}
