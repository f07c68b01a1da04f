// Stand-in for an ESC/POS receipt printer on the network (raw TCP, as on port 9100), on 127.0.0.1.
// It reads the command stream as a printer does: ESC t n (code table: 17 and 59 are CP866, else
// CP437), ESC ! n, ESC a n, ESC 3 n, ESC @, text up to LF (a printed line), ESC i, ESC d n and GS V
// (paper cuts), ESC p m t1 t2 (a cash drawer kick), ESC * m nL nH (a bit image band).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EscPosNetworkPrinter extends TcpPeer {
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;

    private final List<String> lines = new ArrayList<>();
    private int cuts;
    private int drawerKicks;
    private int imageBands;

    public EscPosNetworkPrinter() throws IOException {
        listen("EscPosNetworkPrinter");
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized int cuts() {
        return cuts;
    }

    public synchronized int drawerKicks() {
        return drawerKicks;
    }

    public synchronized int imageBands() {
        return imageBands;
    }

    @Override
    protected void exchange(Socket socket) throws IOException {
        read(socket.getInputStream());
    }

    private void read(InputStream in) throws IOException {
        Charset charset = Charset.forName("CP437");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                String line = new String(text.toByteArray(), charset);
                text.reset();
                synchronized (this) {
                    lines.add(line);
                }
            } else if (b == ESC) {
                int command = in.read();
                if (command == 't') {
                    int table = in.read();
                    charset = Charset.forName(table == 17 || table == 59 ? "CP866" : "CP437");
                } else if (command == '!' || command == 'a' || command == '3') {
                    in.read();
                } else if (command == 'i') {
                    cut();
                } else if (command == 'd') {
                    in.read();
                    cut();
                } else if (command == 'p') {
                    in.read();
                    in.read();
                    in.read();
                    synchronized (this) {
                        drawerKicks++;
                    }
                } else if (command == '*') {
                    int mode = in.read();
                    int dots = in.read() + 256 * in.read();
                    skip(in, mode >= 32 ? 3 * dots : dots);
                    synchronized (this) {
                        imageBands++;
                    }
                }
            } else if (b == GS) {
                if (in.read() == 'V') {
                    if (in.read() >= 65) in.read();
                    cut();
                }
            } else if (b != '\r') {
                text.write(b);
            }
        }
    }

    private synchronized void cut() {
        cuts++;
    }

    private static void skip(InputStream in, int count) throws IOException {
        for (int i = 0; i < count && in.read() >= 0; i++) {
            // the image's bytes
        }
    }
}
