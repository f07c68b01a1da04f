// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

/** A proxy only for settings that enable it. */
public class ProxyFactory {
    public Proxy create(CommSetting setting) {
        return setting != null && setting.isEnableProxy() ? new Proxy() : null;
    }
}
