// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

/** Where a payment stands. */
public enum PaymentStatus {
    AUTHORIZED, COMPLETED, REFUNDED, VOIDED, CANCELED, FAILED
}
