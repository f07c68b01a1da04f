/*
 * Wraps the system binder service registered as "lanvario" behind the IBluepadService interface.
 * create returns null when that service is not registered. Each call catches RemoteException, logs
 * it and returns -1 or null instead of throwing. openPinpad gives the service the write end of a
 * new pipe and keeps the read end, which together with the descriptor the service returns forms a
 * PinpadChannel.
 */
package com.lanvario;

import android.content.Context;
import android.hardware.IBluepadService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.io.IOException;

public class LanvarioManager {

    private static final String TAG = "LanvarioManager";

    private final Context context;
    private final IBluepadService pinpadService;

    private LanvarioManager(Context context, IBluepadService pinpadService) {
        this.context = context;
        this.pinpadService = pinpadService;
    }

    public static LanvarioManager create(Context context) {
        IBinder binder = ServiceManager.getService("lanvario");
        if (binder == null) {
            return null;
        }
        return new LanvarioManager(context, IBluepadService.Stub.asInterface(binder));
    }

    public void setPinpadReady() {
        try {
            pinpadService.setPinpadReady();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke 'setPinpadReady' method", e);
        }
    }

    /**
     * Returns -1 when the remote call fails, otherwise whatever status the service reports.
     */
    public int getPinpadStatus() {
        try {
            return pinpadService.getPinpadStatus();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke 'getPinpadStatus' method", e);
            return -1;
        }
    }

    /**
     * createPipe returns the read end at index 0 and the write end at index 1. If the remote call
     * fails, both ends are closed and null is returned. A null descriptor from the service also
     * yields null.
     */
    private PinpadChannel openPinpad(int baudrate) {
        final ParcelFileDescriptor[] fds;
        try {
            fds = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            Log.e(TAG, "Failed to create pipe", e);
            return null;
        }
        ParcelFileDescriptor pinpadFd = null;
        try {
            pinpadFd = pinpadService.openPinpad(fds[1], baudrate);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to invoke 'openPinpad' method", e);
            try {
                fds[0].close();
            } catch (IOException ignore) {
            }
            try {
                fds[1].close();
            } catch (IOException ignore) {
            }
            return null;
        }
        // the service holds its own copy of the write end
        try {
            fds[1].close();
        } catch (IOException ignore) {
        }

        if (pinpadFd == null) {
            return null;
        }
        return new PinpadChannel(fds[0], pinpadFd);
    }

    /**
     * Opens the pinpad at 115200 baud.
     */
    public PinpadChannel openDefaultPinpad() {
        return openPinpad(115200);
    }
}
