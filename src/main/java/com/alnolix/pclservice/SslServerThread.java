/*
 * Runs a TLS server on serverPort that relays each accepted client to a plain TCP port on the
 * local host. run first builds the SSL context from a PKCS12 asset, then binds the server socket,
 * then accepts one client at a time; for each it starts a BridgeThread for the local-to-client
 * direction and itself copies client bytes into the bridge's os. The two threads share the public
 * is and os streams, clientSocket and the volatile running flag, which each loop rechecks after
 * its next timeout, read or retry. shutdown closes everything once the accept loop ends.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.util.Log;

import com.alnolix.pclutil.DeviceInfo2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SslServerThread extends Thread {
    /**
     * Also read by BridgeThread for its log lines.
     */
    int serverPort;
    private int bridgePort;
    SSLServerSocket serverSocket = null;
    /**
     * Current TLS client; replaced on each accept, and closed by BridgeThread when the local side
     * ends.
     */
    SSLSocket clientSocket = null;

    /**
     * volatile so that a write through setRunning from another thread is seen by this thread's
     * loops and by every BridgeThread that polls getRunning.
     */
    private volatile Boolean running = true;

    private DeviceInfo2 deviceInfo;
    private SSLServerSocketFactory serverSocketFactory = null;

    /**
     * Stream to the TLS client; BridgeThread writes local bytes into it and stops if it is null.
     */
    public DataOutputStream os;
    public DataInputStream is;
    Context context;

    public SslServerThread(Context context, DeviceInfo2 deviceInfo, int serverPort, int bridgePort) {
        this.context = context;
        this.deviceInfo = deviceInfo;

        serverSocketFactory = null;
        this.serverPort = serverPort;
        this.bridgePort = bridgePort;
    }

    private boolean initSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            KeyStore ks = KeyStore.getInstance("PKCS12");

            // The keystore is read from an asset whose file name is deviceInfo.getName(), and
            // deviceInfo.getAddress() serves as both the store password here and the key password
            // in kmf.init.
            InputStream ksStream = context.getAssets().openFd(deviceInfo.getName()).createInputStream();
            try {
                ks.load(ksStream, deviceInfo.getAddress().toCharArray());
            } finally {
                ksStream.close();
            }

            kmf.init(ks, deviceInfo.getAddress().toCharArray());

            // Passing null trust managers makes SSLContext use the platform defaults; only the key
            // managers come from the loaded store.
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

            serverSocketFactory = sslContext.getServerSocketFactory();

            // Any failure above lands in the catch and returns false, and run then stops without
            // opening a socket.
            return true;
        } catch (Exception e) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) initSslContext Exception: ", serverPort)+Log.getStackTraceString(e));

            return false;
        }
    }

    private boolean createSslServerSocket() {
        // Retries only on BindException, for example when the port is still held by another
        // socket; any other exception returns false and ends run, and clearing running during a
        // retry also returns false.
        while (running) {
            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) CREATE sslServerSocket", serverPort));
            try {
                serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket();
                String[] enabledProtocols = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
                serverSocket.setEnabledProtocols(enabledProtocols);
                // Address reuse has to be set before bind so a restarted server can take a port
                // still in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                // A 1000 ms accept timeout makes accept throw SocketTimeoutException each second
                // so run can recheck running.
                serverSocket.setSoTimeout(1000);
                serverSocket.bind(new InetSocketAddress(serverPort));

                return true;
            } catch (BindException e) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) createSslServerSocket BindException: ", serverPort)+Log.getStackTraceString(e));

                try {
                    if (serverSocket != null){
                        serverSocket.close();
                    }
                } catch (java.io.IOException ioe) {
                    PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) IOException: ", serverPort)+Log.getStackTraceString(ioe));
                }

                try {
                    sleep(1000);
                } catch (java.lang.InterruptedException ie) {
                }
            } catch (Exception ne) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) createSslServerSocket Exception: ", serverPort)+Log.getStackTraceString(ne));

                return false;
            }
        }

        return false;
    }

    private void closeSslSocket() {
        try {
            if (clientSocket != null) {
                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) CLOSE sslSocket", serverPort));
                clientSocket.close();
            }
        } catch (java.io.IOException ioe) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) IOException: ", serverPort) + Log.getStackTraceString(ioe));
        }
    }

    private void closeStreams(){
        try {
            if (os != null){
                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) CLOSE os", serverPort));
                os.close();
            }
        } catch (IOException e){
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) IOException: ", serverPort)+Log.getStackTraceString(e));
        }

        try {
            if (is != null){
                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) CLOSE is", serverPort));
                is.close();
            }
        } catch (IOException e){
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) IOException", serverPort)+Log.getStackTraceString(e));
        }
    }

    /**
     * Each close has its own catch, so a failure closing the streams or client socket does not
     * skip closing the listening socket.
     */
    private void shutdown() {
        closeStreams();
        closeSslSocket();

        try {
            if (serverSocket != null) {
                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) CLOSE sslServerSocket", serverPort));
                serverSocket.close();
            }
        } catch (java.io.IOException ioe) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) IOException", serverPort) + Log.getStackTraceString(ioe));
        }
    }

    public Boolean getRunning() {
        return running;
    }

    public void setRunning(Boolean r) {
        running = r;
    }

    public void run() {
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) START THREAD", serverPort));
        if (initSslContext() == false) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) STOP due to unrecoverable error", serverPort));

            return;
        }

        if (createSslServerSocket() == false) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) STOP due to unrecoverable error", serverPort));

            return;
        }

        while (running) {
            try {
                clientSocket = (SSLSocket)serverSocket.accept();
            } catch (SocketTimeoutException se) {
                // No client this second: loop back to recheck running.
                continue;
            } catch (Exception e) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) Exception: ", serverPort)+Log.getStackTraceString(e));

                // Any other accept failure leaves the loop and goes to shutdown.
                break;
            }
            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) ACCEPTED", serverPort));

            try {
                // A 5000 ms read timeout lets the relay loop below wake at least every five
                // seconds to recheck running and whether the bridge is still alive.
                clientSocket.setSoTimeout(5000);

                os = new DataOutputStream(clientSocket.getOutputStream());
                is = new DataInputStream(clientSocket.getInputStream());
            } catch (Exception e){
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) Exception: ", serverPort)+Log.getStackTraceString(e));

                // Stream setup failed: release this client, wait a second and go back to accept.
                closeStreams();
                closeSslSocket();

                try{
                    sleep(1000);
                }catch  (InterruptedException ie){
                    Log.e("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) Exception", serverPort), ie);
                }

                continue;
            }

            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) START BRIDGE on port %d", serverPort, bridgePort));
            // A new BridgeThread is started per client and connects to bridgePort by itself, so
            // bridgeThread.os can still be null during the first reads below.
            BridgeThread bridgeThread = new BridgeThread(bridgePort, this);
            bridgeThread.start();

            // Exits when running is cleared or the bridge thread has ended; in the latter case the
            // bridge's finally block has already closed is and clientSocket.
            while ((running) && (clientSocket != null) && bridgeThread.isAlive()) {
                try {
                    byte[] buffer = new byte[1024];

                    int len = is.read(buffer);
                    // -1 means the TLS client closed its side; it is turned into an exception to
                    // reach the shared teardown in the catch.
                    if (len < 0) {
                        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) READ len=%d", serverPort, len));
                        throw new Exception();
                    }
                    if ((bridgeThread.os != null) && (len > 0)) {
                        bridgeThread.os.write(buffer, 0, len);
                    }
                } catch (SocketTimeoutException se) {
                    // Timeout with no client data: loop to recheck running and bridge liveness.
                    continue;
                } catch (Exception e) {
                    PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) Exception: ", serverPort) + Log.getStackTraceString(e));

                    try {
                        // Closing the bridge's input makes its blocking read throw, so the bridge
                        // runs its finally and closes the local connection; interrupt alone does
                        // not wake a blocking socket read.
                        if (bridgeThread.is != null) {
                            bridgeThread.is.close();
                        }
                    } catch (Exception ex) {
                        PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) Exception: ", serverPort) + Log.getStackTraceString(ex));
                    }

                    PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", serverPort));
                    bridgeThread.interrupt();

                    closeStreams();
                    closeSslSocket();
                    break;
                }
            }

            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) STOP BRIDGE", serverPort));
        }

        // Reached once running is cleared or accept fails, and also closes the last client's
        // streams if they are still open.
        shutdown();

        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d) STOP THREAD", serverPort));
    }
}
