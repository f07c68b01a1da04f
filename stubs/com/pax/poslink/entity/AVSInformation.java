// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Address verification result. */
public class AVSInformation {
    public String AVSApprovalCode = "";
    public String AVSMessage = "";
    public String Address = "";
    public String Address2 = "";
    public String ZipCode = "";
}
