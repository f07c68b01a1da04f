// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its caller, with only the members it uses.
package com.jalmetro.library;

/** Receives the peripheral events EloPeripheralManager passes on. */
public interface EloPeripheralEventListener {

    /** A barcode reader state (1 connected, 2 disconnected, 4 data) with its data. */
    void onEvent(int state, String data);

    /** A GPIO input (1, 2 or 10) and its level. */
    void onEvent(int gpio, int level);
}
