/*
 * Primitive TLV item kept as hex text. Value and tag are padded to even length, and length is the
 * value's byte count; for example, "ABC" becomes "0ABC" with length "02".
 */
package protocol.tlv;

public class TlvValue extends TlvItem {

    private String tag;
    private String length;
    private String value;
    private TlvItem self = this;


    public TlvValue(String tag, String value) {

        this.value = padEven(value);
        this.tag = padEven(tag);
        this.length = padEven(Integer.toHexString(this.value.length() / 2));
    }


    @Override
    public String encode() {
        String hexString = tag + length + value;
        return tag + length + value;
    }


}
