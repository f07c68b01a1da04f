// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.api.model;

/** A value the API models carry; none of its members is used here. */
public class RiskStatus {
}
