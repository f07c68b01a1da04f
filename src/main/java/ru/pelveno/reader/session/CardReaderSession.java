/*
 * Wraps one card reader built by ReaderFactory. It starts the reader, forwards commands to it and
 * relays its lifecycle events to a SessionListener. start either creates and initialises a new
 * reader or, while one is active, stops it and flags a restart. The later onStopped callback goes
 * through release, which either rebuilds a reader of the last requested type or reports the
 * release and drops the reader. The active and restarting flags are shared between the
 * caller-facing methods and the reader callbacks.
 */
package ru.pelveno.reader.session;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.HashMap;

import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.reader.BaseCardReader;
import ru.pelveno.reader.session.listener.SessionListener;
import ru.pelveno.reader.session.model.ReaderType;

public class CardReaderSession implements ReaderEventListener {

    private ReaderType type;
    private Context context;
    private BaseCardReader reader = null;
    private SessionListener listener;
    private boolean active = false;
    private boolean restarting = false;

    public CardReaderSession(Context context) {
        this.context = context;
    }

    public CardReaderSession(Context context, SessionListener listener) {
        this(context);
        this.setListener(listener);
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the reader in use. When a restart is pending this is still the old reader, because
     * the new one is created only after onStopped arrives.
     */
    public BaseCardReader start(ReaderType readerType) {
        this.type = readerType;
        // The restart branch is taken only when a reader exists and onStarted has fired since the
        // last stop or error.
        if (reader == null || !active) {
            restarting = false;
            createReader(readerType, context);
            reader.initDevices();
        } else {
            restarting = true;
            reader.stopOperation();
            active = false;
        }
        return reader;
    }

    /**
     * reader is null until start has run, so start must come first.
     */
    public void sendCommand(String commandBase64) {
        reader.requestPermission(commandBase64);
    }

    /**
     * Clearing restarting makes the following onStopped release the reader instead of rebuilding
     * it.
     */
    public void stop() {
        restarting = false;
        if (reader != null) reader.stopOperation();
    }

    private void createReader(ReaderType readerType, Context context) {
        reader = new ReaderFactory(readerType).create(context, this);
    }

    /**
     * Reached only from onStopped, after active has already been cleared.
     */
    private void release() {
        if (restarting) {
            restarting = false;
            createReader(type, context);
            reader.initDevices();
        } else {
            listener.onReaderReleased(reader);
            reader = null;
        }
    }

    @Override
    public void onStarted() {
        active = true;
        listener.onReaderOpened(reader);
    }

    @Override
    public void onStopped() {
        active = false;
        release();
    }

    @Override
    public void onError() {
        // An error clears active but does not drop the reader, so the next start builds a fresh
        // one instead of stopping this one.
        active = false;
        listener.onReaderFailed(reader);
    }

    @Override
    public void onDevicesFound(HashMap<String, UsbDevice> deviceList) {
        listener.onDevicesAttached(deviceList);
    }
}
