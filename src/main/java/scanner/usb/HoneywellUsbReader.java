/*
 * Connects to a USB barcode reader, matched by vendor id and one of four product ids, sends it
 * framed text commands, and passes scanned barcodes and images to listeners. startListening
 * registers usbReceiver and asks for USB permission. When the permission broadcast grants it, the
 * receiver picks the CDC data interface and its bulk endpoints, opens and claims the device, sends
 * four vendor control requests, reports Connected and starts ImageReadLoop on a new thread.
 * sendCommand and that loop share the IN endpoint and rxChunkBuffer, and take turns through the
 * volatile flags commandInProgress and readLocked. A detach broadcast for the matching vendor
 * reports Disconnected, which ends the loop.
 */
package scanner.usb;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class HoneywellUsbReader {
    public static interface BarcodeDataListener {
        public abstract void OnBarcodeData(byte data[], int length);
    }

    public static interface ConnectionStateListener {
        public abstract void OnConnectionStateEvent(ConnectionState state);
    }

    public static interface ImageDataListener {
        public abstract void OnImageData(byte data[], int length);
    }

    public static enum ConnectionState {

        Connected,
        Disconnected;
    }



    /**
     * Set when permission is granted. sendCommand reads them only after checking for Connected,
     * and ImageReadLoop starts only after Connected is reported.
     */
    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    UsbDeviceConnection deviceConnection;
    String logTag;
    byte[] versionInfo;
    private byte commandBuffer[];
    /**
     * Reply buffer for setTriggerMode, whose 512-byte size is passed as responseCapacity.
     */
    private byte responseBuffer[];
    /**
     * Receive target for every IN transfer, whether from sendCommand or ImageReadLoop, at 57600
     * bytes per call.
     */
    private byte rxChunkBuffer[];
    private byte barcodeBuffer[];
    /**
     * Collects all chunks of one read cycle. Its 2700800-byte size caps the total, and bytes past
     * it are dropped.
     */
    private byte frameAccumulator[];
    /**
     * Holds the image payload handed to the image listener; the same array is overwritten by the
     * next image.
     */
    private byte imageBuffer[];
    /**
     * One-element out parameter that receives sendCommand's reply length for setTriggerMode.
     */
    private int responseLength[];
    private ConnectionStateListener connectionStateListener;
    private BarcodeDataListener barcodeListener;
    private ImageDataListener imageListener;
    /**
     * Null until the first notifyConnectionState call. sendCommand, setTriggerMode and
     * ImageReadLoop act only when it is Connected, and an attach broadcast requests permission
     * only when it is not.
     */
    private ConnectionState connectionState;
    UsbManager usbManager;
    UsbInterface usbInterface;
    UsbDevice usbDevice;
    Context context;
    /**
     * True for the whole of a sendCommand exchange. ImageReadLoop yields while it is set, so the
     * loop does not consume the command's reply.
     */
    volatile boolean commandInProgress;
    /**
     * Accepted together with vendorId by describeDevices when it selects usbDevice.
     */
    int supportedProductId1;
    int supportedProductId2;
    int supportedProductId3;
    int supportedProductId4;
    int vendorId;
    protected AlertDialog.Builder errorDialogBuilder;
    /**
     * Handles three actions: the permission result, sent through permissionIntent, and the
     * system's USB attach and detach broadcasts.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "USB broadcast received for BCR");
            // Read for every action, but only the detach branch uses it, to compare vendor ids.
            UsbDevice intentDevice = (UsbDevice)intent.getExtras().get("device");
            String action = intent.getAction();
            if("honeywell.usbcomtest".equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra("permission", false)) {

                        // Endpoints and usbInterface must be chosen before claimInterface and
                        // before the read loop uses them.
                        selectInterfaceAndEndpoints();
                        deviceConnection = usbManager.openDevice(usbDevice);
                        if (deviceConnection == null) {
                            Log.d(logTag, "unable to open usb device");
                            return;
                        }
                        // take control of the device
                        deviceConnection.claimInterface(usbInterface, true);//force==true
                        // vendor requests sent to the reader before the read loop starts
                        deviceConnection.controlTransfer(0x40 /*USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_DIR_OUT*/, 0, 0, 0, null, 0, 0);
                        deviceConnection.controlTransfer(0x40 /*USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_DIR_OUT*/, 0, 1, 0, null, 0, 0);
                        deviceConnection.controlTransfer(0x40 /*USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_DIR_OUT*/, 0, 2, 0, null, 0, 0);
                        deviceConnection.controlTransfer(0x40 /*USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_DIR_OUT*/, 3, 0x4138, 0, null, 0, 0);
                        // Connected must be set before the thread starts, because ImageReadLoop
                        // returns at once for any other state.
                        notifyConnectionState(ConnectionState.Connected);
                        (new Thread(new ImageReadLoop())).start();
                        return;
                    } else {
                        Log.d(logTag, "Permission not granted");
                    }
                    return;
                }
            }

            // An attach asks for permission only if a supported reader is known and not already
            // connected. usbDevice keeps the last match, even one from an earlier scan.
            if("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                describeDevices(true);
                if (usbDevice != null && connectionState != ConnectionState.Connected) {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
            // Detach is matched on vendor id alone. Setting Disconnected makes ImageReadLoop
            // return at its next state check.
            if("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action) && intentDevice.getVendorId() == vendorId) {
                notifyConnectionState(ConnectionState.Disconnected);
                if (deviceConnection != null) {
                    deviceConnection.releaseInterface(usbInterface);
                    deviceConnection.close();
                }
            }
        }
    };
    /**
     * Its broadcast carries the action that usbReceiver filters on, so the permission result
     * arrives in onReceive.
     */
    PendingIntent permissionIntent;
    IntentFilter usbIntentFilter = null;
    int imageLength;
    int trailerLength;
    int barcodeLength;
    /**
     * True while ImageReadLoop holds the IN endpoint for a read cycle; sendCommand waits until it
     * is false.
     */
    volatile boolean readLocked;


    /**
     * Sets up buffers, listeners, the permission intent and the filter. Nothing is registered,
     * opened or requested until startListening.
     */
    public HoneywellUsbReader(Context context1, ConnectionStateListener connectionListener, BarcodeDataListener barcodeDataListener, ImageDataListener imageDataListener) {
        logTag = "HEDCUsbCom";
        versionInfo = new byte[] {
                72, 69, 68, 67, 85, 115, 98, 67, 111, 109, 
                32, 40, 118, 101, 114, 115, 105, 111, 110, 32, 
                49, 46, 48, 46, 48, 46, 49, 41};
        commandBuffer = new byte[64];
        responseBuffer = new byte[512];
        rxChunkBuffer = new byte[57600];
        barcodeBuffer = new byte[57600];
        frameAccumulator = new byte[2700800];
        imageBuffer = new byte[2700800];
        responseLength = new int[1];
        connectionStateListener = null;
        barcodeListener = null;
        imageListener = null;
        connectionState = null;
        usbManager = null;
        usbInterface = null;
        usbDevice = null;
        context = null;
        commandInProgress = false;
        supportedProductId1 = 2410;
        supportedProductId2 = 3796;
        supportedProductId3 = 3658;
        supportedProductId4 = 2314;
        vendorId = 3118;
        errorDialogBuilder = null;
        imageLength = 0;
        trailerLength = 0;
        barcodeLength = 0;
        readLocked = false;
        errorDialogBuilder = new AlertDialog.Builder(context1);
        errorDialogBuilder.setPositiveButton("OK", null);
        connectionStateListener = connectionListener;
        barcodeListener = barcodeDataListener;
        imageListener = imageDataListener;
        context = context1;
        usbManager = (UsbManager)context1.getSystemService("usb");
        permissionIntent = PendingIntent.getBroadcast(context1, 0, new Intent("honeywell.usbcomtest"), 0);
        usbIntentFilter = new IntentFilter("honeywell.usbcomtest");
        usbIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
    }

    /**
     * The receiver is registered before permission is requested so the grant broadcast reaches it.
     * If no reader is present yet, a later attach broadcast makes the request instead.
     */
    public void startListening(Context context1) {
        context1.registerReceiver(usbReceiver, usbIntentFilter);
        describeDevices(true);
        if(usbDevice != null) {
            Log.d(logTag, "requesting usb device permission for BCR");
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            Log.d(logTag, "barcode reader not found");
        }
    }


    // Picks the supported reader and returns a text description of the attached devices.
    private String describeDevices(boolean describeAll) {
        // With no devices, returns this message and leaves usbDevice unchanged.
        HashMap hashmap = usbManager.getDeviceList();
        if (hashmap.size() == 0)
            return "no usb devices found";

        String s = "";

        UsbDevice usbdevice;
        for (Iterator iterator = hashmap.values().iterator(); iterator.hasNext(); ) {

            usbdevice = (UsbDevice)iterator.next();

            // A device matches on vendorId plus any of the four product ids. With several matches,
            // the last one iterated stays in usbDevice.
            if (usbdevice.getVendorId() == vendorId && (
                    usbdevice.getProductId() == supportedProductId1 ||
                            usbdevice.getProductId() == supportedProductId2 ||
                            usbdevice.getProductId() == supportedProductId3 ||
                            usbdevice.getProductId() == supportedProductId4)) {
                usbDevice = usbdevice;
                // A matching device gets its details here only when describeAll is false. With
                // true, the block below lists every device, matching or not.
                if (!describeAll) {
                    s = (new StringBuilder(String.valueOf(s))).append("Model: ").append(usbdevice.getDeviceName()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("ID: ").append(usbdevice.getDeviceId()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("Class: ").append(usbdevice.getDeviceClass()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("Protocol: ").append(usbdevice.getDeviceProtocol()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("Vendor ID ").append(usbdevice.getVendorId()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("Product ID: ").append(usbdevice.getProductId()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("Interface count: ").append(usbdevice.getInterfaceCount()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("---------------------------------------\r\n").toString();

                    for (int i = 0; i < usbdevice.getInterfaceCount(); i++) {
                        UsbInterface usbinterface = usbdevice.getInterface(i);
                        s = (new StringBuilder(String.valueOf(s))).append("  *****     *****\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("  Interface index: ").append(i).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("  Interface ID: ").append(usbinterface.getId()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("  Inteface class: ").append(usbinterface.getInterfaceClass()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("  Interface protocol: ").append(usbinterface.getInterfaceProtocol()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("  Endpoint count: ").append(usbinterface.getEndpointCount()).append("\r\n").toString();

                        for (int j = 0; j < usbinterface.getEndpointCount(); j++) {
                            UsbEndpoint usbendpoint = usbinterface.getEndpoint(j);
                            s = (new StringBuilder(String.valueOf(s))).append("    ++++   ++++   ++++\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Endpoint index: ").append(j).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Attributes: ").append(usbendpoint.getAttributes()).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Direction: ").append(usbendpoint.getDirection()).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Number: ").append(usbendpoint.getEndpointNumber()).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Interval: ").append(usbendpoint.getInterval()).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Packet size: ").append(usbendpoint.getMaxPacketSize()).append("\r\n").toString();
                            s = (new StringBuilder(String.valueOf(s))).append("    Type: ").append(usbendpoint.getType()).append("\r\n").toString();
                        }

                    }

                    s = (new StringBuilder(String.valueOf(s))).append("\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("\n").toString();
                }
            } else {
                usbdevice.getVendorId();
            }
            if(describeAll) {
                s = (new StringBuilder(String.valueOf(s))).append("Model: ").append(usbdevice.getDeviceName()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("ID: ").append(usbdevice.getDeviceId()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("Class: ").append(usbdevice.getDeviceClass()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("Protocol: ").append(usbdevice.getDeviceProtocol()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("Vendor ID ").append(usbdevice.getVendorId()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("Product ID: ").append(usbdevice.getProductId()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("Interface count: ").append(usbdevice.getInterfaceCount()).append("\r\n").toString();
                s = (new StringBuilder(String.valueOf(s))).append("---------------------------------------\r\n").toString();
                // Works like nested for loops: k advances only when the endpoint loop over l
                // reaches the endpoint count.
                int k = 0;
                do {
                    if(k >= usbdevice.getInterfaceCount())
                        break;
                    UsbInterface usbinterface1 = usbdevice.getInterface(k);
                    s = (new StringBuilder(String.valueOf(s))).append("  *****     *****\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("  Interface index: ").append(k).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("  Interface ID: ").append(usbinterface1.getId()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("  Inteface class: ").append(usbinterface1.getInterfaceClass()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("  Interface protocol: ").append(usbinterface1.getInterfaceProtocol()).append("\r\n").toString();
                    s = (new StringBuilder(String.valueOf(s))).append("  Endpoint count: ").append(usbinterface1.getEndpointCount()).append("\r\n").toString();
                    int l = 0;
                    do {
                        if(l >= usbinterface1.getEndpointCount()) {
                            k++;
                            break;
                        }
                        UsbEndpoint usbendpoint1 = usbinterface1.getEndpoint(l);
                        s = (new StringBuilder(String.valueOf(s))).append("    ++++   ++++   ++++\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Endpoint index: ").append(l).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Attributes: ").append(usbendpoint1.getAttributes()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Direction: ").append(usbendpoint1.getDirection()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Number: ").append(usbendpoint1.getEndpointNumber()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Interval: ").append(usbendpoint1.getInterval()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Packet size: ").append(usbendpoint1.getMaxPacketSize()).append("\r\n").toString();
                        s = (new StringBuilder(String.valueOf(s))).append("    Type: ").append(usbendpoint1.getType()).append("\r\n").toString();
                        l++;
                    } while(true);
                } while(true);
            }
        }
        return s;
    }

    /**
     * The state is stored before the listener runs, so a listener reacting to Connected can call
     * sendCommand.
     */
    private void notifyConnectionState(ConnectionState state) {
        connectionState = state;
        if(connectionStateListener != null) {
            connectionStateListener.OnConnectionStateEvent(state);
        }
    }

    /**
     * A null listener is skipped. The array is overwritten on the next read cycle, so only the
     * first length bytes of this call are valid.
     */
    private void notifyBarcodeData(byte data[], int length) {
        if(barcodeListener != null) {
            barcodeListener.OnBarcodeData(data, length);
        }
    }

    private void notifyImageData(byte data[], int length) {
        if(imageListener != null) {
            imageListener.OnImageData(data, length);
        }
    }

    // Finds the CDC data interface and its bulk IN/OUT endpoints.
    private void selectInterfaceAndEndpoints() {
        // Reset first, so a device with no CDC data interface leaves these null instead of holding
        // stale values.
        inEndpoint = null;
        usbInterface = null;
        outEndpoint = null;

        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            // If several interfaces are CDC data, the last one is kept, and within it the last
            // bulk OUT and last bulk IN endpoints.
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                usbInterface = usbDevice.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT && usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                        outEndpoint = usbInterface.getEndpoint(j);
                    if (usbInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN && usbInterface.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                        inEndpoint = usbInterface.getEndpoint(j);

                }
            }
        }
        if (inEndpoint != null && outEndpoint != null) {
            UsbInterface selectedInterface = usbInterface;
        }
    }


    /**
     * Writes one framed command and reads one reply. receivedLength needs at least one element; it
     * holds the reply size on success and 0 on every other path. For example, a 7-byte command
     * becomes an 11-byte packet: 3 prefix bytes, 7 command bytes and 1 terminator.
     */
    public short sendCommand(byte command[], int commandLength, byte response[], int responseCapacity, int receivedLength[], int timeout) {
        receivedLength[0] = 0;
        if(connectionState != ConnectionState.Connected) {
            receivedLength[0] = 0;
            return RESULT_BAD_STATE;
        }
        // commands starting with "img" get no reply read back
        int imageCommand = 0;
        // The length test must exceed 5, so a bare 3-byte "img" still waits for a reply.
        if(commandLength > 5 && command[0] == 105 && command[1] == 109 && command[2] == 103)
            imageCommand = 1;
        // The flag is raised before the wait. The loop sees it at the start of its next cycle and
        // stops claiming the endpoint, so this spin ends once the current read cycle finishes.
        commandInProgress = true;
        do {
            if(!readLocked)
                break;
            SystemClock.sleep(1L);
        } while(true);
        // frame: 0x16 'M' '\r' prefix, the command, then a '.' terminator
        byte prefix[] = new byte[3];
        prefix[0] = 22;
        prefix[1] = 77;
        prefix[2] = 13;
        byte packet[] = new byte[commandLength + prefix.length + 1];
        Log.d("Honeywell", packet.toString());
        System.arraycopy(prefix, 0, packet, 0, prefix.length);
        System.arraycopy(command, 0, packet, prefix.length, commandLength);
        packet[commandLength + prefix.length] = 46;
        // A negative bulkTransfer result is an error. commandInProgress is cleared on every return
        // so the read loop can resume.
        if( deviceConnection.bulkTransfer(outEndpoint, packet, packet.length, timeout) < 0) {
            commandInProgress = false;
            return RESULT_IO_ERROR;
        }
        // Returns right after the write; any data that follows is left for ImageReadLoop.
        if(imageCommand == 1) {
            receivedLength[0] = 0;
            commandInProgress = false;
            return RESULT_OK;
        }
        // A single read, so a reply spread over several transfers yields only its first part.
        int received = deviceConnection.bulkTransfer(inEndpoint, rxChunkBuffer, rxChunkBuffer.length, timeout);

        if(received < 0) {
            receivedLength[0] = 0;
            commandInProgress = false;
            return RESULT_IO_ERROR;
        }
        // A reply larger than responseCapacity is discarded entirely, not truncated.
        if(received > responseCapacity) {
            receivedLength[0] = 0;
            commandInProgress = false;
            return RESULT_BUFFER_TOO_SMALL;
        } else {
            receivedLength[0] = received;
            System.arraycopy(rxChunkBuffer, 0, response, 0, received);
            commandInProgress = false;
            return RESULT_OK;
        }
    }

    /**
     * Accepts only modes 0 and 3. Mode 3 changes the last byte to 51, the digit '3'; mode 0 keeps
     * 48, the digit '0'. Any other mode returns RESULT_BAD_MODE without sending. Replies go to
     * responseBuffer with a 1000 ms timeout.
     */
    public short setTriggerMode(byte mode) {
        // "TRGMOD" followed by the mode digit
        byte command[] = {
                84, 82, 71, 77, 79, 68, 48
        };
        if(connectionState != ConnectionState.Connected)
            return RESULT_BAD_STATE;
        switch(mode) {
            default:
                return RESULT_BAD_MODE;

            case 0:
                command[6] = 48;
                return sendCommand(command, 7, responseBuffer, 512, responseLength, 1000);

            case 3:
                command[6] = 51;
                break;
        }
        return sendCommand(command, 7, responseBuffer, 512, responseLength, 1000);
    }

    /**
     * Returned as short. Of these, sendCommand and setTriggerMode return only OK,
     * BUFFER_TOO_SMALL, BAD_STATE, IO_ERROR and BAD_MODE.
     */
    static final Short RESULT_OK = (short) 0;
    static final Short RESULT_INVALID_ARG = (short) 1;
    static final Short RESULT_BUFFER_TOO_SMALL = (short) 2;
    static final Short RESULT_TIMEOUT = (short) 3;
    static final Short RESULT_NOT_CONNECTED = (short) 7;
    static final Short RESULT_UNSUPPORTED = (short) 8;
    static final Short RESULT_DEVICE_ERROR = (short) 9;
    static final Short RESULT_BAD_STATE = (short) 10;
    static final Short RESULT_CHECKSUM_ERROR = (short) 11;
    static final Short RESULT_IO_ERROR = (short) 12;
    static final Short RESULT_BUSY = (short) 13;
    static final Short RESULT_BAD_MODE = (short) 14;
    static final Short RESULT_NO_DATA = (short) 15;
    static final Short RESULT_ABORTED = (short) 16;



    /**
     * Runs until the state leaves Connected. Each cycle either yields to a pending command, or
     * reads the IN endpoint in 100 ms transfers until one returns -1, then sorts the collected
     * bytes by size. Above 10000 bytes the data is an image, 1 to 1999 bytes a barcode, and 2000
     * to 10000 bytes are dropped.
     */
    class ImageReadLoop implements Runnable {
        @Override
        public void run() {
            long expectedLength = 0L;
            do {
                if (connectionState != ConnectionState.Connected) {
                    // Clearing the flag on exit lets a sendCommand already waiting go ahead.
                    readLocked = false;
                    return;
                }
                // Set before commandInProgress is checked, so a command issued now waits for this
                // cycle to finish.
                readLocked = true;
                if (commandInProgress)
                {
                    readLocked = false;
                    SystemClock.sleep(1L);
                }
                else
                {
                    int total = 0;
                    // read chunks until the transfer times out (-1)
                    do {
                        int transferred = deviceConnection.bulkTransfer(inEndpoint, rxChunkBuffer, rxChunkBuffer.length, 100);

                        if (transferred > 0)
                        {
                            // Clamps the copy to the room left. For example, with total at
                            // 2700000, a 57600-byte chunk copies only 800 bytes.
                            int count = Math.min(transferred, frameAccumulator.length - total);
                            if (count > 0) {
                                System.arraycopy(rxChunkBuffer, 0, frameAccumulator, total, count);
                                total += count;
                            }
                        }
                        if (transferred == -1)
                        {
                            // large transfers are images; the payload follows the first 0x1D byte
                            if (total > 10000)
                            {
                                // When byte 6 is 13, bytes 2 to 5 are read as a little-endian
                                // length with byte 5 most significant. For example, bytes 0x00,
                                // 0x10, 0x00, 0x00 give 4096.
                                if (frameAccumulator[6] == 13)
                                {
                                    expectedLength = ((long)(frameAccumulator[5] & 0xFF) << 24) + ((frameAccumulator[4] & 0xFF) << 16) + ((frameAccumulator[3] & 0xFF) << 8) + (frameAccumulator[2] & 0xFF);
                                }
                                // A shortfall is only logged; the image is still delivered.
                                if (total < expectedLength)
                                {
                                    Log.d("Honeywell", "Error!!!!");
                                }
                                // The search for byte 29 starts at index 8. If none is found,
                                // separator ends at total and imageLength comes out -1 with
                                // trailerLength 0, so nothing is delivered.
                                int separator = 8;
                                while ((separator < total) && (29 != frameAccumulator[separator])) {
                                    separator++;
                                }
                                // For example, total 20000 and separator 40 give 19959 bytes,
                                // copied from index 41 to the end.
                                imageLength = Math.min(total - trailerLength - separator - 1, frameAccumulator.length - separator - 1);
                                if (imageLength >= 0)
                                {
                                    System.arraycopy(frameAccumulator, separator + 1, imageBuffer, 0, imageLength);
                                    notifyImageData(imageBuffer, imageLength);
                                }
                                expectedLength = 0L;
                            }
                            // The barcode is copied out before the next cycle refills
                            // frameAccumulator.
                            if ((total > 0) && (total < 2000))
                            {
                                System.arraycopy(frameAccumulator, 0, barcodeBuffer, 0, total);
                                barcodeLength = total;
                                notifyBarcodeData(barcodeBuffer, barcodeLength);
                            } else {
                                SystemClock.sleep(1L);
                            }
                            // Ends this cycle. The outer loop starts the next one with total back
                            // at 0 and readLocked set again.
                            break;
                        }

                    } while (true);
                }
            }while(true);
        }
    }
}
