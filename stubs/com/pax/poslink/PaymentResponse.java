// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** The reply to a payment: result, amounts, card and host data (amounts in cents). */
public class PaymentResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Message = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String AuthCode = "";
    public String RefNum = "";
    public String Timestamp = "";
    public String ExtData = "";
    public String ApprovedAmount = "";
    public String AvsResponse = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String CvResponse = "";
    public String RawResponse = "";
    public String RemainingBalance = "";
    public String ExtraBalance = "";
    public String RequestedAmount = "";
    public String SignatureResponse = "";
    public String DebitAccountType = "";
    public String GatewayTransactionID = "";
    public String GiftCardType = "";
    public String HostDetailedMessage = "";
    public String RetrievalReferenceNumber = "";
    public String SigFileName = "";
    public String SignData = "";
    public String TransactionIntegrityClass = "";
    public String TransactionRemainingAmount = "";
    public com.pax.poslink.entity.AddlRspData AddlRspData = new com.pax.poslink.entity.AddlRspData();
    public com.pax.poslink.entity.CardInfo CardInfo = new com.pax.poslink.entity.CardInfo();
    public com.pax.poslink.entity.FleetCard FleetCard = new com.pax.poslink.entity.FleetCard();
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();
    public com.pax.poslink.entity.Restaurant Restaurant = new com.pax.poslink.entity.Restaurant();
    public com.pax.poslink.entity.TORResponseInfo TORResponseInfo = new com.pax.poslink.entity.TORResponseInfo();
    public com.pax.poslink.entity.PaymentEmvTag PaymentEmvTag = new com.pax.poslink.entity.PaymentEmvTag();
    public com.pax.poslink.entity.PaymentTransInfo PaymentTransInfo = new com.pax.poslink.entity.PaymentTransInfo();
    public com.pax.poslink.entity.VASResponseInfo VASResponseInfo = new com.pax.poslink.entity.VASResponseInfo();
}
