package com.zalsavel.payments.android.readers.core;

import android.content.res.XmlResourceParser;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Generator for the event sequence. It hands back the same parser each time, moved on by one
 * event, so each element must be read before the next one is pulled.
 */
final class XmlNextParser extends Lambda implements Function0 {
    final XmlResourceParser parser;

        // moves to the next event; null once the end of the document (1) is reached
        public final XmlResourceParser advance() {
            try {
                return this.parser.next() != 1?this.parser:null;
            } catch (Throwable e) {
                // Lets the parser's checked exceptions leave the sequence so that load can catch
                // them.
                throw rethrowUnchecked(e);
            }
        }

        XmlNextParser(XmlResourceParser parser) {
            super(0);
            this.parser = parser;
        }

        public Object invoke() {
            return this.advance();
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
