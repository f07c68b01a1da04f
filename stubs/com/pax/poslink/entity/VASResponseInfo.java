// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Value-added-service reply. */
public class VASResponseInfo {
    public String VASCode = "";
    public String[] VASData = new String[0];
    public String NDEFData = "";
}
