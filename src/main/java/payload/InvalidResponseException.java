/*
 * Unchecked exception CommandRouter throws when an activity result cannot be matched or used.
 */
package payload;

public final class InvalidResponseException extends RuntimeException {
    @Override
    public String getMessage() {
        return StringDecoder.decodeKeyed("", 113);
    }
}
