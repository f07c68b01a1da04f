package app.pos.core.util.protocol.message;

import java.util.List;

/**
 * The top-level TLV items of a terminal message.
 */
public class DecodedMessage {

    private final List<ParsedField> fields;

    public DecodedMessage(List<ParsedField> fields) {
        this.fields = fields;
    }

    public List<ParsedField> getFields() {
        return fields;
    }

    /** The top-level item with the reader's tag, or null. */
    public ParsedField decodeField(ByteReader tag) {
        String hex = ByteCodec.toHex(tag.getBytes());
        for (ParsedField field : fields) {
            if (field.getTag().equals(hex)) return field;
        }
        return null;
    }
}
