/*
 * Opens a USB device, finds its bulk endpoints and hands them to a ResponseReaderThread on a
 * background thread; teardown happens on a separate thread. The flags starting, stopRequested and
 * connected coordinate the start thread with disconnect: a disconnect during startup only sets
 * stopRequested, and the start thread acts on it. The lock keeps the start thread's work and
 * disconnect's teardown from overlapping. onConnected, onError2 and onDisconnected report the
 * outcome to the callback.
 */
package ru.pelveno.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbConnectorImpl implements UsbConnector {

    private final CardReaderManager manager;
    private final ReaderCallback callback;
    private final Object lock = new Object();
    /**
     * Set by disconnect while starting is true, and read by the start thread to abandon or undo
     * the connection.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * True from the moment both endpoints are found until the start thread either marks itself
     * connected or gives up.
     */
    private final AtomicBoolean starting = new AtomicBoolean(false);
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Holds the connection from the latest connect call; disconnect closes it.
     */
    UsbDeviceConnection connection;
    private ResponseReaderThread reader;

    UsbConnectorImpl(CardReaderManager manager, ReaderCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    /**
     * Returns the interfaces in index order.
     */
    List<UsbInterface> getInterfaces(UsbDevice mUsbDevice) {
        Log.d("ConnectionManagerImpl", "interfaceCount" + mUsbDevice.getInterfaceCount());
        List<UsbInterface> mUsbInterfaceList = new ArrayList<>();
        for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
            mUsbInterfaceList.add(mUsbDevice.getInterface(i));
        }
        return mUsbInterfaceList;
    }

    @Override
    public void connect(UsbDevice mUsbDevice, UsbManager usbManager) {
        List<UsbInterface> mUsbInterfaceList = getInterfaces(mUsbDevice);
        // Stored in the field before the endpoint search so that disconnect can close it later.
        UsbDeviceConnection deviceConnection = usbManager.openDevice(mUsbDevice);
        connection = deviceConnection;
        int position = 0;

        for (UsbInterface anInterface : mUsbInterfaceList) {
            Log.d("ConnectionManagerImpl", " endpoints in mUsbInterfaceList: " + anInterface.getEndpointCount() + "  usbInterface position: " + position++);
        }
//        todo check why we use only 0 interface in the list
        Log.d("ConnectionManagerImpl", String.valueOf(mUsbInterfaceList.get(0).getEndpointCount()));
        UsbEndpoint usbOutEndpoint = null;
        UsbEndpoint usbInEndpoint = null;
        // Later endpoints overwrite earlier ones, so the last bulk endpoint found in each
        // direction wins. For example, with interface 0 holding an IN and an OUT and interface 1
        // holding another IN, interface 1's IN is used and both interfaces are claimed. Claiming
        // with force true detaches any kernel driver.
        for (UsbInterface usbInterface : mUsbInterfaceList) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        usbOutEndpoint = usbInterface.getEndpoint(i);
                    }
                }
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        usbInEndpoint = usbInterface.getEndpoint(i);
                        deviceConnection.claimInterface(usbInterface, true);
                    }
                }
            }
        }

        // Both directions are required. Without them, the opened connection is closed and no
        // callback fires.
        if (usbInEndpoint != null && usbOutEndpoint != null) {
            final UsbEndpoint usbOutEndpoint1 = usbOutEndpoint;
            final UsbEndpoint usbInEndpoint1 = usbInEndpoint;
            // starting is raised and stopRequested cleared before the thread starts. A disconnect
            // issued right after connect therefore sees starting and leaves the work to the start
            // thread.
            starting.set(true);
            stopRequested.set(false);
            new Thread() {
                @Override
                public void run() {
                    // Holding the lock keeps disconnect's teardown waiting until the reader thread
                    // is started and registered.
                    synchronized (lock) {
                        // The body runs at most once: it either returns on a stop request or sets
                        // connected, which ends the loop.
                        while (!connected.get()) {
                            if (stopRequested.get()) {
                                starting.set(false);
                                // This disconnect runs on its own thread and finds connected still
                                // false, so it only clears stopping. No onDisconnected follows the
                                // onError2 here.
                                disconnect();
                                callback.onError2();
                                return;
                            }
                            if (stopRequested.get()) {
                                starting.set(false);
                                disconnect();
                                callback.onError2();
                                return;
                            }
                            starting.set(false);
                            connected.set(true);
                            // The reader receives the manager's FrameAssembler as its listener,
                            // and enqueue makes it the writer of the response channel, so init
                            // must already have run on the manager.
                            reader = new ResponseReaderThread(usbInEndpoint1, usbOutEndpoint1, deviceConnection, manager.getHandler());
                            reader.start();
                            manager.enqueue(reader);
                            callback.onConnected();
                            // A stop requested while the reader was starting is handled after
                            // onConnected: the full teardown runs in disconnect once this thread
                            // releases the lock.
                            if (stopRequested.get()) {
                                disconnect();
                                return;
                            }
                        }
                    }
                }
            }.start();
        } else if (deviceConnection != null) {
            deviceConnection.close();
        }
    }

    @Override
    public void disconnect() {
        // Runs on a new thread, so the call returns before any teardown or callback happens.
        new Thread() {
            @Override
            public void run() {
                // During startup only stopRequested is set, and the start thread does the rest.
                // The second read catches a startup that finished between the two reads; in that
                // case execution falls through to the locked teardown.
                if (starting.get()) {
                    stopRequested.set(true);
                    if (starting.get()) {
                        stopping.set(false);
                        return;
                    }
                }
                synchronized (lock) {
                    // getAndSet makes the teardown happen only once, even across repeated calls.
                    // The order is: close the reader thread, reset the transaction guard, close
                    // the connection, then report onDisconnected.
                    if (connected.getAndSet(false)) {
                        if (reader != null) {
                            reader.close();
                        }
                        manager.reset();
                        if (connection != null) connection.close();
                        callback.onDisconnected();
                        stopping.set(false);
                    } else {
                        stopping.set(false);
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean isConnected() {
        // True from when the start thread creates the reader until disconnect's teardown;
        // CardReaderManager.dispatch checks it before running an exchange.
        return connected.get();
    }
}
