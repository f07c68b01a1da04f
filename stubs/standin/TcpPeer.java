// Plumbing of the TCP stand-ins (devices on the LAN, not rebuilt): a listener on 127.0.0.1 at a free
// port whose daemon thread takes one connection at a time and hands it to the stand-in's exchange.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpPeer implements AutoCloseable {

    private final ServerSocket server;

    protected TcpPeer() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts taking connections on a thread of that name; a stand-in calls it last in its constructor. */
    protected final void listen(String name) {
        Thread thread = new Thread(this::serve, name);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                exchange(socket);
            } catch (IOException | RuntimeException e) {
                // a closed listener ends the loop; a broken exchange drops that connection
            }
        }
    }

    /** Serves one connection. */
    protected abstract void exchange(Socket socket) throws IOException;
}
