// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device.enums;

public enum BeepType { SHORT, LONG }
