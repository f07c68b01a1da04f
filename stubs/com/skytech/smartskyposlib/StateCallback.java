// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
// The service reports each terminal state change through this callback.
package com.skytech.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface StateCallback extends IInterface {
    void onStateChanged(int status, String msg) throws RemoteException;

    abstract class Stub extends Binder implements StateCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
