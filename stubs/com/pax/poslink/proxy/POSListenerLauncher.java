// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.proxy;

/** The listener that serves proxied host requests; none runs in this stand-in. */
public final class POSListenerLauncher {
    private static final POSListenerLauncher INSTANCE = new POSListenerLauncher();

    private POSListenerLauncher() {
    }

    public static POSListenerLauncher getInstance() {
        return INSTANCE;
    }

    public boolean isProxyProcessing() {
        return false;
    }
}
