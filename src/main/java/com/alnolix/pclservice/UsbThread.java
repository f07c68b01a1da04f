/*
 * Keeps one serial link open to the activated USB companion and feeds the bytes it receives into
 * the service. run loops through several stages: it polls once a second until the device manager
 * reports a stored companion name, then until a permitted device maps to an activated companion.
 * It then opens that device through connectDevice, starts the service's server and connect
 * threads, and reads until the link drops, after which it starts over. The broadcast receiver runs
 * on another thread and can tear the link down when the device is detached. write and
 * closeSerialPort share the static LOCK around serialPort, and the volatile flags running and
 * connected end the loops.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutil.UsbPclDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Thread handling the USB connection to the activated companion.
 * Device events are received by a {@link android.content.BroadcastReceiver} registered in the constructor;
 * once connected, data read from the serial port is dispatched to the service handler.
 */
class UsbThread extends Thread {

    /**
     * Static, so every instance shares it; it keeps a write from overlapping a close of
     * serialPort.
     */
    static final Object LOCK = new Object();

    /**
     * Supplies deviceManager, handler and the thread and latch fields that startThreads and
     * stopThreads replace or cancel.
     */
    private final PclServiceCore service;

    /**
     * Stays null when the constructor returns early, either below API 12 or when the system gives
     * no USB service.
     */
    private UsbManager usbManager = null;
    /**
     * Set by connectDevice and by attach broadcasts while it is null; cleared when its owner
     * device is detached.
     */
    private UsbPclDevice usbCompanion = null;
    private UsbDeviceConnection usbConnection = null;
    /**
     * Opened in connectDevice and set to null only by closeSerialPort under LOCK.
     */
    private UsbSerialPort serialPort;
    /**
     * Becomes true only after serialPort.open succeeds, and closeSerialPort clears it. The read
     * loop in run exits once it is false.
     */
    private volatile boolean connected;
    private String companionId;
    /**
     * run sets this true at the start and cancel clears it; every wait loop and the read loop
     * check it.
     */
    private volatile boolean running;

    /**
     * The receiver notifies this lock on every permission result, granted or refused, so a waiter
     * wakes up in either case.
     */
    private Object permissionLock = new Object();

    /**
     * A receiver registered without a Handler runs on the main thread, so its teardown on detach
     * runs at the same time as run.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only logs the outcome. Connecting is left to run, whose polling of hasPermission
            // picks up a grant.
            if ("com.alnolix.pclservice.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclService.PclLog.info("PCLSERVICELIB_2.1.00", "UsbThread: Permission granted for device\n" + device);
                    } else {
                        PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: Permission refused for device\n" + device);
                    }

                    // notify needs the lock's monitor to be held, or it throws
                    // IllegalMonitorStateException.
                    synchronized (permissionLock) {
                        permissionLock.notify();
                    }
                }
            } else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                // Handled the same way as the system attach action, so a broadcast of this action
                // that carries EXTRA_DEVICE triggers the same lookup.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        PclService.PclLog.info("PCLSERVICELIB_2.1.00", "UsbThread: Device attached\n" + device);

                        // A companion that is already known is never replaced by a later attached
                        // device.
                        if (usbCompanion == null) {
                            usbCompanion = service.deviceManager.getActivatedUsbDevice(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        PclService.PclLog.info("PCLSERVICELIB_2.1.00", "UsbThread: Device attached\n" + device);

                        if (usbCompanion == null) {
                            usbCompanion = service.deviceManager.getActivatedUsbDevice(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: Device detached\n" + device);
                        // Detaches of other devices are ignored. Closing the port clears
                        // connected, which ends the read loop in run and sends it back to waiting
                        // for the companion.
                        if (usbCompanion != null &&
                                device.equals(usbCompanion.getOwner())) {
                            closeSerialPort();
                            stopThreads();
                            usbCompanion = null;
                        }
                    }
                }
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public UsbThread(PclServiceCore s) {
        service = s;

        // The USB host API exists from API 12 onward; on older versions the receiver is never
        // registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }
        // Get UsbManager from Android.
        usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        // PendingIntent
        PendingIntent.getBroadcast(service, 0, new Intent("com.alnolix.pclservice.USB_PERMISSION"), 0);

        // Declare Intent Filter.
        // Declare Action, and Broadcast Receiver.
        IntentFilter filter = new IntentFilter("com.alnolix.pclservice.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
        // Registered here and unregistered at the end of run.
        service.registerReceiver(usbReceiver, filter);
    }

    /**
     * The latch count of 2 matches the two threads started here. await returns only after the
     * latch has been counted down twice.
     */
    private void startThreads() {
        // Start the server and connect threads and wait until both are running.
        service.threadsLatch = new CountDownLatch(2);
        service.serverThread = new IpServerThread(service);
        service.serverThread.start();
        service.connectThread = service.new ConnectThread(service.connectTarget);
        service.connectThread.start();

        try {
            // An interrupt ends the wait early, clears the interrupt flag and returns while the
            // threads may not be running yet.
            service.threadsLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: manageConnectedSocket Threads running");
    }

    /**
     * Cancels only threads that are still alive; the service's thread fields stay set.
     */
    private void stopThreads() {
        if (service.connectThread != null && service.connectThread.isAlive()) {
            service.connectThread.cancel();
        }

        if (service.serverThread != null && service.serverThread.isAlive()) {
            service.serverThread.cancel();
        }
    }

    /**
     * Takes the first activated device from probeUsbDevices, overwriting usbCompanion, then checks
     * permission, opens the connection, finds a driver and opens the port. Each failure returns
     * false, and the connection is closed whenever it was opened.
     */
    private boolean connectDevice() {
        connected = false;
        // Find all available usbCompanion on Android.
        UsbDevice device = null;
        for (UsbPclDevice pclDevice : service.deviceManager.probeUsbDevices()) {
            if (pclDevice.isActivated()) {
                usbCompanion = pclDevice;
                device = pclDevice.getOwner();
                // Only handles the first one.
                break;
            }
        }

        if (device == null) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", "UsbThread: connect device is null!");
            return false;
        } else {
            PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: connect to " + usbCompanion.getName());
        }

        // Without permission, run sleeps one second and retries from the top of its loop.
        if (!usbManager.hasPermission(device)) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", "UsbThread: connect hasPermission returns false!");
            return false;
        }

        // Open a connection to the device.
        usbConnection = usbManager.openDevice(device);
        if (usbConnection == null) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", "UsbThread: connect openDevice returns null!");
            return false;
        }

        serialPort = service.deviceManager.findUsbDriver(device);
        if (serialPort == null) {
            PclService.PclLog.error("PCLSERVICELIB_2.1.00", "UsbThread: connect getUsbSerialPort returns null!");
            usbConnection.close();
            return false;
        }

        try {
            serialPort.open(usbConnection);
            connected = true;
        } catch (IOException e) {
            usbConnection.close();
            return false;
        }

        return true;
    }

    /**
     * Stops the thread and closes the serial port.
     */
    void cancel() {
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: Cancelling...");
        // running is cleared first so the loops stop. Closing the port ends the read loop, and the
        // interrupt wakes the one-second sleeps and the latch wait.
        running = false;

        closeSerialPort();
        interrupt();
    }

    /**
     * Sends bytes to the connected Companion.
     * @param buffer bytes to send
     * @param length number of bytes of buffer to send
     */
    public void write(byte[] buffer, int length) {
        // Copies the first length bytes, so length must not exceed buffer.length. With length 0
        // the loop below still runs once and writes an empty chunk.
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) {
            buf[i] = buffer[i];
        }

        // While LOCK is held, closeSerialPort cannot set the port to null mid-write. When the port
        // is already null, the data is dropped without any error.
        synchronized (LOCK) {
            if (serialPort != null) {
                int written = 0;
                do {
                    try {
                        // Each pass sends only the tail that has not been written yet. For
                        // example, with length 10 and a first write that returns 6, the next chunk
                        // holds bytes 6 to 9.
                        ByteBuffer buff = ByteBuffer.wrap(buf, written, length - written);
                        byte[] chunk = new byte[buff.remaining()];
                        buff.get(chunk);
                        written += serialPort.write(chunk, 100);
                    } catch (IOException e) {
                        PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: write IOException (stream closed)");
                        // A failed write abandons the rest of the buffer, and the caller is not
                        // told.
                        break;
                    }
                } while (written < length);
            }
        }
    }

    /**
     * It can be called from the receiver thread, from cancel and from run. A second call skips the
     * port because serialPort is already null.
     */
    public void closeSerialPort() {
        PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: closeUsbSerialPort");
        synchronized (LOCK) {
            if (serialPort != null) {
                try {
                    serialPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serialPort = null;
            }
        }

        if (usbConnection != null) {
            usbConnection.close();
        }

        // Clearing this ends the read loop in run.
        connected = false;
    }

    @Override
    public void run() {
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: Started");

        int mLen;
        byte[] buffer;

        Boolean plugged;

        running = true;
        while (running) {
            // Polls the stored name once a second until a companion has been activated or the
            // thread is cancelled.
            do {
                // null while no companion has been activated
                companionId = service.deviceManager.getStoredName();
                if (companionId == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (running && companionId == null);

            if (!running) {
                break;
            }

            PclService.PclLog.info("PCLSERVICELIB_2.1.00", "UsbThread: Activated companion = " + companionId);

            // Wait until companion activated is plugged
            plugged = false;
            // Only devices this app has permission for are checked, so an activated companion
            // without permission keeps this loop polling.
            do {
                PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: getUsbDevices");
                for (UsbDevice device : service.deviceManager.getUsbDevices()) {

                    if (usbManager.hasPermission(device)) {
                        PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: getUsbCompanion");
                        UsbPclDevice pclDevice = service.deviceManager.getActivatedUsbDevice(device);
                        if (pclDevice != null && pclDevice.isActivated()) {
                            plugged = true;
                        }
                    }
                }
                if (!plugged) {
                    // Sleep so other threads can work.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (running && !plugged);

            // Cancelling during the wait skips connecting and goes straight to the teardown after
            // the loop.
            if (!running) break;

            PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: Activated companion is plugged!");

            // Connect
            if (!connectDevice()) {
                PclService.PclLog.error("PCLSERVICELIB_2.1.00", "UsbThread: connect failed!");
                // Sleep so other threads can work.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: Interrupted");
                    break;
                }

                // retry to connect
                continue;
            }

            // Transmission start !
            if (running) {
                // Blocks until both service threads have counted down the latch.
                startThreads();
            } else {
                PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: Cancelled");
            }

            // Each read uses a 100 ms timeout, so both flags are checked again after every read
            // returns.
            while (running && connected) {
                // Allocate the new buffer in order `read` not to use the previous one.
                buffer = new byte[8192];
                mLen = -1;

                // A local copy keeps the port usable for this read even if another thread sets
                // serialPort to null meanwhile.
                UsbSerialPort port = serialPort;
                if (port != null) {
                    try {
                        mLen = port.read(buffer, 100);
                    } catch (IOException e) {
                        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: read IOException (serial port closed)");
                        // Closing clears connected, so the loop ends and the outer loop waits for
                        // the companion again.
                        closeSerialPort();
                        stopThreads();
                    }
                }

                // A timeout that returns 0 or a missing port (mLen stays -1) sends nothing.
                // Otherwise what is 4944, arg1 is the byte count, arg2 is -1 and obj is the
                // buffer.
                if (mLen > 0) {
                    Message msg = service.handler.obtainMessage(4944,
                            mLen, -1, buffer);
                    // dispatchMessage runs the handler at once on this thread, so the next read
                    // waits until the handler returns.
                    service.handler.dispatchMessage(msg);
                }
            }
            PclService.PclLog.warn("PCLSERVICELIB_2.1.00", "UsbThread: After Running && Connected");
        }
        //////////////// Transmission end !

        closeSerialPort();
        // Teardown runs once the outer loop ends, whether by cancel or by an interrupt after a
        // failed connect.
        stopThreads();

        // After this the receiver gets no more USB or permission events.
        service.unregisterReceiver(usbReceiver);
        PclService.PclLog.debug("PCLSERVICELIB_2.1.00", "UsbThread: Ended");
    }
}
