// Stand-in for the Multisoft FiscalCore AIDL (com.fiscal.driver.remote.LcdInterface), which no
// registry serves: the customer display of the fiscal register service.
package com.fiscal.driver.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface LcdInterface extends IInterface {
    boolean isReady() throws RemoteException;

    void showText(String text) throws RemoteException;

    abstract class LcdStub extends Binder implements LcdInterface {
        public static LcdInterface asInterface(IBinder binder) {
            return binder instanceof LcdInterface ? (LcdInterface) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
