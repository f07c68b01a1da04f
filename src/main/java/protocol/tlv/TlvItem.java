package protocol.tlv;

import app.pos.util.Settings2;

/**
 * Base class for TLV nodes. encode() returns the tag, then the length, then the value, as one hex
 * string.
 */
public abstract class TlvItem {

    protected Settings2 helper = new Settings2();

    // Prefixes a zero to hex strings of odd length
    protected String padEven(String tag) {
        // null and empty pass through unchanged.
        if (tag != null && !tag.isEmpty() && tag.length() > 0 && tag.length() % 2 == 1) {
            return "0".concat(tag);
        }
        return tag;
    }

    public abstract String encode();

}
