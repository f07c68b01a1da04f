/*
 * Listens on loopback TCP port 5184 for one local client at a time, relays what that client sends
 * to the service handler, and lets the service send bytes back through write. run binds first,
 * counts down the service's threadsReady latch, then alternates between accepting a client and
 * reading from it. When the client's stream ends or fails, it closes the session, dispatches an
 * empty message and goes back to accepting. cancel clears running and closes the server socket and
 * input stream to end a blocked accept or read.
 */
package com.alnolix.pclservice;

import android.os.Message;

import com.alnolix.pclservice.PclService.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class is responsible for creating an IP socket and listening to connections from other applications.
 */
public class IpServerThread extends Thread
{
    private final PclServiceCore service;

    /**
     * Listening socket, closed by cancel or when run ends.
     */
    private ServerSocket serverSocket;
    /**
     * Current client; null tells run to accept a new one.
     */
    private Socket clientSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean running;

    public IpServerThread(PclServiceCore service)
    {
        this.service = service;
        this.serverSocket = null;
        this.clientSocket = null;
        this.inputStream = null;
        this.outputStream = null;
    }

    /**
     * Closes the client socket and then the server socket, nulling each; used when binding fails
     * and when run ends.
     */
    private void closeSockets()
    {
        Logger.info("PCLSERVICELIB_2.1.00", String.format("IpThread: clean"));
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.clientSocket = null;
        }
        if (this.serverSocket != null)
        {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.serverSocket = null;
        }
    }

    /**
     * Ends the current client session by closing and nulling both streams and the client socket,
     * so the next pass in run accepts a new connection. Only the output stream is closed under
     * ipLock, the same lock write uses.
     */
    private void closeStreams()
    {
        if (this.inputStream != null)
        {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.inputStream = null;
        }
        synchronized(PclServiceCore.ipLock) {
            if (this.outputStream != null)
            {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputStream = null;
            }
        }
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.clientSocket = null;
        }
    }

    /**
     * Closing the server socket makes a blocked accept throw, and closing the input stream makes a
     * blocked read throw. The interrupt cuts short the one-second pause after a failed accept,
     * which then breaks out of the loop.
     */
    public void cancel()
    {
        running = false;
        if (this.serverSocket != null)
        {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.inputStream != null)
        {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interrupt();
    }

    /**
     * Sends len bytes to the current client under ipLock. With no client it does nothing, and an
     * IOException is only logged.
     */
    public void write(byte[] buffer, int len)
    {
        synchronized(PclServiceCore.ipLock){
            if (outputStream != null)
            try {
                outputStream.write(buffer,0,len);
            } catch (IOException e) {
                Logger.info("PCLSERVICELIB_2.1.00", "IpThread: write IOException");
            }
        }
    }

    @Override
    public void run()
    {
        Logger.info("PCLSERVICELIB_2.1.00", "IpThread: Started");

        try
        {
            this.serverSocket = new ServerSocket();
            // Reuse-address only takes effect if set before bind. It lets a new instance bind port
            // 5184 again soon after an earlier one closed.
            this.serverSocket.setReuseAddress(true);
            this.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5184));
        }
        catch (IOException e)
        {
            Logger.warn("PCLSERVICELIB_2.1.00", "IpThread: new ServerSocket failed");
            closeSockets();
            return;
        }
        // Signals the waiting connection thread only after the bind has succeeded.
        this.service.threadsReady.countDown();

        this.running = true;
        while (this.running)
        {
            int bytes;
            // New buffer for each pass, so each dispatched message holds its own bytes.
            byte[] buffer = new byte[8192];
            if (this.clientSocket == null)
            {
                if (this.serverSocket != null)
                {
                    try {
                        this.clientSocket = this.serverSocket.accept();
                    } catch (IOException e) {
                        // Also reached after cancel closes the server socket; the pause that
                        // follows then ends early through the interrupt.
                        e.printStackTrace();
                        try {
                            this.sleep(1000);
                        }
                        catch (InterruptedException e2)
                        {
                            Thread.currentThread().interrupt();
                            Logger.info("PCLSERVICELIB_2.1.00", "IpThread: Interrupted");
                            break;
                        }
                    }
                    if (this.clientSocket != null)
                    {
                        Logger.info("PCLSERVICELIB_2.1.00", "IpThread: Connection accepted");
                        try {
                            // Get the client socket input and output streams
                            inputStream = this.clientSocket.getInputStream();
                            outputStream = this.clientSocket.getOutputStream();
                        } catch (IOException e) { e.printStackTrace(); }
                    }
                }
            }
            // With no client yet, because accept failed, the loop goes straight back to accepting.
            if (this.inputStream != null)
            {
                Message readMsg;
                try {
                    bytes = this.inputStream.read(buffer);
                    // -1 means the client closed its side.
                    if (bytes == -1)
                    {
                        Logger.info("PCLSERVICELIB_2.1.00", "IpThread: End of stream");
                        closeStreams();
                        // Message 4920 carries no data. Like 4919, whose arg1 is the byte count
                        // and obj the buffer, it is handled synchronously on this thread.
                        readMsg = this.service.handler.obtainMessage(4920);
                        this.service.handler.dispatchMessage(readMsg);
                    }
                    else
                    {
                        readMsg = this.service.handler.obtainMessage(4919, bytes, -1, buffer);
                        this.service.handler.dispatchMessage(readMsg);
                    }
                } catch (IOException e) {
                    Logger.info("PCLSERVICELIB_2.1.00", "IpThread: IOException(read)");
                    closeStreams();
                    readMsg = this.service.handler.obtainMessage(4920);
                    this.service.handler.dispatchMessage(readMsg);
                }
            }
        }
        // Runs once the loop ends, through cancel or an interrupted pause.
        closeSockets();
        Logger.info("PCLSERVICELIB_2.1.00", "IpThread: Ended");

    }

}
