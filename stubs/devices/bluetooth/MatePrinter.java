// Stand-in for a Mate Bluetooth receipt printer at the far end of its serial (SPP) link: it reads
// what the host writes, obeys the ESC ! n (print mode) and ESC a n (alignment) commands by dropping
// them, and keeps each line feed-ended text line, decoded as GBK.
package devices.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MatePrinter {

    private final List<String> lines = new ArrayList<>();

    /** Reads the link until it closes, on a thread of its own. */
    public MatePrinter(InputStream link) {
        Thread reader = new Thread(() -> read(link), "MatePrinter");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private void read(InputStream link) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            for (int b = link.read(); b >= 0; b = link.read()) {
                if (b == 0x1B) {
                    link.read();
                    link.read();
                } else if (b == '\n') {
                    synchronized (this) {
                        lines.add(new String(line.toByteArray(), Charset.forName("GBK")));
                    }
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException closed) {
            // the host closed the link
        }
    }
}
