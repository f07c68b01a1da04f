// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The processor of a comm type: TCP only here; USB, AIDL and serial links have no device to reach. */
class ProcessFactoryDefault {
    ProcessBase create(String type, CommSetting setting) {
        return "TCP".equalsIgnoreCase(type) ? new ProcessBase(setting) : null;
    }
}
