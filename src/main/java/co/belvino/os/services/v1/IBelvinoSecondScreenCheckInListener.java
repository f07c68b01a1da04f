/*
 * Defines a callback contract with two events, a check-in and a busy notice, delivered across
 * processes over Binder. The notified party extends Stub and receives each event in onTransact,
 * while the sender gets a Proxy through asInterface and fires events as one-way transactions that
 * carry only the interface token. Neither event carries data or returns anything, so the sender
 * never waits for the listener to finish.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenCheckInListener extends IInterface {
    void onCheckIn() throws RemoteException;

    void onSecondScreenBusy() throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSecondScreenCheckInListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener";
        static final int TRANSACTION_onCheckIn = 1;
        static final int TRANSACTION_onSecondScreenBusy = 2;

        public Stub() {
            // Attaching the descriptor lets asInterface return this object directly, without
            // Binder, when sender and listener share a process.
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
        }

        public static IBelvinoSecondScreenCheckInListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
            // Falls back to a Proxy whenever the binder is remote or its local interface is not
            // this listener type.
            return (iin == null || !(iin instanceof IBelvinoSecondScreenCheckInListener) ? new Proxy(obj) : (IBelvinoSecondScreenCheckInListener) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * One-way calls get no reply header, so the two event cases only check the token and
         * invoke the callback; only the descriptor query writes to reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
                    this.onCheckIn();
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
                    this.onSecondScreenBusy();
                    return true;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
                // string.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBelvinoSecondScreenCheckInListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener";
            }

            public void onCheckIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
                    // Flag 1 is IBinder.FLAG_ONEWAY and the reply Parcel is null: transact returns
                    // without waiting for onCheckIn to run, and an exception inside the listener
                    // is not reported back to this caller.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Only a data Parcel is obtained, since one-way calls take no reply, so only
                    // that one is recycled.
                    _data.recycle();
                }
            }

            public void onSecondScreenBusy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenCheckInListener");
                    // Code 2 matches the onSecondScreenBusy case in onTransact.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
