// Stand-in for the SmartSkyPos service library (com.skytech.smartskyposlib), which no registry serves.
// The remote card terminal service; Stub hands a local binder back as the interface.
package com.skytech.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISmartSkyPos extends IInterface {
    int getState() throws RemoteException;

    void registerStateCallback(StateCallback callback) throws RemoteException;

    TransactionResult payment(TransactionParams params) throws RemoteException;

    TransactionResult cancel(TransactionParams params) throws RemoteException;

    ReconciliationResult reconciliation() throws RemoteException;

    ServiceResult activation() throws RemoteException;

    ServiceResult initialization() throws RemoteException;

    ServiceResult testHostConnection() throws RemoteException;

    void cancelCardReading() throws RemoteException;

    abstract class Stub extends Binder implements ISmartSkyPos {
        public static ISmartSkyPos asInterface(IBinder binder) {
            return binder instanceof ISmartSkyPos ? (ISmartSkyPos) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
