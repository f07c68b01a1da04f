/*
 * Map key that compares byte arrays by content, so a fresh SessionKey over equal bytes finds the
 * pending command. The array is held by reference, and changing it after insertion breaks lookup.
 */
package payload;

import java.util.Arrays;

public final class SessionKey {
    public final byte[] key;

    public SessionKey(byte[] key) {
        super();
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if(this != other) {
            if(!(other instanceof SessionKey)) {
                return false;
            }

            if(!Arrays.equals(this.key, ((SessionKey)other).key)) {
                return false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.key);
    }
}
