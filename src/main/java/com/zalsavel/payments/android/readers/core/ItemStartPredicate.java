/*
 * A stateless Kotlin one-argument lambda, shared through INSTANCE, that tells whether an XML
 * resource parser is on the start tag of an "item" element. Translations.load uses it as the
 * filter step over the parser's events.
 */
package com.zalsavel.payments.android.readers.core;

import android.content.res.XmlResourceParser;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ItemStartPredicate extends Lambda implements Function1 {
        public static final ItemStartPredicate INSTANCE = new ItemStartPredicate();

        // true on the start tag (2) of an "item" element
        public final boolean isItemStart(XmlResourceParser parser) {
            try {
                // 2 is XmlPullParser.START_TAG. The check is made on the parser's current event
                // and does not move the parser.
                return parser.getEventType() == 2 && Intrinsics.areEqual(parser.getName(), "item");
            } catch (Throwable e) {
                // A checked parser exception from getEventType leaves through here undeclared, as
                // is, so callers see the original exception type.
                throw rethrowUnchecked(e);
            }
        }

        ItemStartPredicate() {
            // 1 is the lambda's arity, matching Function1.
            super(1);
        }

        public Object invoke(Object parser) {
            // Any argument that is not an XmlResourceParser fails here with a ClassCastException.
            return this.isItemStart((XmlResourceParser)parser);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
