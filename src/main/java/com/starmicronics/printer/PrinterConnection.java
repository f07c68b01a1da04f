/*
 * Keeps a StarIO port open for one configured printer, watches it from background threads and
 * turns what it reads into listener callbacks. connect registers Bluetooth and USB broadcast
 * receivers, marks the object connected and starts a ConnectThread; connectPort opens the port
 * and, by PrinterMode, starts the status monitor, the barcode-reader monitor or both. The monitors
 * poll while holding this object's lock, keep the last known values in the shared state fields,
 * and post a PrinterEventTask to the Handler when a value changes. Those tasks run on the
 * Handler's thread and are dropped once connected is false; disconnect(...) is what unregisters
 * the receivers again.
 */
package com.starmicronics.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.Locale;

/**
 * Class for connect and maintain
 * the port of Printer
 */
public class PrinterConnection {
    /**
     * Invalid is the starting value before any status has been read; Impossible is set by the
     * status monitor when reading the port throws.
     */
    public static enum PrinterState {
        Invalid, //!<Invalid
        Impossible, //!<Impossible
        Online, //!<Online
        Offline //!< Offline
    }

    /**
     * Empty wins over NearEmpty when the status reports both, so a roll cannot show as near-empty
     * once it is empty.
     */
    public static enum PaperState {
        Invalid, //!< Invalid
        Impossible, //!< Impossible
        Ready, //!< Ready
        NearEmpty, //!< Near Empty
        Empty //!< Empty
    }

    public static enum CoverState {
        Invalid, //!< Invalid
        Impossible, //!< Impossible
        Open, //!< Open
        Close //!< Close
    }

    /**
     * Open or Close is decided by comparing the status compulsion switch with drawerActiveHigh,
     * not by the switch alone.
     */
    public static enum CashDrawerState {
        Invalid, //!< Invalid
        Impossible, //!< Impossible
        Open, //!< Open
        Close //!< Close
    }

    /**
     * Impossible is set when no status reply to the barcode-reader query arrives within the
     * monitor's TIMEOUT.
     */
    public static enum BarcodeReaderState {
        Invalid, //!< Invalid
        Impossible, //!< Impossible
        Connect, //!< Connect
        Disconnect //!< Disconnect
    }

    /**
     * Standard starts only the printer status monitor, OnlyBarcodeReader only the barcode-reader
     * monitor, and WithBarcodeReader both; the two barcode modes also send an extra command when
     * the port is opened.
     */
    public static enum PrinterMode {
        Standard, //!< Standard
        WithBarcodeReader, //!< With Barcode Reader
        OnlyBarcodeReader //!< Only Barcode Reader
    }

    /**
     * Each value maps to one listener callback in PrinterEventTask.run; Updated carries the status
     * text and BarcodeDataReceive carries the scanned bytes.
     */
    static enum PrinterEvent {
        PrinterImpossible,
        AccessoryConnectSuccess,
        AccessoryConnectFailure,
        AccessoryDisconnect,
        PrinterOnline,
        PrinterOffline,
        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,
        PrinterCoverOpen,
        PrinterCoverClose,
        CashDrawerOpen,
        CashDrawerClose,
        BarcodeReaderImpossible,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect,
        BarcodeDataReceive,
        Updated
    }

    /**
     * Reports the outcome of connect or disconnect to the caller's ConnectionListener; unlike
     * PrinterEventTask it is static and does not check connected, so AlreadyConnected and
     * Disconnect are delivered whatever the connection state is.
     */
    static class ConnectionEventTask implements Runnable {
        static enum ConnectEventType {
            ConnectSuccess,
            ConnectFailure,
            ConnectAlreadyConnected,
            Disconnect,
        };

        private ConnectEventType mEventType;
        private ConnectionListener mCallback;

        ConnectionEventTask(ConnectEventType eventType, ConnectionListener callback) {
            mEventType = eventType;
            mCallback = callback;
        }

        /**
         * A null callback means the caller asked for no result, so the outcome is dropped.
         */
        public void run() {
            if (mCallback == null) {
                return;
            }
            switch (mEventType) {
                case ConnectSuccess:
                    mCallback.onConnected(ConnectionListener.ConnectResult.Success);
                    break;
                case ConnectFailure:
                    mCallback.onConnected(ConnectionListener.ConnectResult.Failure);
                    break;
                case ConnectAlreadyConnected:
                    mCallback.onConnected(ConnectionListener.ConnectResult.AlreadyConnected);
                    break;
                case Disconnect:
                    mCallback.onDisconnected();
                    break;
            }
        }
    }

    /**
     * Reads the outer connected and listener fields when it runs on the Handler thread, not when
     * it is posted, so events queued just before a disconnect are discarded if connected has
     * become false by then.
     */
    class PrinterEventTask implements Runnable {
        private String mStatusText;
        private byte[] mData = null;
        private PrinterEvent mEventType;
        PrinterEventTask(PrinterEvent eventType) {
            mEventType = eventType;
        }
        /**
         * Cloning keeps the delivered bytes fixed even if the monitor later reuses or overwrites
         * the array it passed in.
         */
        synchronized void setData(byte[] data) {
            mData = data.clone();
        }
        synchronized byte[] getData() {
            return mData;
        }

        synchronized void setStatusText(String statusText) {
            mStatusText = statusText;
        }

        synchronized String getStatusText() {
            return mStatusText;
        }

        public void run() {
            // Events that reach the Handler after a disconnect are dropped here rather than
            // delivered late.
            if (connected == false) {
                return;
            }
            if (listener == null) {
                return;
            }
            switch (mEventType) {
                case PrinterImpossible:
                    listener.onPrinterImpossible();
                    break;
                case PrinterOnline:
                    listener.onPrinterOnline();
                    break;
                case PrinterOffline:
                    listener.onPrinterOffline();
                    break;
                case PrinterPaperReady:
                    listener.onPrinterPaperReady();
                    break;
                case PrinterPaperNearEmpty:
                    listener.onPrinterPaperNearEmpty();
                    break;
                case PrinterPaperEmpty:
                    listener.onPrinterPaperEmpty();
                    break;
                case PrinterCoverOpen:
                    listener.onPrinterCoverOpen();
                    break;
                case PrinterCoverClose:
                    listener.onPrinterCoverClose();
                    break;
                case CashDrawerOpen:
                    listener.onCashDrawerOpen();
                    break;
                case CashDrawerClose:
                    listener.onCashDrawerClose();
                    break;
                case BarcodeReaderImpossible:
                    listener.onBarcodeReaderImpossible();
                    break;
                case BarcodeReaderConnect:
                    listener.onBarcodeReaderConnect();
                    break;
                case BarcodeReaderDisconnect:
                    listener.onBarcodeReaderDisconnect();
                    break;
                case BarcodeDataReceive:
                    // Only delivered when setData was called; a task of this type without data
                    // produces no callback.
                    if (mData != null) {
                        listener.onBarcodeDataReceive(getData());
                    }
                    break;
                case Updated:
                    // Only delivered when setStatusText was called, which notifyStatus does before
                    // posting.
                    if (mStatusText != null) {
                        listener.onStatusUpdate(getStatusText());
                    }
                    break;
                case AccessoryConnectSuccess:
                    listener.onAccessoryConnectSuccess();
                    break;
                case AccessoryConnectFailure:
                    listener.onAccessoryConnectFailure();
                    break;
                case AccessoryDisconnect:
                    listener.onAccessoryDisconnect();
            }
        }
    }

    /**
     * Used both to open the port and to register and unregister the broadcast receivers.
     */
    private Context m_context;
    /**
     * Rebuilt from portName after each successful open in connectPort.
     */
    UsbSysfsLookup session;

    /**
     * Null until setListener is called; until then every printer event is dropped in
     * PrinterEventTask.run.
     */
    private PrinterEventListener listener = null;
    PrinterMode mode;
    String portName;
    private String portSettings;
    private int portTimeout;
    /**
     * Non-null exactly while a port is open; connectPort returns early when it is set, and the
     * monitors skip their work or stop polling while it is null.
     */
    StarIOPort port = null;

    /**
     * Becomes true in connect before the port is opened, so it means a connection was requested,
     * not that the port is open; it gates event delivery and the AlreadyConnected reply.
     */
    boolean connected = false;

    /**
     * Last values reported to the listener; monitor threads write them under this object's lock
     * and post an event only when a new reading differs, while the public getters read them
     * without the lock.
     */
    PrinterState printerState = PrinterState.Invalid;
    PaperState paperState = PaperState.Invalid;
    CoverState coverState = CoverState.Invalid;
    CashDrawerState cashDrawerState = CashDrawerState.Invalid;
    BarcodeReaderState barcodeReaderState = BarcodeReaderState.Invalid;

    /**
     * A Handler created with no Looper argument is bound to the thread constructing this object,
     * so every callback runs on that thread, which needs a Looper.
     */
    Handler handler = new Handler();

    /**
     * A cash drawer counts as open when the status compulsion switch equals this value; false
     * inverts the reading.
     */
    private boolean drawerActiveHigh = true;

    ConnectRetryThread connectRetryThread = null;

    /**
     * Calls connectPort(true) until it succeeds or setRunning(false) is called; between attempts
     * it waits up to 50 × 100 ms = 5 s, in 100 ms slices so a stop request is noticed within about
     * 100 ms.
     */
    class ConnectRetryThread extends Thread {
        private final int RETRY_DELAY = 100;
        private final int RETRY_COUNT = 50;
        private boolean running = true;

        synchronized void setRunning(boolean state) {
            running = state;
        }

        synchronized boolean isRunning() {
            return running;
        }

        public void run() {
            boolean result;
            while (isRunning()) {
                // The lock is held only for the attempt itself, so other callers can use the port
                // while this thread waits.
                synchronized (PrinterConnection.this) {
                    result = connectPort(true);
                }
                if (result) {
                    setRunning(false);
                    break;
                }

                for (int i = 0; i < RETRY_COUNT; i++) {
                    if (isRunning() == false) break;
                    try { Thread.sleep(RETRY_DELAY, 0); } catch (InterruptedException e) { /* Ignore */ }
                }
            }
        }
    }

    PrinterStatusMonitor printerMonitor = null;

    /**
     * Polls the printer status once per second, compares each reading with the stored states and
     * posts an event for every change; it also forces a status-text update after 300 × 1000 ms = 5
     * minutes without one.
     */
    class PrinterStatusMonitor extends Thread {
        private final int DELAY_TIME = 1000;
        private final int UPDATE_TIME = 300 * 1000;
        private boolean running = true;

        private PrinterStatusMonitor() {
        }

        synchronized void setRunning(boolean state) {
            running = state;
        }

        synchronized boolean isRunning() {
            return running;
        }

        public void run() {
            long elapsedTime;
            // Time of the last notifyStatus call, reset after each one so the forced update counts
            // from the latest report.
            long startTime = System.currentTimeMillis();
            boolean updateFlag;
            while (isRunning()) {
                updateFlag = false;
                // The port and the state fields are used under this object's lock; the sleep at
                // the end of the loop is outside it, so other threads can reach the port between
                // polls.
                synchronized (PrinterConnection.this) {
                    try {
                        // With no open port nothing is read, and only the periodic forced update
                        // can still fire.
                        if (port != null) {
                            StarPrinterStatus status = new StarPrinterStatus();
                            status.offline = true;
                            status = port.retreiveStatus();
                            // A reading with rawLength equal to 0 is treated as a port failure and takes
                            // the Impossible path below.
                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }
                            // Each branch fires only on a transition, so a printer that stays
                            // offline produces one PrinterOffline event, not one per second.
                            if (status.offline == false) {
                                if (printerState != PrinterState.Online) {
                                    printerState = PrinterState.Online;
                                    PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterOnline);
                                    handler.post(evt);
                                    updateFlag = true;
                                }
                            } else {
                                if (printerState != PrinterState.Offline) {
                                    printerState = PrinterState.Offline;
                                    PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterOffline);
                                    handler.post(evt);
                                    updateFlag = true;
                                }
                            }
                            if (status.rawLength != 0) {
                                // receiptPaperEmpty takes precedence, so Empty is reported even when a near-empty flag is
                                // also set.
                                if (status.receiptPaperEmpty == true) {
                                    if (paperState != PaperState.Empty) {
                                        paperState = PaperState.Empty;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterPaperEmpty);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                } else if ((status.receiptPaperNearEmptyInner == true) || (status.receiptPaperNearEmptyOuter == true)) {
                                    if (paperState != PaperState.NearEmpty) {
                                        paperState = PaperState.NearEmpty;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterPaperNearEmpty);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                } else {
                                    if (paperState != PaperState.Ready) {
                                        paperState = PaperState.Ready;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterPaperReady);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                }
                                if (status.coverOpen == true) {
                                    if (coverState != CoverState.Open) {
                                        coverState = CoverState.Open;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterCoverOpen);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                } else {
                                    if (coverState != CoverState.Close) {
                                        coverState = CoverState.Close;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterCoverClose);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                }
                                // For example, with drawerActiveHigh true a set switch reads as
                                // Open; after setDrawerActiveHigh(false) the same reading becomes
                                // Close on the next poll and fires CashDrawerClose.
                                if (status.compulsionSwitch == drawerActiveHigh) {
                                    if (cashDrawerState != CashDrawerState.Open) {
                                        cashDrawerState = CashDrawerState.Open;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.CashDrawerOpen);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                } else {
                                    if (cashDrawerState != CashDrawerState.Close) {
                                        cashDrawerState = CashDrawerState.Close;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.CashDrawerClose);
                                        handler.post(evt);
                                        updateFlag = true;
                                    }
                                }
                            }
                        }
                    } catch (StarIOPortException e) {
                        // Failures while the monitor is being stopped are not reported as
                        // Impossible.
                        if (isRunning()) {
                            // All four states become Impossible together, so the next good reading
                            // differs from each of them and re-announces every state.
                            if (printerState != PrinterState.Impossible) {
                                printerState = PrinterState.Impossible;
                                paperState = PaperState.Impossible;
                                coverState = CoverState.Impossible;
                                cashDrawerState = CashDrawerState.Impossible;
                                PrinterEventTask evt = new PrinterEventTask(PrinterEvent.PrinterImpossible);
                                handler.post(evt);
                                updateFlag = true;

                                // The port is non-null here because the exception can only come
                                // from inside the port != null block; for TCP ports a failure
                                // starts one recovery thread unless a previous one is still alive.
                                if (port.getPortName().toLowerCase().startsWith("tcp:")) {
                                    if ((tcpRecoveryThread == null) || (!tcpRecoveryThread.isAlive())) {
                                        tcpRecoveryThread = new TcpRecoveryThread();
                                        tcpRecoveryThread.start();
                                    }
                                }
                            }
                        }
                    }
                    // The periodic update is checked after every poll, including polls that
                    // changed nothing or failed.
                    elapsedTime = System.currentTimeMillis() - startTime;
                    if (UPDATE_TIME <= elapsedTime) updateFlag = true;
                    if (updateFlag) {
                        notifyStatus();
                        startTime = System.currentTimeMillis();
                    }
                }
                try { Thread.sleep(DELAY_TIME); } catch (InterruptedException e) { /* Ignore */ }
            }
        }
    }

    BarcodeReaderMonitor barcodeMonitor = null;

    /**
     * Polls the barcode reader every 200 ms: on USB it first sends a command and drains the reply,
     * then flushes input, sends a status query and looks for a reply that starts with the same
     * four bytes followed by one status byte. Bit 0x02 of that byte sets Connect or Disconnect,
     * and bit 0x01 triggers a second request whose reply carries a two-byte length and then the
     * scanned data.
     */
    class BarcodeReaderMonitor extends Thread {
        private final int DELAY_TIME = 200;
        /**
         * 200 × 2 + 100 = 500 ms allowed for each reply to arrive.
         */
        private final int TIMEOUT = 200 * 2 + 100;
        private boolean running = true;

        private BarcodeReaderMonitor() {
        }

        synchronized void setRunning(boolean state) {
            running = state;
        }

        synchronized boolean isRunning() {
            return running;
        }

        public void run() {
            byte[] command = {};
            int commandSize = 0;
            // Holds at most 1032 bytes; a scan is accepted only if its declared length is at most
            // 1024.
            byte[] reply = new byte[1032];
            int replySize = 0;
            int size = 0;
            long startTime;
            long startTime2 = 0;
            byte status = 0;
            boolean barcodeReaderReplyFound = false;
            boolean barcodeReadFound = false;
            int barcodeReadSize = 0;
            byte[] barcodeReadData = {};
            // StarIOPortException and InterruptedException end the current cycle and are
            // swallowed; this outer loop then re-enters the polling loop while the monitor is
            // still running.
            while (isRunning()) {
                try {
                    while (isRunning()) {
                        Thread.sleep(DELAY_TIME);
                        synchronized (PrinterConnection.this) {
                            // Leaving the inner loop while the port is closed makes the outer loop
                            // re-enter it, and its 200 ms sleep paces the wait for a port.
                            if (port == null) break;
                            startTime = System.currentTimeMillis();
                            // On USB the monitor keeps reading until 100 ms pass with no new
                            // bytes, and gives up this cycle with an exception after 5 s in total;
                            // replySize stays 0 here, so each read overwrites the buffer start and
                            // the bytes are discarded.
                            if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
                                // On USB, send the command and read until no more data arrives for 100 ms
                                command = new byte[]{0x1b, 0x1e, 0x61, 0x00};
                                commandSize = command.length;
                                port.writePort(command, 0, commandSize);
                                startTime2 = System.currentTimeMillis();
                                replySize = 0;
                                while (true) {
                                    size = port.readPort(reply, replySize, reply.length - replySize);
                                    if (0 != size) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            /* Ignore */
                                        }
                                        startTime2 = System.currentTimeMillis();
                                    }
                                    if (100 < (System.currentTimeMillis() - startTime2)) {
                                        break;
                                    }
                                    if (5000 < (System.currentTimeMillis() - startTime)) {
                                        throw new StarIOPortException("Error");
                                    }
                                }
                            }
                            // Clears any bytes still waiting so the scan below only sees the reply
                            // to the new query.
                            port.readPort(reply, 0, reply.length);

                            // Query the barcode reader status
                            command = new byte[]{0x1b, 0x1d, 0x42, 0x31};
                            commandSize = command.length;
                            port.writePort(command, 0, commandSize);
                            startTime2 = System.currentTimeMillis();
                            replySize = 0;
                            barcodeReaderReplyFound = false;
                            status = 0;
                            while (isRunning()) {
                                size = port.readPort(reply, replySize, reply.length - replySize);
                                replySize += size;
                                // The header is four bytes plus the status byte, so at least five
                                // bytes are needed; for example the bytes 1b 1d 42 31 03 give
                                // status 0x03, which marks the reader connected and data waiting.
                                if (5 <= replySize) {
                                    for (int i = 0; i <= replySize - 5; i++) {
                                        if ((reply[i ] != 0x1b) || (reply[i + 1] != 0x1d) || (reply[i + 2] != 0x42) || (reply[i + 3] != 0x31)) continue;
                                        status = reply[i + 4];
                                        barcodeReaderReplyFound = true;
                                        break;
                                    }
                                }
                                if (barcodeReaderReplyFound) break;
                                // If no matching reply comes within TIMEOUT,
                                // barcodeReaderReplyFound stays false and the Impossible branch
                                // below runs.
                                if (TIMEOUT < (System.currentTimeMillis() - startTime2)) break;
                            }
                            if (barcodeReaderReplyFound) {
                                if ((status & 0x02) != 0) {
                                    if (barcodeReaderState != BarcodeReaderState.Connect) {
                                        barcodeReaderState = BarcodeReaderState.Connect;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.BarcodeReaderConnect);
                                        handler.post(evt);
                                    }
                                } else {
                                    if (barcodeReaderState != BarcodeReaderState.Disconnect) {
                                        barcodeReaderState = BarcodeReaderState.Disconnect;
                                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.BarcodeReaderDisconnect);
                                        handler.post(evt);
                                    }
                                }
                                if ((status & 0x01) != 0) {
                                    // Barcode data is available: request it and read the length-prefixed reply
                                    port.readPort(reply, 0, reply.length);
                                    command = new byte[]{0x1b, 0x1d, 0x42, 0x32};
                                    commandSize = command.length;
                                    port.writePort(command, 0, commandSize);
                                    barcodeReadFound = false;
                                    barcodeReadSize = 0;
                                    replySize = 0;
                                    startTime2 = System.currentTimeMillis();
                                    // This loop ends when the header arrives, TIMEOUT passes
                                    // without it, or the monitor is stopped.
                                    while (isRunning()) {
                                        size = port.readPort(reply, replySize, reply.length - replySize);
                                        replySize += size;
                                        if (6 <= replySize) {
                                            for (int i = 0; i <= replySize - 6; i++) {
                                                if ((reply[i ] != 0x1b) || (reply[i + 1] != 0x1d) || (reply[i + 2] != 0x42) || (reply[i + 3] != 0x32)) continue;
                                                // The length is little-endian: bytes 0x10 and 0x01
                                                // give 16 + 1 × 256 = 272.
                                                barcodeReadSize = ByteUtils.toUnsignedInt(reply[i + 4]) +  ByteUtils.toUnsignedInt(reply[i + 5]) * 256;
                                                barcodeReadFound = true;

                                                // Moves the payload bytes that arrived with the
                                                // header to the start of the buffer; for a header at
                                                // i = 2 with replySize 20, 12 payload bytes move to
                                                // offset 0 and replySize becomes 12.
                                                replySize = replySize - (i + 6);
                                                System.arraycopy(reply, i + 6, reply, 0, replySize);
                                                break;
                                            }
                                            if (barcodeReadFound) break;
                                        }
                                        if (TIMEOUT < (System.currentTimeMillis() - startTime2)) break;
                                    }
                                    if (barcodeReadFound) {
                                        // A declared length above 1024 is skipped with no event.
                                        if (barcodeReadSize <= 1024) {
                                            startTime2 = System.currentTimeMillis();
                                            // This loop ends on enough bytes, on TIMEOUT, or on
                                            // thread interruption; setRunning(false) alone does
                                            // not end it.
                                            while (!this.isInterrupted()) {
                                                if (barcodeReadSize <= replySize) break;
                                                size = port.readPort(reply, replySize, reply.length - replySize);
                                                replySize += size;
                                                if (TIMEOUT < (System.currentTimeMillis() - startTime2)) break;
                                            }
                                            // Data is delivered only when no more than the
                                            // declared length arrived; after a timeout the partial
                                            // bytes are delivered, while a reply longer than
                                            // declared yields no event.
                                            if (replySize <= barcodeReadSize) {
                                                barcodeReadData = new byte[replySize];
                                                System.arraycopy(reply, 0, barcodeReadData, 0, replySize);
                                                PrinterEventTask evt = new PrinterEventTask(PrinterEvent.BarcodeDataReceive);
                                                evt.setData(barcodeReadData);
                                                handler.post(evt);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Impossible is announced once per failure run; in
                                // OnlyBarcodeReader mode over TCP this is also where recovery
                                // starts, since no printer monitor runs to do it.
                                if ((isRunning() == true) && (barcodeReaderState != BarcodeReaderState.Impossible)) {
                                    barcodeReaderState = BarcodeReaderState.Impossible;
                                    if (mode == PrinterMode.OnlyBarcodeReader) {
                                        if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith("tcp:")) {
                                            if ((tcpRecoveryThread == null) || (!tcpRecoveryThread.isAlive())) {
                                                tcpRecoveryThread = new TcpRecoveryThread();
                                                tcpRecoveryThread.start();
                                            }
                                        }
                                    }
                                    PrinterEventTask evt = new PrinterEventTask(PrinterEvent.BarcodeReaderImpossible);
                                    handler.post(evt);
                                }
                            }
                        }
                    }
                } catch (StarIOPortException e) { /* Ignore */
                } catch (InterruptedException e) { /* Ignore */ }
            }
        }
    }

    /**
     * Both receivers are created in the constructor, registered in connect and unregistered in
     * disconnectInternal when called with status true.
     */
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver usbReceiver;
    /**
     * Passed to the recovery disconnect started by TcpRecoveryThread, in place of a
     * caller-supplied listener.
     */
    ConnectionListener connectionCallback;

    private TcpRecoveryThread tcpRecoveryThread = null;

    /**
     * Runs disconnectInternal with status false, which leaves connected true and the receivers
     * registered before starting a DisconnectThread.
     */
    private class TcpRecoveryThread extends Thread {
        public void run() {
            // Does nothing if the user has already disconnected.
            if (connected == false) return;
            disconnectInternal(false, connectionCallback);
        }
    }

    /**
     * Initialize class
     * @param mode Monitoring mode (printer, barcode reader or both).
     * @param portName Port name should be specified.
     * You can specify the interface to use to communicate with the printer.
     * @param portSettings Port settings should be specified.
     * @param portTimeout Port timeout should be specified.
     * @param context Context used to open the port and register the broadcast receivers.
     */
    public PrinterConnection(PrinterMode mode, String portName, String portSettings, int portTimeout, Context context) {
        // Only stores configuration and builds the receivers and callback; nothing is opened or
        // registered until connect.
        this.bluetoothReceiver = new BluetoothDisconnectReceiver(this);
        this.usbReceiver = new UsbDetachReceiver(this);
        this.connectionCallback = new DisconnectListener(this);
        this.mode = mode;
        this.portName = portName;
        this.portSettings = portSettings;
        this.portTimeout = portTimeout;
        this.m_context = context;
    }


    /**
     * Registers a callback to be invoked when an events occurs at the printer.
     *
     * @see PrinterEventListener
     * @param callback The callback that will handle the events at the printer
     * and the barcode reader
     */
    public synchronized void setListener(PrinterEventAdapter callback) {
        // Takes the same lock the monitors hold while polling, so it waits for a poll in progress
        // to finish.
        listener = callback;
    }


    /**
     * Get a StarIOPort instance.
     * A StarIOPort instance is connected to the port designated as
     * portName, portSettings, portTimeout after connect() method call.
     * @return A StarIOPort instance, or null if the port is not open
     */
    public StarIOPort getPort() {
        // Not synchronized; returns null before the port opens or after it is released.
        return port;
    }

    /**
     * Sets the polarity of the opening signal when connecting the cash drawer.
     * @param value True if polarity is active High. Passing false will invert the polarity.
     */
    public void setDrawerActiveHigh(boolean value) {
        // Takes effect on the next status poll, which flips cashDrawerState and fires an event if
        // the switch reading now compares differently.
        drawerActiveHigh = value;
    }

    /**
     * Getter method to read paper state.
     * @return A result of state of paper
     */
    public PaperState getPaperState() {
        // Returns the last stored value without polling, Invalid until the first successful
        // reading.
        return paperState;
    }

    /**
     * Getter method to read cash drawer state.
     * @return A result of state of cash drawer
     */
    public CashDrawerState getCashDrawerState() {
        return cashDrawerState;
    }

    /**
     * Connect to the port designated as portName, portSettings, portTimeout to start the printer status monitoring process.
     */
    public void connect(ConnectionListener callback) {
        // Because connected is set before the port opens, a second connect while the first is
        // still opening also gets AlreadyConnected, and the receivers are not registered twice.
        if (connected == true) {
            ConnectionEventTask evt = new ConnectionEventTask(ConnectionEventTask.ConnectEventType.ConnectAlreadyConnected, callback);
            handler.post(evt);
            return;
        }

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The receivers stay registered until disconnect(...) is called with connected true.
        m_context.registerReceiver(usbReceiver, usbFilter);
        m_context.registerReceiver(bluetoothReceiver, bluetoothFilter);

        // Set before the thread starts so events posted while the port is opening are not dropped.
        connected = true;
        new ConnectThread(this, callback).start();
    }

    /**
     * Opens the port, treats an empty first status as failure, and in barcode modes sends one
     * command; on success it posts AccessoryConnectSuccess for bt: and usb: ports when notify is
     * set, starts the monitors the mode needs and rebuilds session. Returns true at once, with no
     * events and no monitor start, if a port is already open.
     */
    boolean connectPort(boolean notify) {
        synchronized (this) {
            if (port != null) {
                return true;
            }
            try {
                // Any exception from here on releases the port in the catch, so a failed open
                // never leaves port set.
                port = StarIOPort.getPort(portName, portSettings, portTimeout, m_context);
                StarPrinterStatus status = port.retreiveStatus();
                // A first reading with rawLength equal to 0 counts as a failed open.
                if (status.rawLength == 0) {
                    throw new StarIOPortException("Status Length is 0.");
                }
                if ((mode == PrinterMode.WithBarcodeReader) || (mode == PrinterMode.OnlyBarcodeReader)) {
                    byte[] command = new byte[]{0x1b, 0x1d, 0x42, 0x33};
                    int commandSize = command.length;
                    port.writePort(command, 0, commandSize);
                }
            } catch (StarIOPortException e) {
                // Resetting port to null lets the next call try a fresh open instead of returning
                // early.
                if (port != null) {
                    try { StarIOPort.releasePort(port); } catch (StarIOPortException e2) { /* Ignore */}
                    port = null;
                }
                if (notify) {
                    // Accessory events are only posted for ports whose name starts with bt: or
                    // usb:, ignoring case; TCP ports get none.
                    if (portName.toLowerCase(Locale.ENGLISH).startsWith("bt:") ||
                            portName.toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
                        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.AccessoryConnectFailure);
                        handler.post(evt);
                    }
                }
                return false;
            }
        }
        if (notify) {
            if (portName.toLowerCase(Locale.ENGLISH).startsWith("bt:") ||
                portName.toLowerCase(Locale.ENGLISH).startsWith("usb:")) {
                PrinterEventTask evt = new PrinterEventTask(PrinterEvent.AccessoryConnectSuccess);
                handler.post(evt);
            }
        }

        // A monitor is replaced only if missing or flagged as stopped, so repeated successful
        // opens do not start duplicate pollers.
        if ((mode == PrinterMode.Standard) || (mode == PrinterMode.WithBarcodeReader)) {
            if (printerMonitor == null || !printerMonitor.isRunning()) {
                printerMonitor = new PrinterStatusMonitor();
                printerMonitor.start();
            }
        }
        if ((mode == PrinterMode.WithBarcodeReader) || (mode == PrinterMode.OnlyBarcodeReader)) {
            if (barcodeMonitor == null || !barcodeMonitor.isRunning()) {
                barcodeMonitor = new BarcodeReaderMonitor();
                barcodeMonitor.start();
            }
        }

        session =  new UsbSysfsLookup(portName);
        return true;
    }
    /**
     * Disconnect to the port and stop the printer status monitoring process.
     */
    public void disconnect(ConnectionListener callback) {
        disconnectInternal(true, callback);
    }

    /**
     * With status true (user disconnect) it clears connected and unregisters the receivers once,
     * guarded by connected since unregistering an unregistered receiver throws
     * IllegalArgumentException; with status false (TCP recovery) it skips both steps. Either way
     * it starts a DisconnectThread.
     */
    void disconnectInternal(boolean status, ConnectionListener callback) {

        if (status == true && connected) {
            connected = false;
            m_context.unregisterReceiver(bluetoothReceiver);
            m_context.unregisterReceiver(usbReceiver);
        }
        new DisconnectThread(this, status, callback).start();
    }

    /**
     * Builds an eight-digit hex status text from bit flags and posts it as an Updated event;
     * called from the status monitor while it holds the lock.
     */
    void notifyStatus() {
        int value = 0x00000000;

        // When the printer is Impossible only the offline bit 0x08000000 is set, giving
        // "08000000"; Invalid states add no bits.
        if (printerState != PrinterState.Impossible) {
            if (printerState == PrinterState.Offline) value |= 0x08000000;
            if (paperState == PaperState.Empty) value |= 0x0000000C;
            else if (paperState == PaperState.NearEmpty) value |= 0x00000004;
            if (coverState == CoverState.Open) value |= 0x20000000;
            if (cashDrawerState == CashDrawerState.Open) value |= 0x04000000;
        } else {
            value |= 0x08000000;
        }

        // For example offline, cover open and paper empty give 0x08000000 | 0x20000000 |
        // 0x0000000C = 0x2800000C, formatted as "2800000c".
        String result = String.format("%08x",value);

        PrinterEventTask evt = new PrinterEventTask(PrinterEvent.Updated);
        evt.setStatusText(result);
        handler.post(evt);
    }
}
