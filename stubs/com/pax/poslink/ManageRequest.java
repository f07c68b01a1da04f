// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A manage command. */
public class ManageRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public String SigSavePath = "";
}
