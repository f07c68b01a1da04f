/*
 * Connection lifecycle: connect, send a request, disconnect, query state.
 */
package app.pos.connection;

public interface PaymentService {

    void connect();

    void sendRequest(final String message);

    void disconnect();

    boolean isConnected();
}
