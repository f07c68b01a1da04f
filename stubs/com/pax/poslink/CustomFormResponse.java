// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The reply to a custom form command. */
public class CustomFormResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String RunFormResult = "";
    public String VarList = "";
    public String FormList = "";
}
