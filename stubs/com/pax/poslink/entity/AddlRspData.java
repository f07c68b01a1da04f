// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Additional host response data. */
public class AddlRspData {
    public String ACI = "";
    public String AthNtwkID = "";
    public String BankNetData = "";
    public String CVVErrorCode = "";
    public String CardLevelResult = "";
    public String DiscNRID = "";
    public String DiscPOSEntry = "";
    public String DiscProcCode = "";
    public String DiscRespCode = "";
    public String DiscTransQualifier = "";
    public String EMVTags = "";
    public String LocalDateTime = "";
    public String OrigSTAN = "";
    public String POSData = "";
    public String POSEntryMode = "";
    public String POSEntryModeChg = "";
    public String ServCode = "";
    public String SourceReasonCode = "";
    public String SpendQInd = "";
    public String TermEntryCapablt = "";
    public String TranEditErrCode = "";
    public String TransID = "";
    public String TrnmsnDateTime = "";
    public String WltID = "";
    public String XCodeResp = "";
}
