// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A payment: tender and transaction type (codes from their names), amounts in cents, references. */
public class PaymentRequest {
    public int TenderType = -1;
    public int TransType = -1;
    public String Amount = "";
    public String TipAmt = "";
    public String ECRRefNum = "";
    public String OrigRefNum = "";
    public String AuthCode = "";
    public String ExtData = "";

    /** The tender type code of a name such as CREDIT; -1 when unknown. */
    public int ParseTenderType(String name) {
        return POSLinkCommon.indexOf(POSLinkCommon.f, name);
    }

    /** The transaction type code of a name such as SALE; -1 when unknown. */
    public int ParseTransType(String name) {
        return POSLinkCommon.indexOf(POSLinkCommon.m, name);
    }
}
