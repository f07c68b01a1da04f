// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

/** The outcome of ProcessTrans: a code, a message and the raw replies. */
public class ProcessTransResult {

    public enum ProcessTransResultCode { OK, ERROR, TimeOut }

    public ProcessTransResultCode Code = ProcessTransResultCode.ERROR;
    public String Msg = "";
    public String Response = "";
    public List<String> Responses = new ArrayList<>();
}
