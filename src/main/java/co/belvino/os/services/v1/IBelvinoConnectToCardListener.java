/*
 * Carries the result of a card connection attempt back to a listener in another process as one of
 * two one-way Binder calls. onSuccess takes a ConnectionResult and onError takes a BelvinoError.
 * On the Proxy side each argument is preceded by an int marker and then written into the parcel.
 * Stub.onTransact reads the marker back to rebuild the object, or to pass null. The listener never
 * sends a reply, and callers must not expect one.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.ConnectionResult;
import co.belvino.os.model.BelvinoError;

public interface IBelvinoConnectToCardListener extends IInterface {
    void onSuccess(ConnectionResult result) throws RemoteException;

    void onError(BelvinoError error) throws RemoteException;

    public abstract static class Stub extends Binder implements IBelvinoConnectToCardListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoConnectToCardListener";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives the local implementation, and
         * any other binder is wrapped in a Proxy.
         */
        public static IBelvinoConnectToCardListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                return (iinterface != null && iinterface instanceof IBelvinoConnectToCardListener) ? (IBelvinoConnectToCardListener) iinterface : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tx) {
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    ConnectionResult _arg0;
                    // A marker of 0 means the sender passed null and no ConnectionResult fields
                    // follow; any other value means CREATOR must consume the object's fields next.
                    if (data.readInt() != 0) {
                        _arg0 = ConnectionResult.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    // The implementation must accept a null result, because a sender that calls
                    // onSuccess(null) reaches this line with _arg0 null.
                    this.onSuccess(_arg0);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    BelvinoError _arg1;
                    if (data.readInt() != 0) {
                        _arg1 = BelvinoError.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    this.onError(_arg1);
                    return true;
                }
                // INTERFACE_TRANSACTION is the standard Binder query for the descriptor; answering
                // it lets the other side check which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(tx, data, reply, flags);
                }
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBelvinoConnectToCardListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(ConnectionResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 marker must come before the object, because the stub reads it first;
                    // for example, onError(null) writes only the token and 0.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The call is one-way: transact returns once the parcel is handed to Binder,
                    // and failures inside the listener are not reported back.
                    mRemote.transact(TRANSACTION_onSuccess, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onError(BelvinoError err) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (err != null) {
                        _data.writeInt(1);
                        err.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onError, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
