// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A batch command (close, SAF upload, ...): type codes from their names, record filters. */
public class BatchRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public int PaymentType = -1;
    public int CardType = -1;
    public String RecordNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ECRRefNum = "";
    public String Timestamp = "";
    public String SAFIndicator = "";
    public String ExtData = "";
    public com.pax.poslink.entity.MultiMerchant MultiMerchant = new com.pax.poslink.entity.MultiMerchant();

    /** The 1-based code of a batch command name such as BATCHCLOSE; -1 when unknown. */
    public int ParseTransType(String name) {
        int index = POSLinkCommon.indexOf(POSLinkCommon.o, name);
        return index < 0 ? -1 : index + 1;
    }
}
