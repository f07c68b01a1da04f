// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A custom form command; TransType is its name, such as RUN FORM. */
public class CustomFormRequest {
    public String TransType = "";
    public String FormName = "";
    public String FormType = "";
    public String TimeOut = "";
    public String ContinuousScreen = "";
    public String VarList = "";
    public String VarNameList = "";
}
