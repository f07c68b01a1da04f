// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.enums;

/** The Elo platforms; UNKNOWN is any other device. */
public enum EloPlatform { PAYPOINT_REFRESH, PAYPOINT_2, I_SERIES, UNKNOWN }
