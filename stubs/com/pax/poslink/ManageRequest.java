// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A manage command. */
public class ManageRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public String SigSavePath = "";
    public String Title = "";
    public String Button1 = "";
    public String Button2 = "";
    public String Button3 = "";
    public String Button4 = "";
    public String TimeOut = "";

    /** Manage types count from 1; an unknown name gives 0. */
    public int ParseTransType(String name) {
        return POSLinkCommon.indexOf(POSLinkCommon.n, name) + 1;
    }
}
