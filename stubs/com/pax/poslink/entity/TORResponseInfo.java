// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Timeout-reversal information. */
public class TORResponseInfo {
    public String RecordType = "";
    public String ReversalTimeStamp = "";
    public String HostResponseCode = "";
    public String HostResponseMessage = "";
    public String HostReferenceNumber = "";
    public String GatewayTransactionID = "";
    public String OrigAmount = "";
    public String MaskedPAN = "";
    public String BatchNo = "";
    public String ReversalAuthCode = "";
    public String OrigTransType = "";
    public String OrigTransDateTime = "";
    public String OrigTransAuthCode = "";
}
