/*
 * Runtime exception for malformed JSON input. Its message names the bad character, its index and,
 * when given, the characters that would have been accepted.
 */
package com.zalsavel.android.json;

import java.io.IOException;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class JsonSyntaxException extends RuntimeException {
    public JsonSyntaxException(String message) {
        super(message);
        Intrinsics.checkParameterIsNotNull(message, "message");
    }

    public JsonSyntaxException(char token, int position, char... expected) throws IOException {
        this(buildMessage(token, position, expected));
    }

    private static String buildMessage(char token, int position, char[] expected) {
        Intrinsics.checkParameterIsNotNull(expected, "allowedChars");
        // For token x at index 4 with expected { and [, this builds "Unexpected character (x) at
        // index 4, expected one of {, [."; with no expected characters the message ends after the
        // index.
        return new StringBuilder().append("Unexpected character (").append(token).append(") at index ").append(position)
                .append(expected.length != 0
                        ? ", expected one of "
                        + ArraysKt.joinToString(expected, ", ", "", "", -1, "...", null) + "."
                        : "")
                .toString();
    }
}
