// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Mail/phone order and e-commerce data. */
public class MOTOECommerce {
    public String MOTOECommerceMode = "";
    public String TransactionType = "";
    public String SecureType = "";
    public String OrderNumber = "";
    public String Installments = "";
    public String CurrentInstallment = "";
}
