/*
 * Names seven ISO 8859 character set variants as enum constants.
 */
package com.alnolix.pclservice;

public enum IsoCharset {
    ISO8859_1,
    ISO8859_2,
    ISO8859_3,
    ISO8859_5,
    ISO8859_6,
    ISO8859_7,

    ISO8859_15;
}
