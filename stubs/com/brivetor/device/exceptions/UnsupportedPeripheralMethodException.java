// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.exceptions;

public class UnsupportedPeripheralMethodException extends Exception {
    /** A peripheral method the platform lacks: why, the method and the peripheral. */
    public UnsupportedPeripheralMethodException(String message, String method, String peripheral) {
        super(peripheral + "." + method + ": " + message);
    }
}
