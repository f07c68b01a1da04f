/*
 * Decodes a response message and flattens the children of its RESPONSE field into a map from tag
 * to string value. The message is decoded with a logger that records nothing, and the RESPONSE tag
 * bytes are wrapped in a reader to select that field. Null is returned when the message has no
 * fields or the field has no children.
 */
package app.transaction.parse;

import app.pos.util.card.command.CommandCode;
import app.pos.core.util.protocol.message.ByteReader;
import app.pos.core.util.protocol.message.DecodedMessage;
import app.pos.core.util.protocol.message.MessageDecoder;
import app.pos.core.util.protocol.message.ParsedField;
import app.pos.core.util.protocol.message.ParserListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseParser2 {

    private static final ParserListener NOOP_LOGGER = new ParserListener() {
        @Override
        public void log(String s, Object... objects) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    };

    public Map parse(byte[] data, long[] head) {
        MessageDecoder decoder = new MessageDecoder(NOOP_LOGGER);
        // Only head[0] bytes, starting at offset 0, are decoded; the long is cast to int.
        DecodedMessage message = decoder.decode(data, 0, (int) head[0]);
        byte[] responseTag = CommandCode.RESPONSE.getBytes();
        ByteReader reader = new ByteReader(responseTag, 0, responseTag.length);
        if (message.getFields() != null
                && message.getFields().size() > 0) {
            ParsedField container = message.decodeField(reader);
            if (container != null
                    && container.getChildren() != null
                    && !container.getChildren().isEmpty()) {
                return toFieldMap(container.getChildren());
            }
        }
        return null;
    }

    private Map toFieldMap(List<ParsedField> data) {
        Map fieldMap = new HashMap();
        if (data == null || data.isEmpty()) {
            return fieldMap;
        }
        for (ParsedField field : data) {
            // Keys have hyphens removed and surrounding spaces trimmed, so a tag printed as
            // "AB-CD" is stored under "ABCD". If a tag repeats, the last value is kept.
            String tag = tagAsKey(field.getTag().toString());
            String value = valueFor(tag, field);
            fieldMap.put(tag, value);
        }

        return fieldMap;
    }

    // Reference and masked PAN fields are kept in their raw form.
    private String valueFor(String tag, ParsedField field) {
        if (!tag.equals(CommandCode.REFERENCE_TRANSACTION.getCode())
                && !tag.equals(CommandCode.RESPONSE_MASKED_PAN.getCode())) {
            return field.getValue();
        }
        return field.getRawValue();
    }

    private String tagAsKey(String tag) {
        return (tag != null) ? tag.replace("-", "").trim() : tag;
    }
}
