// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends each packed request to the terminal over TCP and reads its reply: STX, the request (which
 * already ends with ETX and its LRC), an ACK back from the terminal; then the reply STX ... ETX LRC,
 * answered with ACK (or NAK and a resend, three times at most, when the LRC is wrong).
 */
class ProcessBase {
    static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;

    private final CommSetting setting;
    private ProcessTransResult transResult = new ProcessTransResult();
    private List<String> requests = new ArrayList<>();
    private final List<String> responses = new ArrayList<>();
    private MTimer timer = new MTimer();
    private volatile boolean cancelled;
    private volatile Socket socket;
    private int reportedStatus = -1;

    ProcessBase(CommSetting setting) {
        this.setting = setting;
    }

    void setTransResult(ProcessTransResult result) { transResult = result; }
    ProcessTransResult getTransResult() { return transResult; }
    void setRequestList(List<String> list) { requests = list; }

    void initTimer(MTimer timer, int timeoutMillis) {
        this.timer = timer;
        timer.start(timeoutMillis);
    }

    void CancelTrans() {
        cancelled = true;
        try {
            close();
        } catch (IOException ignored) {
        }
    }

    int GetReportedStatus() { return reportedStatus; }

    String getResponse() { return responses.isEmpty() ? "" : responses.get(0); }

    List<String> getResponses() { return responses; }

    ProcessTransResult process() {
        try {
            Socket opened = new Socket();
            socket = opened;
            opened.connect(new InetSocketAddress(setting.getDestIP(), Integer.parseInt(setting.getDestPort())), timer.remaining());
            OutputStream out = opened.getOutputStream();
            InputStream in = opened.getInputStream();
            for (String request : requests) {
                reportedStatus = 0;
                out.write(STX);
                out.write(request.getBytes("ISO-8859-1"));
                out.flush();
                if (read(opened, in) != ACK) {
                    return fail(ProcessTransResult.ProcessTransResultCode.ERROR, "SEND ERROR: NO ACK");
                }
                reportedStatus = 1;
                responses.add(readReply(opened, in, out));
            }
            transResult.Msg = "SUCC";
        } catch (SocketTimeoutException e) {
            return fail(ProcessTransResult.ProcessTransResultCode.TimeOut, "TIMEOUT");
        } catch (IOException | NumberFormatException e) {
            return fail(ProcessTransResult.ProcessTransResultCode.ERROR, cancelled ? "TRANS CANCELLED" : "CONNECT ERROR: " + e.getMessage());
        }
        return transResult;
    }

    private String readReply(Socket opened, InputStream in, OutputStream out) throws IOException {
        for (int attempt = 0; ; attempt++) {
            int b;
            do {
                b = read(opened, in);
            } while (b != STX);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            char lrc = 0;
            do {
                b = read(opened, in);
                body.write(b);
                lrc ^= (char) b;
            } while (b != ETX);
            int received = read(opened, in);
            String reply = body.toString("ISO-8859-1");
            if (received == lrc || attempt == 2) {
                out.write(ACK);
                out.flush();
                return reply + (char) received;
            }
            out.write(NAK);
            out.flush();
        }
    }

    private int read(Socket opened, InputStream in) throws IOException {
        if (timer.expired()) {
            throw new SocketTimeoutException();
        }
        opened.setSoTimeout(timer.remaining());
        int b = in.read();
        if (b < 0) {
            throw new IOException("terminal closed the connection");
        }
        return b;
    }

    private ProcessTransResult fail(ProcessTransResult.ProcessTransResultCode code, String message) {
        transResult.Code = code;
        transResult.Msg = message;
        return transResult;
    }

    void purgeAndCancel(MTimer timer) {
        timer.cancel();
    }

    void close() throws IOException {
        Socket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }
}
