/*
 * Supported reader kinds, each bound to a fixed string code.
 */
package ru.pelveno.reader.session.model;

public enum ReaderType {
    UNKNOWN("0"),
    D200("12"),
    ICMP_UPOS("14");

    private final String code;

    ReaderType(String code) {
        this.code = code;
    }
}
