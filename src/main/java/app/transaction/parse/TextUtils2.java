/*
 * Rebuilds a card number from a BIN and a masked PAN: "1234" and "XXXX5678" give "12345678". When
 * the inputs don't allow this, the PAN is returned unchanged.
 */
package app.transaction.parse;

public class TextUtils2 {

    public static String appendTail(String bin, String pan) {
        if (pan != null
                && bin != null
                && bin.length() > 0
                && pan.length() > bin.length()) {
            String tail = pan.substring(bin.length(), pan.length());
            return bin.concat(tail);
        }
        return pan;
    }
}
