package payload;

import java.util.Arrays;

/**
 * Takes the session key out of a reply: the 32 bytes after the two command bytes, the key that
 * CommandRouter registered the command under.
 */
public final class PayloadTransformer {

    public static final PayloadTransformer INSTANCE = new PayloadTransformer();

    public final byte[] transform(byte[] reply) {
        return Arrays.copyOfRange(reply, 2, 2 + 0x20);
    }
}
