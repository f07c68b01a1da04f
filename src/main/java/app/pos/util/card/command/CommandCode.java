/*
 * Maps protocol fields to hex tag strings, which DecodedMessage compares with decoded tags. getTag
 * and getCode return the same string, and getBytes turns it into raw tag bytes.
 */
package app.pos.util.card.command;

import app.pos.util.Settings2;

/**
 * TLV tags of the PCL terminal protocol, as hex: REQUEST and RESPONSE are the constructed
 * containers, the others primitive items inside them.
 */
public enum CommandCode {
    /**
     * Byte 0xE0 has bit 0x20 set, so MessageDecoder parses its value as nested items.
     */
    REQUEST("E0"),
    RESPONSE("E1"),
    /**
     * The low five bits of 0xDF are all set, so the tag runs on into 0x01, whose clear high bit
     * ends it.
     */
    REQUEST_TYPE("DF01"),
    REQUEST_MERCHANT_ID("DF02"),
    REFERENCE_TRANSACTION("DF03"),
    TRANSACTION_STATUS_BY_UNICAL_NUMBER("DF04"),
    REQUEST_AMOUNT("DF05"),
    RESPONSE_STATUS_CODE("DF10"),
    RESPONSE_CARD_BIN("DF11"),
    RESPONSE_MASKED_PAN("DF12"),
    RESPONSE_CARD_TECHNOLOGY("DF13"),
    RESPONSE_CVM_RESULT("DF14"),
    RESPONSE_PAYMENT_SYSTEM_NAME("DF15"),
    RESPONSE_TERMINAL_ID("DF16"),
    RESPONSE_CARDHOLDER_NAME("DF17"),
    RESPONSE_EXPIRE_DATE("DF18"),
    RESPONSE_AUTHORIZED_CODE("DF19"),
    RESPONSE_HOST_RESULT_CODE("DF1A"),
    RESPONSE_TRANSACTION_NUMBER("DF1B"),
    RESPONSE_TRANSACTION_DATE("DF1C"),
    RESPONSE_TRANSACTION_TIME("DF1D"),
    RESPONSE_TERMINAL_IG_GROUP("DF1E");

    private final String tag;

    CommandCode(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getCode() {
        return tag;
    }

    /**
     * Settings2 reads two hex characters per byte, so "DF1A" gives 0xDF, 0x1A, in a new array on
     * each call.
     */
    public byte[] getBytes() {
        return new Settings2().toBytes(tag);
    }
}
