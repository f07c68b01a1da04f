/*
 * Exposes a scanner service to clients in other processes. registerListener attaches an
 * IBelvinoScannerListener binder to a scanner id, unRegisterListener takes only the id, and
 * getScannerStatus returns that scanner's ScannerStatus or null. Unlike the listener interfaces,
 * all three calls are synchronous: the Proxy waits for a reply Parcel and rethrows an exception
 * reported in it. The listener travels as a binder, so the service receives a Proxy it can use to
 * call back into the client's process. Proxy and Stub must write and read fields in the same order
 * under the same transaction codes.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import co.belvino.os.model.ScannerStatus;

public interface IBelvinoScannerService extends IInterface {
    ScannerStatus getScannerStatus(String scannerId) throws RemoteException;

    void registerListener(String scannerId, IBelvinoScannerListener listener) throws RemoteException;

    /**
     * Carries no listener, so the service can only go by the scanner id when deciding what to
     * remove.
     */
    void unRegisterListener(String scannerId) throws RemoteException;

    abstract class Stub extends Binder implements
            IBelvinoScannerService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoScannerService";
        /**
         * FIRST_CALL_TRANSACTION is the lowest code open to user calls, and the three codes follow
         * it in this order. Renumbering them breaks any client built against the old codes.
         */
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unRegisterListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getScannerStatus = IBinder.FIRST_CALL_TRANSACTION +2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when the binder is in this process, and
         * otherwise a Proxy that parcels each call.
         */
        public static IBelvinoScannerService asInterface(IBinder obje) {
            if (obje == null) {
                return null;
            }

            IInterface iInterface = obje.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IBelvinoScannerService) {
                return (IBelvinoScannerService) iInterface;
            }

            return new Proxy(obje);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerListener:
                    data.enforceInterface(DESCRIPTOR);
                    String scannerId = data.readString();
                    // A null binder arrives as a null listener, and that null is passed to
                    // registerListener.
                    IBelvinoScannerListener listener = IBelvinoScannerListener.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(scannerId, listener);
                    // writeNoException marks the reply as successful. Proxy.readException checks
                    // this marker first, so it must be written before any result data.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterListener:
                    data.enforceInterface(DESCRIPTOR);
                    // Reuses the scannerId variable declared in the register case, because switch
                    // cases share one scope. It is assigned fresh here before use.
                    scannerId = data.readString();
                    this.unRegisterListener(scannerId);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScannerStatus:
                    data.enforceInterface(DESCRIPTOR);
                    scannerId = data.readString();
                    ScannerStatus scannerStatus = this.getScannerStatus(scannerId);
                    reply.writeNoException();
                    // The result follows the no-exception marker as a presence flag plus the
                    // status, so a null status crosses as a single 0.
                    if (scannerStatus != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the status object it is being
                        // written as a method's return value.
                        scannerStatus.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    break;

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the service. Each call obtains a data and a reply Parcel and recycles
         * both in finally, including when transact or readException throws.
         */
        private static class Proxy implements IBelvinoScannerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void registerListener(String scannerId, IBelvinoScannerListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(scannerId);

                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Flag 0 makes the call synchronous: transact blocks until the Stub has run
                    // registerListener and filled reply. readException then rethrows any exception
                    // the service reported.
                    this.mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unRegisterListener(String scannerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(scannerId);
                    this.mRemote.transact(TRANSACTION_unRegisterListener, data, reply, 0);
                    // An exception reported by the service's unRegisterListener is rethrown here,
                    // even though this call returns nothing.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ScannerStatus getScannerStatus(String scannerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(scannerId);
                    this.mRemote.transact(TRANSACTION_getScannerStatus, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag the Stub wrote after the no-exception marker. A 0
                    // gives null; otherwise a ScannerStatus follows.
                    if (reply.readInt() != 0) {
                        return ScannerStatus.CREATOR.createFromParcel(reply);
                    }

                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
