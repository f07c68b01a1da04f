// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import com.pax.poslink.proxy.Proxy;

/** A processor over a cable (USB or serial), which may relay host requests through a proxy. */
class ProcessWithCable extends ProcessBase {
    private Proxy proxy;

    ProcessWithCable(CommSetting setting) {
        super(setting);
    }

    void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}
