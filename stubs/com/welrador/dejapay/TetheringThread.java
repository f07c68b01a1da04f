// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay;

import android.os.Handler;
import android.os.HandlerThread;

import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Relays the terminal's tethering messages to the host that it names: the socket is opened once
 * per exchange, each message is written as given and the host's reply handed back as bytes.
 */
public class TetheringThread extends HandlerThread {

    public interface TetheringCallback {
        void onSuccess(byte[] data);

        void onFailure(DejavooThrowable throwable);
    }

    private static final int TIMEOUT_MS = 30000;

    private IDejaPayLogger logger;
    private Handler handler;
    private volatile Socket socket;

    public TetheringThread(IDejaPayLogger logger) {
        super("DejavooTethering");
        this.logger = logger;
    }

    public void setLogger(IDejaPayLogger logger) {
        this.logger = logger;
    }

    public boolean isOpenedSocket() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    /** Opens the socket to host:port, over TLS unless security says none. */
    public void processConnect(final String host, final int port, final String security) {
        post(() -> {
            try {
                Socket opened = security == null || security.isEmpty() || security.equalsIgnoreCase("none")
                        ? new Socket() : SSLSocketFactory.getDefault().createSocket();
                opened.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                opened.setSoTimeout(TIMEOUT_MS);
                socket = opened;
            } catch (IOException e) {
                logger.e(e, "[TETHERING] Connect to %s:%d failed", host, port);
            }
        });
    }

    public void process(DejavooTransactionResponse.TetheringProtocol protocol, final byte[] message, DejavooPaymentType paymentType, final TetheringCallback callback) {
        post(() -> {
            Socket current = socket;
            if (current == null) {
                callback.onFailure(new DejavooThrowable("tethering socket is not open"));
                return;
            }
            try {
                OutputStream output = current.getOutputStream();
                output.write(message);
                output.flush();
                InputStream input = current.getInputStream();
                byte[] buffer = new byte[8192];
                int read = input.read(buffer);
                if (read < 0) {
                    throw new IOException("tethering host closed the connection");
                }
                byte[] reply = new byte[read];
                System.arraycopy(buffer, 0, reply, 0, read);
                callback.onSuccess(reply);
            } catch (IOException e) {
                callback.onFailure(new DejavooThrowable(e));
            }
        });
    }

    public void processDisconnect() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void finish() {
        processDisconnect();
        quitSafely();
    }

    private void post(Runnable task) {
        if (handler == null) {
            if (!isAlive()) {
                start();
            }
            handler = new Handler(getLooper());
        }
        handler.post(task);
    }
}
