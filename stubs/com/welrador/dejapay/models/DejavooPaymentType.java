// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.models;

/** SPIn PaymentType values; the name is what is sent and parsed. */
public enum DejavooPaymentType {
    Credit, Debit, Batch, Unknown;

    /** Maps a settlement ExtData App name to its payment type, Unknown when none matches. */
    public static DejavooPaymentType fromApp(String app) {
        for (DejavooPaymentType type : values()) {
            if (type.name().equalsIgnoreCase(app)) {
                return type;
            }
        }
        return Unknown;
    }
}
