package app.pos.core.util.protocol.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes BER-TLV: a tag whose low five bits are all set goes on while the next byte has its high
 * bit set; a length byte 0x81 or 0x82 is followed by one or two length bytes; a tag with bit 0x20
 * set holds more items.
 */
public class MessageDecoder {

    private final ParserListener listener;

    public MessageDecoder(ParserListener listener) {
        this.listener = listener;
    }

    public DecodedMessage decode(byte[] data, int offset, int length) {
        return new DecodedMessage(items(data, offset, offset + length));
    }

    private List<ParsedField> items(byte[] data, int position, int end) {
        List<ParsedField> fields = new ArrayList<>();
        while (position < end) {
            int tagStart = position;
            if ((data[position++] & 0x1f) == 0x1f) {
                while ((data[position++] & 0x80) != 0) ;
            }
            String tag = ByteCodec.toHex(Arrays.copyOfRange(data, tagStart, position));
            boolean constructed = (data[tagStart] & 0x20) != 0;
            int length = data[position++] & 0xff;
            if (length > 0x80) {
                int count = length & 0x7f;
                length = 0;
                for (int i = 0; i < count; i++) length = (length << 8) | (data[position++] & 0xff);
            }
            int valueEnd = Math.min(position + length, end);
            byte[] value = Arrays.copyOfRange(data, position, valueEnd);
            if (listener.isEnabled()) listener.log("%s: %s", tag, ByteCodec.toHex(value));
            fields.add(new ParsedField(tag, value, constructed ? items(data, position, valueEnd) : null));
            position = valueEnd;
        }
        return fields;
    }
}
