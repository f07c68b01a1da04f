/*
 * Holds one fixed API-Version request header as a name-value pair, shared within the package.
 */
package com.zalsavel.android.commons.network;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class NetworkKt {
    static final List<Pair<String, String>> PLANET_HEADERS = CollectionsKt.listOf(new Pair("API-Version", String.valueOf(22)));
}
