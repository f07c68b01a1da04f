package app.pos.core.util.protocol.message;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One decoded TLV item: its tag and value, and the items inside it when it is constructed.
 */
public class ParsedField {

    private final String tag;
    private final byte[] value;
    private final List<ParsedField> children;

    public ParsedField(String tag, byte[] value, List<ParsedField> children) {
        this.tag = tag;
        this.value = value;
        this.children = children;
    }

    /** The tag as hex, such as "DF10". */
    public String getTag() {
        return tag;
    }

    /** The value as text. */
    public String getValue() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    /** The value as hex. */
    public String getRawValue() {
        return ByteCodec.toHex(value);
    }

    public List<ParsedField> getChildren() {
        return children;
    }
}
