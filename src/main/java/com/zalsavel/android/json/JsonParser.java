package com.zalsavel.android.json;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class JsonParser {
    public static final Companion Companion = new Companion(null);
    /**
     * Matches unsigned digits with an optional fraction and an optional exponent, or a literal
     * null, true or false. There is no leading sign, so "12.5" and "1e-3" fit the pattern and "-1"
     * does not.
     */
    private static final Regex numberPattern = new Regex("([0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?)|null|true|false");

    public static final Regex numberPattern() {
        return numberPattern;
    }

    // Receives the parsing events produced while walking the input.
    public interface Callbacks {
        void onName(String str);

        void onObjectStart();

        void onValue(String str);

        void onObjectEnd();

        void onArrayStart();

        void onArrayEnd();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Regex getNumberPattern() {
            return JsonParser.numberPattern();
        }
    }

    public final void parse(String json, Callbacks callbacks) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        Intrinsics.checkParameterIsNotNull(callbacks, "callbacks");
        JsonLexer lexer = new JsonLexer(callbacks, json);

        int i = 0;
        // Each character is passed with its zero-based index, which is read before the counter is
        // advanced.
        for (int index = 0; index < json.length(); index++) {
            char character = json.charAt(index);
            lexer.consume(this, character, i);
            i++;
        }
        // Called after the last character, and also for empty input, where it is the only lexer
        // call.
        lexer.finish();
    }
}
