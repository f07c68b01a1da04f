/*
 * Defines a callback contract that tells a listener in another process either the code that was
 * scanned or that code entry was canceled. The listener extends Stub and receives each event in
 * onTransact; the sender gets a Proxy from asInterface and fires events as one-way transactions.
 * Only the scan event carries data, a single string, and neither event returns a value, so the
 * sender does not wait for the listener.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenCodeScanListener extends IInterface {
    void onCodeEntryCanceled() throws RemoteException;

    void onCodeScanned(String code) throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSecondScreenCodeScanListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener";
        /**
         * Cancel is code 2 and scan is code 1, although cancel is declared first; onTransact and
         * Proxy use the same literals.
         */
        static final int TRANSACTION_onCodeEntryCanceled = 2;
        static final int TRANSACTION_onCodeScanned = 1;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
        }

        /**
         * Yields null for a null binder, the local object for a same-process listener, and a Proxy
         * otherwise.
         */
        public static IBelvinoSecondScreenCodeScanListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
            return (iin == null || !(iin instanceof IBelvinoSecondScreenCodeScanListener) ? new Proxy(obj) : (IBelvinoSecondScreenCodeScanListener) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The event cases write nothing to reply, matching senders that pass no reply Parcel; the
         * descriptor query is the only case that does.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
                    // Reads the one string the Proxy wrote after the token; a null code written by
                    // the sender arrives as null.
                    this.onCodeScanned(data.readString());
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
                    this.onCodeEntryCanceled();
                    return true;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
                // string.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBelvinoSecondScreenCodeScanListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener";
            }

            public void onCodeScanned(String code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
                    _data.writeString(code);
                    // Flag 1 is IBinder.FLAG_ONEWAY with no reply Parcel, so this returns once the
                    // call is queued and never sees an exception thrown by the listener.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Returns the Parcel to Android's pool even when transact throws.
                    _data.recycle();
                }
            }

            public void onCodeEntryCanceled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenCodeScanListener");
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
