// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** A report command. */
public class ReportRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public int CardType = -1;
    public int PaymentType = -1;
}
