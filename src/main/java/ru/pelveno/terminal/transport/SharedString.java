package ru.pelveno.terminal.transport;

/**
 * Thread-safe holder for a string value shared between frame handlers.
 */
public class SharedString {

    /**
     * volatile makes a value set on one thread visible to reads on others.
     */
    private volatile String value = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
