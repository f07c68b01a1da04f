// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The reply to a batch command. */
public class BatchResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Message = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String AuthCode = "";
    public String RefNum = "";
    public String Timestamp = "";
    public String ExtData = "";
    public String BatchNum = "";
    public String BatchFailedCount = "";
    public String BatchFailedRefNum = "";
    public String CreditCount = "";
    public String CreditAmount = "";
    public String DebitCount = "";
    public String DebitAmount = "";
    public String EBTCount = "";
    public String EBTAmount = "";
    public String GiftCount = "";
    public String GiftAmount = "";
    public String LoyaltyCount = "";
    public String LoyaltyAmount = "";
    public String CashCount = "";
    public String CashAmount = "";
    public String CHECKCount = "";
    public String CHECKAmount = "";
    public String HostTraceNum = "";
    public String MID = "";
    public String TID = "";
    public String SAFTotalCount = "";
    public String SAFTotalAmount = "";
    public String SAFUploadedCount = "";
    public String SAFUploadedAmount = "";
    public String SAFFailedCount = "";
    public String SAFFailedTotal = "";
    public String SAFDeletedCount = "";
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();
    public com.pax.poslink.entity.TORResponseInfo TORResponseInfo = new com.pax.poslink.entity.TORResponseInfo();
}
