/*
 * Defines a callback contract that passes an entered email address, or the cancellation of entry,
 * to a listener in another process. The listener extends Stub and receives events in onTransact;
 * the sender gets a Proxy through asInterface and fires events as one-way transactions. Only the
 * entry event carries data, one string, and neither event returns a value, so the sender never
 * blocks on the listener.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenEmailEntryListener extends IInterface {
    void onEmailEntered(String email) throws RemoteException;

    void onEmailEntryCanceled() throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSecondScreenEmailEntryListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener";
        static final int TRANSACTION_onEmailEntered = 1;
        static final int TRANSACTION_onEmailEntryCanceled = 2;

        public Stub() {
            // Registering the descriptor lets asInterface hand back this object unwrapped when
            // sender and listener share a process.
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
        }

        public static IBelvinoSecondScreenEmailEntryListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
            // A Proxy is built whenever the binder is remote or its local interface is of another
            // type.
            return (iin == null || !(iin instanceof IBelvinoSecondScreenEmailEntryListener) ? new Proxy(obj) : (IBelvinoSecondScreenEmailEntryListener) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The event cases only check the token and call the listener; reply is written only for
         * the descriptor query, since one-way senders supply none.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
                    // Reads the single string the Proxy wrote after the token; a null written by
                    // the sender arrives as null.
                    this.onEmailEntered(data.readString());
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
                    this.onEmailEntryCanceled();
                    return true;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
                // string.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBelvinoSecondScreenEmailEntryListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener";
            }

            public void onEmailEntered(String email) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
                    _data.writeString(email);
                    // Flag 1 is IBinder.FLAG_ONEWAY with no reply Parcel, so this returns without
                    // waiting for onEmailEntered and cannot see its exceptions.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // The lone data Parcel goes back to Android's pool even when transact throws.
                    _data.recycle();
                }
            }

            public void onEmailEntryCanceled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenEmailEntryListener");
                    // Code 2 matches the onEmailEntryCanceled case; it carries only the interface
                    // token.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
