package frame;

/**
 * Whether a reply frame from the payment app holds its status and length fields.
 */
public enum FrameType {
    VALID,
    INVALID
}
