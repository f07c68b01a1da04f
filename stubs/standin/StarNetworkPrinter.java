// Stand-in for a Star receipt printer on the network (raw TCP, as on port 9100), on 127.0.0.1. It
// reads Star line mode as a printer does: ESC @ (initialize), text up to LF (a printed line),
// ESC d n (a paper cut), and answers ESC ACK SOH with its automatic status (9 bytes: online, cover
// closed, paper present). Each connection is served on its own thread, as the port stays open.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StarNetworkPrinter implements Closeable {
    private static final int ESC = 0x1B;

    private final ServerSocket server;
    private final List<String> lines = new ArrayList<>();
    private int cuts;

    public StarNetworkPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "StarNetworkPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized int cuts() {
        return cuts;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "StarNetworkPrinter connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed: no more connections
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket open = socket) {
            InputStream in = open.getInputStream();
            OutputStream out = open.getOutputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    synchronized (this) {
                        lines.add(new String(text.toByteArray(), StandardCharsets.UTF_8));
                    }
                    text.reset();
                } else if (b == ESC) {
                    int command = in.read();
                    if (command == 0x06 && in.read() == 0x01) {
                        out.write(new byte[]{0x23, 0, 0, 0, 0, 0, 0, 0, 0});
                        out.flush();
                    } else if (command == 'd') {
                        in.read();
                        synchronized (this) {
                            cuts++;
                        }
                    }
                } else if (b != '\r') {
                    text.write(b);
                }
            }
        } catch (IOException e) {
            // the host closed the port
        }
    }
}
