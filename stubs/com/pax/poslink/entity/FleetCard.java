// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.entity;

/** Fleet card details. Its fields are filled by name from the reply; none is named by the callers. */
public class FleetCard {
}
