// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.inventory;

import com.brivetor.device.enums.EloPlatform;

/** What the platform has: Elo platforms have a display, a drawer and a printer, other devices none. */
public class Inventory {
    private final EloPlatform platform;

    public Inventory(EloPlatform platform) {
        this.platform = platform;
    }

    public EloPlatform getPlatform() { return platform; }
    public boolean isEloSdkSupported() { return platform != EloPlatform.UNKNOWN; }
    public boolean hasCfd() { return isEloSdkSupported(); }
    public boolean hasCashDrawer() { return isEloSdkSupported(); }
    public boolean hasPrinter() { return isEloSdkSupported(); }
}
