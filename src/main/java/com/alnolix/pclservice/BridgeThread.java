/*
 * Copies bytes from a local TCP port back to the TLS client held by an SslServerThread, forming
 * the local-to-client half of a two-way relay. It retries a connection to the given port on the
 * local host once a second while the server's running flag is set, then forwards each chunk it
 * reads to the server's os stream. It shares the server's is, os and clientSocket fields, and the
 * server writes client bytes into this thread's os, so closing either side's streams ends both
 * copy loops.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class BridgeThread extends Thread {
    /**
     * Local port that run connects to on InetAddress.getLocalHost().
     */
    private int port;
    /**
     * Public so the server thread can close it, which makes the blocking read in run throw and
     * ends this bridge.
     */
    public DataInputStream is;
    /**
     * Stays null until the local connection succeeds; the server thread checks it for null before
     * writing client bytes here.
     */
    public DataOutputStream os;
    public SslServerThread server;

    public BridgeThread(int port, SslServerThread server) {
        this.port = port;
        this.server = server;
    }

    public void run() {
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) START THREAD", server.serverPort, port));

        Socket socket = null;

        try {
            // Retry connecting to the local port while the server is running
            while (server.getRunning()) {
                try {
                    socket = new Socket(InetAddress.getLocalHost(), port);
                    PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName() + String.format("(%d<->%d) CONNECTED", server.serverPort, port));

                    break;
                } catch (IOException e){
                    PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) IOException: ", server.serverPort, port)+Log.getStackTraceString(e));

                    try{
                        // A failed attempt waits one second, so a port that never opens costs one
                        // retry per second until the server's running flag is cleared.
                        sleep(1000);
                    }catch  (InterruptedException ie){
                    }
                }
            }

            // Stopped before a connection was made: nothing to bridge
            if (socket != null) {
                is = new DataInputStream(socket.getInputStream());
                os = new DataOutputStream(socket.getOutputStream());

                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) START BRIDGE", server.serverPort, port));

                while (server.getRunning() && (socket != null)) {
                    byte[] b;
                    int len;

                    b = new byte[1024];

                    // read blocks until data arrives, returns at most 1024 bytes, or returns -1 at
                    // end of stream; no timeout is set on this socket, so only data, end of stream
                    // or a close from the other thread ends the wait.
                    len = is.read(b);

                    // The server's os is null before its first accepted client; either that or end
                    // of stream is turned into an IOException so the catch and finally blocks do
                    // the shared cleanup.
                    if ((server.os == null) || (len <= 0)) {
                        if (server.os == null) {
                            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) BRIDGE EXCEPTION os == null", server.serverPort, port));
                        } else {
                            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) BRIDGE EXCEPTION len=%d", server.serverPort, port, len));
                        }

                        throw new IOException();
                    } else {
                        server.os.write(b, 0, len);
                    }
                }

                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) STOP BRIDGE", server.serverPort, port));
            }
        } catch (IOException e) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) IOException: ", server.serverPort, port)+Log.getStackTraceString(e));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) IOException: ", server.serverPort, port)+Log.getStackTraceString(ioe));
            }

            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) Exception: ", server.serverPort, port)+Log.getStackTraceString(e));
            }

            // Closing the server's input and client socket makes the server thread's blocked read
            // fail, so it leaves its relay loop and goes back to accept; without this a local-side
            // disconnect would leave the TLS client connected.
            try {
                if (server.is != null) {
                    server.is.close();
                }

                if (server.clientSocket != null) {
                    server.clientSocket.close();
                }
            } catch (Exception e) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) Exception: ", server.serverPort, port)+Log.getStackTraceString(e));
            }

            try {
                if (socket != null) {
                    socket.close();
                }

                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) Socket closed", server.serverPort, port));
            } catch (IOException e) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) Exception:", server.serverPort, port)+Log.getStackTraceString(e));
            }
        }

        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", this.getClass().getName()+String.format("(%d<->%d) STOP THREAD", server.serverPort, port));
    }
}
