// Stand-in for a Greenlight payment terminal on the LAN (a device, not rebuilt): a TCP listener on
// 127.0.0.1 that reads one <TransRequest> of child elements per connection and answers with one line,
// <TransResponse>: a sale (TransactionType 1) up to the limit is approved under a new TransID, above it
// declined; a refund (2) is approved when OriTransID names an approved sale whose amount left covers
// it, else an ErrorMsg. Amount, InvoiceNo and TransactionType are echoed from the request.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GreenlightTerminal extends TcpPeer {

    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>|<(\\w+)/>");

    private final BigDecimal limit;
    private final Map<String, BigDecimal> salesLeft = new HashMap<>();
    private int nextTransId = 1000;

    public GreenlightTerminal(BigDecimal limit) throws IOException {
        this.limit = limit;
        listen("GreenlightTerminal");
    }

    @Override
    protected void exchange(Socket socket) throws IOException {
        String request = readRequest(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        out.write((answer(request) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readRequest(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            text.append((char) b);
            if (text.indexOf("</TransRequest>") >= 0) break;
        }
        return text.toString();
    }

    private synchronized String answer(String request) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = ELEMENT.matcher(request);
        while (matcher.find()) {
            if (matcher.group(1) != null) fields.put(matcher.group(1), matcher.group(2));
            else fields.put(matcher.group(3), "");
        }
        BigDecimal amount = new BigDecimal(fields.getOrDefault("Amount", "0"));
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("TransactionType", fields.get("TransactionType"));
        reply.put("InvoiceNo", fields.get("InvoiceNo"));
        reply.put("Amount", amount.toPlainString());
        switch (fields.getOrDefault("TransactionType", "")) {
            case "1":
                if (amount.compareTo(limit) > 0) {
                    reply.put("ResponseCode", "Declined");
                } else {
                    String transId = String.valueOf(nextTransId++);
                    salesLeft.put(transId, amount);
                    reply.put("ResponseCode", "Approved");
                    reply.put("TransID", transId);
                }
                break;
            case "2":
                BigDecimal left = salesLeft.get(fields.get("OriTransID"));
                if (left == null || left.compareTo(amount) < 0) {
                    reply.put("ErrorMsg", left == null ? "Unknown OriTransID" : "Amount exceeds the sale");
                } else {
                    salesLeft.put(fields.get("OriTransID"), left.subtract(amount));
                    reply.put("ResponseCode", "Approved");
                    reply.put("TransID", String.valueOf(nextTransId++));
                }
                break;
            default:
                reply.put("ErrorMsg", "Unsupported TransactionType");
        }
        StringBuilder xml = new StringBuilder("<TransResponse>");
        reply.forEach((name, value) -> xml.append('<').append(name).append('>')
                .append(value == null ? "" : value).append("</").append(name).append('>'));
        return xml.append("</TransResponse>").toString();
    }
}
