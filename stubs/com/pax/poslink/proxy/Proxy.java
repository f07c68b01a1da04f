// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.proxy;

/** Relays a terminal's host request (P00) for it; without a host link it reports that. */
public class Proxy {
    public String proxyProcess(String request) {
        return "HOST_CONNECT_ERROR";
    }
}
