/*
 * A stateless Kotlin lambda, shared through INSTANCE, that turns the current "item" element into a
 * (key, resource id) pair, or null when it does not qualify. Translations.load passes it to
 * mapNotNull, so each null result simply drops that item.
 */
package com.zalsavel.payments.android.readers.core;

import android.content.res.XmlResourceParser;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class KeyValueParser extends Lambda implements Function1 {
        public static final KeyValueParser INSTANCE = new KeyValueParser();

        public final Pair<String, Integer> parseEntry(XmlResourceParser parser) {
            // A missing attribute gives null here, and the item is then skipped.
            String key = parser.getAttributeValue(null, "key");
            String rawValue = parser.getAttributeValue(null, "value");
            // aapt 1 (this build's) keeps a reference's raw text ("@string/name"): the id it
            // resolved to gives the same "@<id>".
            int resolved = parser.getAttributeResourceValue(null, "value", 0);
            // 0 is the default returned when the attribute holds no resource reference, so plain
            // text keeps its raw value.
            if (resolved != 0) rawValue = "@" + resolved;
            Pair<String, Integer> entry;
            // Only values beginning with "@" qualify. A missing key, a missing value, or plain
            // text yields null.
            if(key != null && rawValue != null && StringsKt.startsWith(rawValue, "@", false)) {
                // For "@2131689472" the drop leaves "2131689472", which parses to that int as the
                // pair's value.
                String id = StringsKt.drop(rawValue, 1);

                try {
                    Integer value = Integer.parseInt(id);
                    entry = new Pair<>(key, value);
                    return entry;
                } catch (NumberFormatException e) {
                    // not a numeric resource id; the entry is skipped
                }
            }

            entry = null;
            return entry;
        }

        KeyValueParser() {
            super(1);
        }

        public Object invoke(Object parser) {
            return this.parseEntry((XmlResourceParser)parser);
        }
    }
