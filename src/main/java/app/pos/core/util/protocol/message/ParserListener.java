package app.pos.core.util.protocol.message;

/**
 * Log sink of the message decoder.
 */
public interface ParserListener {

    void log(String format, Object... args);

    boolean isEnabled();
}
