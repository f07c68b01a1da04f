/*
 * Opens an outgoing RFCOMM connection to the terminal whose address the service reports, reads
 * from it until the link drops, and repeats while running. connect2 tries a socket created by
 * reflection and then a standard SPP socket, and stores in shared preferences which one worked so
 * later attempts go straight to it. Once connected, run starts the IP server and bridge threads,
 * waits on the service's latch, and passes each chunk it reads to the service handler. Socket and
 * stream state is guarded by PclServiceCore.socketLock, which write also takes, and cancel ends
 * the loop by clearing running, closing the link and interrupting.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclservice.PclService.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * This class is responsible for creating an outgoing Bluetooth connection and managing the connection.
 */
class BluetoothThread extends Thread
{
    /**
     * Shared service: supplies the adapter, terminal address, handler, latch and sibling thread
     * fields, and holds the connected flag this thread updates.
     */
    private final PclServiceCore service;

    /**
     * Remote device looked up from the terminal address on each outer loop pass and used by
     * connect2.
     */
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * True when there is no open socket to close. closeSocketIfOpen checks and sets it so each
     * socket is closed once, and connect2 clears it when it creates a socket.
     */
    private boolean socketClosed = true;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean running;
    /**
     * Exponent for the reconnect delay in run; capped at 3 and reset to 0 after a successful
     * connection.
     */
    private int retryCount;

	/**
	 * Uses commit(), which writes synchronously on this thread, so the value is saved before
	 * connect2 goes on; getConnectMode reads it back at the start of run.
	 */
	private void storeConnectMode(int connectMode)
    {
        Context context = service.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences( "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ConnectMode", connectMode);
        editor.commit();
    }

    /**
     * Closes in two steps. On API level 17 and up it first releases the socket's inner local
     * socket and file descriptor through cleanCloseFix2, then it always calls close(). Each step
     * logs and swallows its own exception, so a failure in the first step still lets close() run;
     * null is ignored.
     */
    private static void closeSocket(BluetoothSocket socket)
    {
        if (socket == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                cleanCloseFix2(socket);
            } catch (Exception e) {
                Logger.error("PCLSERVICELIB_2.1.00", "Exception during BluetoothSocket close bug fix: " + e.toString());
            }
        }
        try {
            socket.close();
        } catch (Exception e) {
            Logger.error("PCLSERVICELIB_2.1.00", "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    /**
     * Locks the BluetoothSocket instance, reads its private mSocket and mPfd fields by reflection,
     * and closes and nulls each one that is non-null. A reflection failure is logged and that step
     * is skipped. IOExceptions from shutdown or close propagate to closeSocket, which logs them.
     */
    private static void cleanCloseFix2(BluetoothSocket thisBsInsecure) throws IOException
    {
        synchronized(thisBsInsecure){
            // 1) to be sure that any call blocked in a read() is interrupted
            /// get the private field mSocket in BluetoothSocket
            Field fSocket = null;
            LocalSocket socket = null;
            try {
                fSocket = thisBsInsecure.getClass().getDeclaredField("mSocket");
                fSocket.setAccessible(true);
                socket = (LocalSocket) fSocket.get(thisBsInsecure);
            } catch (Exception e) {
                Logger.error("PCLSERVICELIB_2.1.00", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            if (socket!=null) {
                    // to interrupt the blocking read call
                socket.shutdownInput();
                    // we terminate also the output...
                socket.shutdownOutput();
                socket.close();
                // fSocket is non-null here, because socket can only be set after the field lookup
                // has succeeded.
                try {fSocket.set(thisBsInsecure,null);}
                catch (Exception e) {
                    Logger.error("PCLSERVICELIB_2.1.00", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            // 2) to interrupt if we are in the read method
            Field fPfd = null;
            ParcelFileDescriptor pfd = null;
            try {
                fPfd = thisBsInsecure.getClass().getDeclaredField("mPfd");
                fPfd.setAccessible(true);
                pfd = (ParcelFileDescriptor) fPfd.get(thisBsInsecure);
            } catch (Exception e) {
                Logger.error("PCLSERVICELIB_2.1.00", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            if (pfd!=null) {
                pfd.close();
                // pfd can only be non-null if the mPfd lookup succeeded, so fPfd is set.
                try {fPfd.set(thisBsInsecure,null);}
                catch (Exception e) {
                    Logger.error("PCLSERVICELIB_2.1.00", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    BluetoothThread(PclServiceCore service)
    {
        this.service = service;
    }

    /**
     * Creates a fresh two-count latch, starts a new IpServerThread and BridgeThread that replace
     * any earlier ones in the service, and blocks on the latch. IpServerThread counts down once,
     * after its server socket is bound. An interrupt while waiting is only printed, so the read
     * loop starts anyway.
     */
    private void startConnectedThreads()
    {
        service.threadsReady = new CountDownLatch(2);
        service.ipThread = new IpServerThread(service);
        service.ipThread.start();
        service.bridgeThread = service.new BridgeThread(service.clientConnection);
        service.bridgeThread.start();

        // waiting until all threads are ready or at least one stop
        try {
            service.threadsReady.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.info("PCLSERVICELIB_2.1.00", "manageConnectedSocket Threads running");

    }

    /**
     * Cancels each sibling thread only if it exists and is still alive; when neither was started
     * this does nothing.
     */
    private void stopConnectedThreads()
    {
        if ((service.bridgeThread != null) && (service.bridgeThread.isAlive()))
            service.bridgeThread.cancel();

        if ((service.ipThread != null) && (service.ipThread.isAlive()))
            service.ipThread.cancel();

    }

    /**
     * Which socket kind to use. 0 means not yet known, so both are tried; 1 means the reflection
     * socket worked; 2 means the SPP socket worked. Loaded from preferences in run and updated by
     * connect2.
     */
    int connectMode = 0;

    /**
     * Returns the stored mode, or 0 when none has been saved yet.
     */
    private int getConnectMode()
    {
        Context context = service.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences( "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        return pref.getInt("ConnectMode", 0);
    }

    /**
     * Returns whether a connection was made and leaves the same result in service.connected. Trace
     * with mode 0: the reflection socket is created but connect fails, so it is closed. Mode stays
     * 0, which is not 1, so after a 1 s pause the SPP socket is tried; on success mode becomes 2
     * and is stored, and the next call skips the first path. With mode 1 and a failed connect, the
     * second path is skipped and the call returns false.
     */
    private boolean connect2()
    {
        // Mode value recorded when the first path succeeds.
        int connectMode2 = 1;
        service.connected = false;
        // Mode 2 skips the reflection path and goes straight to the SPP socket below.
        if (connectMode != 2)  //create socket with reflection
        {
            try
            {
                //get the hidden createInsecureRfcommSocket method
                Class<? extends BluetoothDevice> cls = device.getClass();
                Class<?>[] parameterTypes = new Class<?>[]{int.class};
                Method m = cls.getMethod("createInsecureRfcommSocket", parameterTypes);
                try
                {
                    // Invokes the method by reflection with the int argument 7.
                    socket =  (BluetoothSocket)m.invoke(device, Integer.valueOf(7));
                    socketClosed = false;
                }
                catch (Exception e)
                {
                    Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    // A stored mode that fails at socket creation is reset to 0 and saved. That
                    // also makes the check below true, so the SPP socket is tried in this same
                    // call.
                    if (connectMode != 0)
                    {
                        connectMode = 0;
                        storeConnectMode(connectMode);
                    }
                }
            }
            catch (Exception e) {
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (connectMode != 0)
                {
                    connectMode = 0;
                    storeConnectMode(connectMode);
                }
            }
            if (socket != null)
            {
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Trying to connect(1)");
                try
                {
                    socket.connect();
                    service.connected = true;
                    // Only a first success from mode 0 is recorded; a mode already stored is left
                    // unchanged.
                    if (connectMode == 0)
                    {
                        connectMode = connectMode2;
                        storeConnectMode(connectMode2);
                    }
                }
                catch (IOException connectException)
                {
                    Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Connection failed(1)");

                    // Goes through the socketClosed guard, so a later disconnect does not close
                    // this socket a second time.
                    closeSocketIfOpen();
                }
            }
        }
        // Runs when the first path is not the remembered choice and has not connected: mode 0,
        // mode 2, or a mode just reset to 0.
        if ((connectMode != connectMode2) && (!service.connected))
        {
            try {
                this.sleep(1000L);
            }
            catch (InterruptedException e)
            {
                // The restored interrupt flag makes the next sleep in run throw, which ends run's
                // outer loop.
                Thread.currentThread().interrupt();
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Interrupted");

                return false;
            }
            try
            {
                socketClosed = false;
                // Standard RFCOMM socket for the service's SPP UUID.
                socket = (device.createRfcommSocketToServiceRecord(PclServiceCore.sppUuid));
            }
            catch (IOException localIOException1)
            {
                localIOException1.printStackTrace();
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Failed to create socket(2)");
            }
            if (this.socket != null)
            {
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Trying to connect(2)");
                try
                {
                    this.socket.connect();
                    this.service.connected = true;
                    if (this.connectMode == 0)
                    {
                        this.connectMode = 2;
                        storeConnectMode(2);
                    }
                }
                catch (IOException connectException)
                {
                    Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Connection failed(2)");

                    closeSocketIfOpen();
                }
            }
        }
        if (this.service.connected) {
            Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Connection succeeded");
        }
        return this.service.connected;
    }

    /**
     * Tears the link down in order: the input stream (its reference is kept), then the output
     * stream, which is nulled so write becomes a no-op, then the socket. Last it clears
     * service.connected, so the read loop in run exits at its next check.
     */
    private void disconnect()
    {
        closeInputStream();
        synchronized(PclServiceCore.socketLock) {
            if (this.outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputStream = null;
            }
        }
        closeSocketIfOpen();
        this.service.connected = false;

    }

    /**
     * Closes each created socket at most once. socketClosed is set after closing and is cleared
     * only when connect2 makes a new socket. Holding socketLock keeps this in step with write and
     * disconnect.
     */
    private void closeSocketIfOpen() {
        synchronized (PclServiceCore.socketLock) {
            if (socket != null && !socketClosed) {
                closeSocket(socket);
                socketClosed = true;
            }
        }
    }

    /**
     * Clears running first so the loops in run see it, then disconnects, which closes the streams
     * and socket that run reads from, then interrupts to cut short any sleep.
     */
    void cancel()
    {
        Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Cancelling...");
        running = false;
        disconnect();
        interrupt();
    }

    /**
     * Writes len bytes from offset 0 under socketLock. It does nothing while outputStream is null
     * and only logs an IOException, so the caller cannot tell whether the bytes went out.
     */
    public void write(byte[] buffer, int len)
    {
        synchronized(PclServiceCore.socketLock){
            if (outputStream != null)
                try {
                    outputStream.write(buffer,0,len);
                } catch (IOException e)
                {
                    Logger.info("PCLSERVICELIB_2.1.00", "BtThread: write IOException (stream closed)");
                }
        }
    }

    /**
     * Closes under socketLock without nulling the reference; an IOException is printed and
     * ignored.
     */
    public void closeInputStream()
    {
        synchronized (PclServiceCore.socketLock) {
            if (this.inputStream != null)
            {
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Outer loop: wait for a configured terminal address, polling each second, then connect. On
     * failure it backs off and retries; on success it takes the socket's streams, starts the
     * sibling threads and reads until the link drops or cancel runs, then goes back to reconnect.
     * When the outer loop ends, the link and sibling threads are torn down.
     */
    public void run()
    {
        Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Started");
        service.bluetoothAdapter.cancelDiscovery();

        running = true;
        connectMode = getConnectMode();
        retryCount = 0;
        while (running)
        {
            service.terminalAddress = service.getTerminalAddress();
            while ((service.terminalAddress == null) && (running))
            {
                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: No terminal configured!");

                // An interrupt here is only printed; running is checked again right after.
                try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}

                if (!running)
                    break;
                service.terminalAddress = service.getTerminalAddress();
            }


            if (!running)
                break;

            device = service.bluetoothAdapter.getRemoteDevice(service.terminalAddress);
            boolean connected = connect2();
            if (!connected)      //try to reconnect with an exponential backoff and retries times limit
            {
                try {
                    // Delay is 1000 * 2^retryCount ms: retryCount 0 gives 1 s, 1 gives 2 s, 2
                    // gives 4 s, and from 3 on it stays at 8 s.
                    sleep((long) (1000 * Math.pow(2,retryCount)));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the outer loop, so no further
                    // reconnects are tried.
                    Thread.currentThread().interrupt();
                    Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Interrupted");
                    break;
                }
                if(retryCount < 3) retryCount++;
            } else {
                retryCount = 0;
                String machinestring = null;
                boolean needMoreLoops = true;
                // cancel may have run during connect2. In that case no threads start, and the
                // inner loop only logs once and then exits.
                if (running) {
                    // Get the BluetoothSocket input and output streams
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    } catch (IOException e) {
                    }
                    startConnectedThreads();
                } else {
                    needMoreLoops = false;
                    machinestring = "BtThread: Cancelled";
                }
                // Left only through the break below, once running or service.connected is false.
                // When needMoreLoops is false the pass only logs machinestring and then goes back
                // to that check.
                while (true)
                {
                    if (needMoreLoops)
                    {
                        if (!(running && this.service.connected))
                            break;
                        int bytes;
                        // A new 8 KB buffer for each read, so each dispatched message keeps its
                        // own data.
                        byte[] buffer = new byte[8192];
                        // null if getting the streams failed
                        if (inputStream != null) {
                            try {
                                bytes = inputStream.read(buffer);
                            } catch (IOException e) {
                                Logger.info("PCLSERVICELIB_2.1.00", "BtThread: read IOException (stream closed)");
                                bytes = -1;
                            }
                        } else
                            bytes = -1;
                        // End of stream or read error: tear down, stop the sibling threads and
                        // pause 2 s. The next pass then breaks, because disconnect cleared
                        // service.connected.
                        if (bytes == -1) {
                            Logger.info("PCLSERVICELIB_2.1.00", "BtThread: read returns -1 (end stream)");
                            disconnect();
                            stopConnectedThreads();     // stop other threads
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                // An interrupt during the pause is logged on the next pass; the
                                // interrupt flag is not restored.
                                needMoreLoops = false;
                                machinestring = "BtThread: interrupted";
                            }
                        } else {
                            // Send the obtained bytes to the service handler
                            Message readMsg = this.service.handler.obtainMessage(4944, bytes, -1, buffer);
                            // dispatchMessage handles the message at once on this thread rather
                            // than queuing it; arg1 carries the byte count and obj the buffer.
                            this.service.handler.dispatchMessage(readMsg);
                        }
                    } else {
                        Logger.info("PCLSERVICELIB_2.1.00", machinestring);
                        needMoreLoops = true;
                    }
                }
            }
        }  // end while running ...
        // Teardown on every way out of the loop; both calls cope with a link and threads that are
        // already closed.
        disconnect();

        stopConnectedThreads();

		Logger.info("PCLSERVICELIB_2.1.00", "BtThread: Ended");
    }
}
