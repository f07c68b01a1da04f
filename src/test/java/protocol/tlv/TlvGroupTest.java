/*
 * Encodes a TLV group to hex and decodes it again with MessageDecoder, checking that both sides
 * agree on padding, lengths and tags.
 */
package protocol.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import app.pos.core.util.protocol.message.ByteReader;
import app.pos.core.util.protocol.message.MessageDecoder;
import app.pos.core.util.protocol.message.ParsedField;
import app.pos.core.util.protocol.message.ParserListener;
import app.pos.util.Settings2;

public class TlvGroupTest {

    @Test
    public void groupEncodesPaddedItemsAndDecodesBack() {
        // Tag "1" and value "3E7" have odd lengths and get a leading zero, becoming "01" and
        // "03E7"; DF15 holds four value bytes.
        TlvGroup group = new TlvGroup(Arrays.<TlvItem>asList(
                new TlvValue("1", "3E7"), new TlvValue("DF15", "56495341")), "E0");
        String hex = group.encode();
        // Worked length: item one is 4 bytes (01, 02, 03E7) and item two is 7 (DF15, 04 and 4
        // value bytes), so the group length after tag E0 is 11, written "0b" in lower case. An
        // empty group encodes to nothing, not to a zero-length group.
        assertEquals("E00b" + "010203E7" + "DF150456495341", hex);
        assertEquals("", new TlvGroup(Arrays.<TlvItem>asList(), "E0").encode());

        byte[] bytes = new Settings2().toBytes(hex);
        // The listener reports logging as disabled, so decoding stays silent.
        ParsedField request = new MessageDecoder(new ParserListener() {
            public void log(String format, Object... args) { }
            public boolean isEnabled() { return false; }
        }).decode(bytes, 0, bytes.length).decodeField(new ByteReader(bytes, 0, 1));
        // The decoder keeps the padded raw value and renders DF15's bytes as the text VISA; a
        // primitive item has null children, not an empty list.
        assertEquals("03E7", request.getChildren().get(0).getRawValue());
        assertEquals("DF15", request.getChildren().get(1).getTag());
        assertEquals("VISA", request.getChildren().get(1).getValue());
        assertNull(request.getChildren().get(1).getChildren());
    }
}
