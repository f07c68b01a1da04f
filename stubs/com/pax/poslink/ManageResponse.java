// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The reply to a manage command. */
public class ManageResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Message = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String AuthCode = "";
    public String RefNum = "";
    public String Timestamp = "";
    public String ExtData = "";
    public String ButtonNum = "";
}
