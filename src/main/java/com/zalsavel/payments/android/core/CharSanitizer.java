/*
 * Maps any character that is not a letter, digit, dot, space, hyphen or underscore to '?'. For
 * example, '/' becomes '?' and 'a' stays 'a'.
 */
package com.zalsavel.payments.android.core;

import kotlin.jvm.functions.Function1;

final class CharSanitizer implements Function1<Character, Character> {
    public static final CharSanitizer INSTANCE = new CharSanitizer();

    CharSanitizer() {}

    @Override
    public Character invoke(Character character) {
        char c = character;
        return !Character.isLetterOrDigit(c) && c != '.' && c != ' ' && c != '-' && c != '_' ? '?' : c;
    }
}
