// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder create() {
        return new MapBuilder();
    }

    public MapBuilder put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return map;
    }
}
