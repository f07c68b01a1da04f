/*
 * Links to the serial port that matches the stored companion device and relays what it reads to
 * the service handler. run waits until the device manager reports a stored companion name, then
 * until one of its serial port path prefixes starts that name, polling each second. It then takes
 * the SerialPort owned by the matching device, starts the IP and bridge threads, and polls the
 * port's input, dispatching data until a read fails or cancel runs, after which it starts over.
 * write2 and closeSerialPort both take the static lock, so a write cannot run while the port is
 * being closed.
 */
package com.alnolix.pclservice;

import android.os.Message;

import android_serialport_api.lib.SerialPort;

import com.alnolix.pclservice.PclService.Logger;
import com.alnolix.pclutil.PclDeviceManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * This class is responsible for creating and managing the connection
 * to a device's serial interface.
 * (Using external library 'android-serialport-API')
 */
class SerialPortThread extends Thread
{
    private final PclServiceCore service;

    /**
     * Prefix that matched the companion name; passed to getSerialPortDevice and cleared on close.
     */
    private String portPrefix = null;

    private PclDeviceManager.SerialPortDevice connection = null;

    /**
     * Set by connectSerialPort and cleared by closeSerialPort; the read loop in run continues only
     * while it is true.
     */
    private boolean connected;
	
    private String activeCompanion;

    /**
     * Static, so every instance of this class shares it.
     */
    static final Object lock = new Object();
    private SerialPort serialPort;
    private boolean running;

    public SerialPortThread(PclServiceCore service)
    {
        this.service = service;
    }

    /**
     * Creates a fresh two-count latch, starts a new IpServerThread and BridgeThread stored in the
     * service, and blocks on the latch. An interrupt while waiting is only printed, so the read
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
        Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: manageConnectedSocket Threads running");

    }

    private void stopConnectedThreads()
    {
        if ((service.bridgeThread != null) && (service.bridgeThread.isAlive()))
            service.bridgeThread.cancel();

        if ((service.ipThread != null) && (service.ipThread.isAlive()))
            service.ipThread.cancel();

    }

    /**
     * Success depends only on the device manager returning a device for portPrefix. That device's
     * owning SerialPort becomes the port used for reads and writes.
     */
    private boolean connectSerialPort()
    {
        boolean success = false;
        connected = false;
        connection = service.deviceManager.getSerialPortDevice(portPrefix);
        if(connection != null) {
            Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: connection sucess to " + connection.toString());
            serialPort = connection.getOwner();
            success = true;
            connected = true;
        }
        return success;
    }

    /**
     * Clears running first. closeSerialPort then nulls serialPort and clears connected, so the
     * read loop in run ends on its next pass.
     */
    void cancel()
    {
        Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: Cancelling...");
        running = false;
        closeSerialPort();
        interrupt();
    }

    /**
     * Writes and flushes under the shared lock. A closed port shows up as a NullPointerException
     * from the null serialPort and, like an IOException, is only logged.
     */
    public void write2(byte[] buffer, int len)
    {
        synchronized(lock){
            try {
                serialPort.getOutputStream().write(buffer, 0, len);
                serialPort.getOutputStream().flush();
            } catch (IOException e) {
                Logger.warn("PCLSERVICELIB_2.1.00", "SerialPortThread: write IOException (stream closed)");
            } catch (NullPointerException e) {
                Logger.warn("PCLSERVICELIB_2.1.00", "SerialPortThread: write NullPointerException (stream closed)");
            }
        }
    }

    /**
     * Closes and resets under the lock, so write2 cannot use the port while it is being closed.
     * connected is cleared afterwards, which stops the read loop in run.
     */
    public void closeSerialPort()
    {
        Logger.warn("PCLSERVICELIB_2.1.00", "SerialPortThread: closeSerialPort");
        synchronized(lock)
        {
            if(serialPort != null)
            {
                serialPort.close();
                serialPort = null;
            }
            connection = null;
            portPrefix = null;
        }
        connected = false;
    }

    public void run()
    {
        Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: Started");
        boolean needMoreLoops = false;
        running = true;
        while (running)
        {
            needMoreLoops = true;
            while(needMoreLoops)
            {
                // Interrupts during these polling sleeps are printed and ignored; only running
                // ends the waits.
                activeCompanion = service.deviceManager.getStoredName();
                if(activeCompanion == null)
                    try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
                if (!running || activeCompanion != null)
                    needMoreLoops = false;
            }
            if (!running)
                break;
            Logger.debug("PCLSERVICELIB_2.1.00", "SerialPortThread: Activated companion = " + activeCompanion);
            needMoreLoops = true;
            // Declared anew on each outer pass, so a match from an earlier pass does not carry
            // over.
            Boolean prefixMatch = false;
            while(needMoreLoops)
            {
                String[] serialPortPrefixes = service.deviceManager.getSerialPortPaths();
                // look for match of prefixes
                for (String oneprefix : serialPortPrefixes) {
                    // Example: with paths {"X","Y"} and companion name "Yabc", the loop stops at
                    // "Y" and portPrefix becomes "Y". The first match in the returned order wins.
                    if (activeCompanion.startsWith(oneprefix)) {
                        portPrefix = oneprefix;
                        prefixMatch = true;
                        break;
                    }
                }
                if (!prefixMatch)
                    try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
                if (!running ||prefixMatch)
                    needMoreLoops = false;
            }
            if (!running)
                break;
            else {
                if(prefixMatch) {
                    Logger.warn("PCLSERVICELIB_2.1.00", "SerialPortThread: Activated companion is plugged!");
                    boolean isConnected = connectSerialPort();
                    if (isConnected) {
                        // One-second pause after obtaining the port, before the sibling threads
                        // are started.
                        try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
                        if (running) startConnectedThreads();
                        else Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: Cancelled");
                        while (running && connected) {
                            byte[] buffer = new byte[8192];
                            int bytes = -1;
                            String machineString = "SerialPortThread: read NullPointerException (serial port closed)";
                            boolean readFailed = false;
                            try {
                                // Reads only when available() reports bytes, so the loop does not
                                // block in read. With nothing available, bytes stays -1, nothing
                                // is dispatched and the loop polls again at once.
                                if (serialPort.getInputStream().available() > 0)
                                    bytes = serialPort.getInputStream().read(buffer);
                            } catch (IOException e) {
                                readFailed = true;
                                machineString = "SerialPortThread: read IOException (serial port closed)";
                            } catch (NullPointerException e) {
                                // Occurs once closeSerialPort has set serialPort to null.
                                readFailed = true;
                            }
                            if (readFailed) {
                                Logger.info("PCLSERVICELIB_2.1.00", machineString);
                                // closeSerialPort clears connected, which ends this loop; the
                                // outer loop then waits for the companion and port again.
                                closeSerialPort();
                                stopConnectedThreads();     // stop other threads
                            } else if (bytes > 0) {
                                // Send the obtained bytes to the service handler
                                Message readMsg = service.handler.obtainMessage(4944, bytes, -1, buffer);
                                // Handled synchronously on this thread, with the byte count in
                                // arg1 and the buffer as obj.
                                this.service.handler.dispatchMessage(readMsg);
                            }
                        }
                        Logger.warn("PCLSERVICELIB_2.1.00", "SerialPortThread: After Running && Connected");
                    }
                    else
                    {
                        Logger.error("PCLSERVICELIB_2.1.00", "SerialPortThread: connect failed!");
                        // An interrupt here restores the flag and leaves the outer loop. Otherwise
                        // the whole wait-and-match sequence repeats.
                        try {Thread.sleep(1000);} catch (InterruptedException e1) {Thread.currentThread().interrupt();
                            Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: Interrupted"); break;}
                    }
                }
            }
        }
        // Teardown on every way out; with no open port, closeSerialPort only resets the fields.
        closeSerialPort();
        stopConnectedThreads();

        Logger.info("PCLSERVICELIB_2.1.00", "SerialPortThread: Ended");

    }
}
