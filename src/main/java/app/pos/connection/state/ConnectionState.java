package app.pos.connection.state;

/**
 * Connection states, each with a label.
 */
public enum ConnectionState {
    /**
     * Each label matches its constant name.
     */
    CONNECTED("CONNECTED"),
    DISCONNECTED("DISCONNECTED");

    private String label;

    private ConnectionState(String label) {
        this.label = label;
    }
}
