// Stand-in for the Tyro iClient SDK, which no registry serves.
package com.tyro.iclient;

public class PosProductInfo {
    public final String vendor;
    public final String name;
    public final String version;

    public PosProductInfo(String vendor, String name, String version) {
        this.vendor = vendor;
        this.name = name;
        this.version = version;
    }
}
