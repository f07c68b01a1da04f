// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay.models;

/** SPIn TransType values; the name is what is sent and parsed. */
public enum DejavooTransactionType {
    Sale, Return, Void, Auth, Capture, TipAdjust, Settle
}
