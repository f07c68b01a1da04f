/*
 * Holds a network id and its Network.Type. Equality and hash use only the id, so two instances
 * with the same id but different types are equal.
 */
package com.zalsavel.android.commons.network;

public final class ActiveNetworkInfo {
    private final int network;
    private final Network.Type type;

    public ActiveNetworkInfo(int network, Network.Type type) {
        this.network = network;
        this.type = type;
    }

    public final int getNetwork() {
        return this.network;
    }

    public final Network.Type getType() {
        return this.type;
    }

    public int hashCode() {
        return this.network;
    }

    public boolean equals(Object other) {
        return this == other || other instanceof ActiveNetworkInfo && ((ActiveNetworkInfo)other).network == this.network;
    }
}
