/*
 * Defines a callback contract that passes an entered phone number, or the cancellation of entry,
 * to a listener in another process. The listener extends Stub, whose onTransact checks the
 * interface token and calls the matching method; the sender gets a Proxy from asInterface and
 * sends events as one-way transactions. Only the entry event carries data, one string, and neither
 * event returns a value, so the sender never blocks on the listener.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenPhoneEntryListener extends IInterface {
    void onPhoneEntered(String phone) throws RemoteException;

    void onPhoneEntryCanceled() throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSecondScreenPhoneEntryListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener";
        static final int TRANSACTION_onPhoneEntered = 1;
        static final int TRANSACTION_onPhoneEntryCanceled = 2;

        public Stub() {
            // Registering the descriptor lets asInterface return this object directly when the
            // caller is in the same process.
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
        }

        /**
         * Yields null for a null binder, the local object when it implements this interface, and a
         * Proxy otherwise.
         */
        public static IBelvinoSecondScreenPhoneEntryListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
            return (iin == null || !(iin instanceof IBelvinoSecondScreenPhoneEntryListener) ? new Proxy(obj) : (IBelvinoSecondScreenPhoneEntryListener) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * No event case writes to reply, matching one-way senders that pass none; only the
         * descriptor query answers.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
                    // Reads the one string written after the token; a null phone written by the
                    // sender arrives as null.
                    this.onPhoneEntered(data.readString());
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
                    this.onPhoneEntryCanceled();
                    return true;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
                // string.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBelvinoSecondScreenPhoneEntryListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener";
            }

            public void onPhoneEntered(String phone) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
                    _data.writeString(phone);
                    // Flag 1 is IBinder.FLAG_ONEWAY with a null reply, so the call returns once
                    // queued and never reports the listener's exceptions.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // The only Parcel is recycled even when transact throws.
                    _data.recycle();
                }
            }

            public void onPhoneEntryCanceled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenPhoneEntryListener");
                    // Code 2 matches the onPhoneEntryCanceled case; nothing but the token is sent.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
