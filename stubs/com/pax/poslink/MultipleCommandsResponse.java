// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The reply to a multiple-commands request. */
public class MultipleCommandsResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
}
