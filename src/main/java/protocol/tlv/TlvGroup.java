/*
 * Constructed TLV node: encode joins its children's encodings as hex text and prefixes the group
 * tag and the byte count of that data in hex, padded to even length. For example, children
 * totalling 20 hex chars give length "0a". A null or empty child list gives an empty string.
 */
package protocol.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvGroup extends TlvItem {

    private String tag;
    private String length;
    private List<TlvItem> children;

    public TlvGroup() {
        children = new ArrayList<>();
    }

    public TlvGroup(List<TlvItem> children, String tag) {
        this.children = children;
        this.tag = padEven(tag);
    }

    @Override
    public String encode() {
        String packet = "";
        String data = "";
        if (children != null && !children.isEmpty()) {
            for (TlvItem child : children) {
                data += child.encode();
            }

            if (data != null && !data.isEmpty()) {
                length = padEven(Integer.toHexString(data.length() / 2));
                packet = tag + length + data;
            }
        }
        return packet;
    }
}
