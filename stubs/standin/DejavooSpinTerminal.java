// Stand-in for a Dejavoo payment terminal behind the SPIn proxy (a device, not rebuilt): a plain HTTP
// listener on 127.0.0.1 that answers /cgi.html?TerminalTransaction=<request> and ?Printer=<request>
// with SPIn reply XML computed from the request it receives. Amounts over the limit are declined; a
// Return is approved only against a sale it took (by RefId), for no more than is left of it.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each connection from TcpPeer with one HTTP reply: it reads the request line, skips the
 * headers, URL-decodes everything after the first '?', and builds SPIn-style XML by pulling tags
 * out of that text with a regex. A wrong AuthKey gives error code 2 and Printer requests just
 * succeed. A sale is approved when Amount, tip excluded, is within the limit, and amount plus tip
 * is stored under its RefId. A Return is approved while that stored balance, with 0.001 of slack,
 * covers it, and the balance is then reduced. Each approval takes the next auth code, starting at
 * 100.
 */
public final class DejavooSpinTerminal extends TcpPeer {

    private final String authKey;
    private final double limit;
    private int nextAuthCode = 100;
    private final java.util.Map<String, Double> sales = new java.util.HashMap<>();

    public DejavooSpinTerminal(String authKey, double limit) throws IOException {
        this.authKey = authKey;
        this.limit = limit;
        listen("DejavooSpinTerminal");
    }

    /** The base URL to hand the proxy transport. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    protected void exchange(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // headers are not used
        }
        String target = requestLine == null ? "" : requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        String query = URLDecoder.decode(target.substring(target.indexOf('?') + 1), "UTF-8");
        byte[] body = reply(query).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private String reply(String query) {
        String registerId = tag(query, "RegisterId");
        if (!authKey.equals(tag(query, "AuthKey"))) {
            return "<response><RegisterId>" + registerId + "</RegisterId><Message>Error</Message>"
                    + "<error>Invalid AuthKey</error><code>2</code></response>";
        }
        if (query.startsWith("Printer=")) {
            return "<response><RegisterId>" + registerId + "</RegisterId><Message>Success</Message></response>";
        }
        double amount = Double.parseDouble(tag(query, "Amount").isEmpty() ? "0" : tag(query, "Amount"));
        String tip = tag(query, "Tip").isEmpty() ? "0.00" : tag(query, "Tip");
        String refId = tag(query, "RefId");
        double total = amount + Double.parseDouble(tip);
        boolean approved;
        if ("Return".equals(tag(query, "TransType"))) {
            approved = sales.containsKey(refId) && total <= sales.get(refId) + 0.001;
            if (approved) sales.put(refId, sales.get(refId) - total);
        } else {
            approved = amount <= limit;
            if (approved && !refId.isEmpty()) sales.put(refId, total);
        }
        return "<xmp><response>"
                + "<RefId>" + tag(query, "RefId") + "</RefId>"
                + "<RegisterId>" + registerId + "</RegisterId>"
                + "<InvNum>" + tag(query, "InvNum") + "</InvNum>"
                + "<ResultCode>" + (approved ? "0" : "1") + "</ResultCode>"
                + "<RespMSG>" + (approved ? "APPROVAL" : "DECLINED") + "</RespMSG>"
                + "<Message>" + (approved ? "Approved" : "Declined") + "</Message>"
                + "<AuthCode>" + (approved ? String.valueOf(nextAuthCode++) : "") + "</AuthCode>"
                + "<PaymentType>" + tag(query, "PaymentType") + "</PaymentType>"
                + "<TransType>" + tag(query, "TransType") + "</TransType>"
                + "<ExtData>TotalAmt=" + String.format(Locale.US, "%.2f", amount) + ",Tip=" + tip + ",AcntLast4=1111</ExtData>"
                + "</response></xmp>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
