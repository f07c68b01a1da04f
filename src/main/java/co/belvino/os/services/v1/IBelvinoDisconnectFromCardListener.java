/*
 * Reports one of two outcomes to a listener that may be in another process: onDisconnect, which
 * carries no data, or onError, which carries an optional error object. The receiver extends Stub,
 * and the sender calls it through Proxy. Both calls go out as one-way transactions, codes 1 and 2,
 * so the sender does not wait for the listener.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoDisconnectFromCardListener extends IInterface {
    /**
     * onDisconnect takes no arguments, so its parcel holds only the interface token.
     */
    void onDisconnect() throws RemoteException;

    void onError(BelvinoError error) throws RemoteException;


    public abstract static class Stub extends Binder implements IBelvinoDisconnectFromCardListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener";
        static final int TRANSACTION_onDisconnect = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
        }

        /**
         * Returns null for a null binder, the local Stub when the listener is in this process, and
         * otherwise a Proxy that forwards over the binder.
         */
        public static IBelvinoDisconnectFromCardListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                return iin != null && iin instanceof IBelvinoDisconnectFromCardListener ? (IBelvinoDisconnectFromCardListener) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Case 1 needs only the token check before calling onDisconnect. Case 2 reads the presence
         * flag and, when it is not 0, the error body.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                    this.onDisconnect();
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                    BelvinoError _arg0;
                    // 1 means an error body follows; 0 means the sender passed null.
                    if (0 != data.readInt()) {
                        _arg0 = BelvinoError.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    this.onError(_arg0);
                    return true;
                // Answers the platform's descriptor query with the interface name.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the listener is in another process. It holds the listener's binder and sends
         * each callback one-way.
         */
        private static class Proxy implements IBelvinoDisconnectFromCardListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener";
            }

            /**
             * Sends code 1 carrying just the token. Flag 1 makes it one-way, and the parcel is
             * recycled in finally whatever transact does.
             */
            @Override
            public void onDisconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Mirrors case 2 of onTransact: a presence flag, then the error body only when it is
             * non-null.
             */
            @Override
            public void onError(BelvinoError belvinoError) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDisconnectFromCardListener");
                    if (belvinoError != null) {
                        _data.writeInt(1);
                        belvinoError.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
