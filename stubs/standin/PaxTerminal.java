// Stand-in for a PAX payment terminal on the LAN (a device, not rebuilt): a TCP listener on 127.0.0.1
// that speaks the framing of the POSLink stand-in (STX message ETX LRC, ACK/NAK) and answers each
// payment command (T00, T02, ...) with its reply (T01, T03, ...): approved up to the limit in cents,
// declined above it, with host, amount, account and trace parts computed from the request. Other
// commands get their reply code with result 000000.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PaxTerminal extends TcpPeer {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    private static final String FS = "\u001c", US = "\u001f";

    private final long limitCents;
    private int nextRef = 1;

    public PaxTerminal(long limitCents) throws IOException {
        this.limitCents = limitCents;
        listen("PaxTerminal");
    }

    @Override
    protected void exchange(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String request;
        while ((request = readFrame(in, out)) != null) {
            byte[] reply = frame(reply(request.split(FS, -1)));
            do {
                out.write(reply);
                out.flush();
            } while (in.read() == NAK);
        }
    }

    /** The next message without its framing, ACKed; null at the end of the connection. */
    private static String readFrame(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int b;
            do {
                b = in.read();
                if (b < 0) {
                    return null;
                }
            } while (b != STX);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int lrc = 0;
            while ((b = in.read()) != ETX) {
                if (b < 0) {
                    return null;
                }
                body.write(b);
                lrc ^= b;
            }
            lrc ^= ETX;
            boolean good = in.read() == lrc;
            out.write(good ? ACK : NAK);
            out.flush();
            if (good) {
                return body.toString("ISO-8859-1");
            }
        }
    }

    private String reply(String[] fields) {
        String command = fields[0];
        String replyCommand = command.substring(0, 1) + String.format("%02d", Integer.parseInt(command.substring(1, 3)) + 1);
        if (!command.startsWith("T") || fields.length < 6) {
            return String.join(FS, replyCommand, "1.28", "000000", "OK");
        }
        String[] amounts = fields[3].split(US, -1);
        long amount = amounts[0].isEmpty() ? 0 : Long.parseLong(amounts[0]);
        String ecrRef = fields[5].split(US, -1)[0];
        boolean approved = amount <= limitCents;
        String ref = String.valueOf(nextRef++);
        String host = String.join(US, approved ? "APPROVAL" : "DECLINE", approved ? "APPROVED" : "DECLINED",
                approved ? "A" + (100000 + Long.parseLong(ref)) : "", "00", ref);
        String approvedAmount = approved ? String.valueOf(amount) : "0";
        return String.join(FS, replyCommand, "1.28", approved ? "000000" : "000100", approved ? "OK" : "DECLINE",
                host, fields[2], String.join(US, approvedAmount, ""), String.join(US, "1111", "", "", "", "", "", "01"),
                String.join(US, ref, ecrRef, "20260101120000"));
    }

    private static byte[] frame(String message) {
        byte[] body = (message + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
        int lrc = 0;
        for (byte b : body) {
            lrc ^= b & 0xff;
        }
        byte[] framed = new byte[body.length + 2];
        framed[0] = STX;
        System.arraycopy(body, 0, framed, 1, body.length);
        framed[framed.length - 1] = (byte) lrc;
        return framed;
    }
}
