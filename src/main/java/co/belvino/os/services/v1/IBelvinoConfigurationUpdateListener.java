/*
 * Defines a callback with two outcomes that works across process boundaries over Android Binder. A
 * sender wraps the receiver's binder with Stub.asInterface and gets a Proxy. The Proxy's onSuccess
 * or onFailure puts only the interface token in a Parcel and fires a one-way transaction. On the
 * receiving side, Stub.onTransact checks the token and calls the implementation's method of the
 * same name. No data travels with either call, and the sender never learns how the receiver
 * handled it.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoConfigurationUpdateListener extends IInterface {
    void onSuccess() throws RemoteException;

    void onFailure() throws RemoteException;


    /**
     * Receiving side: an implementation extends this class, and the constructor registers it under
     * DESCRIPTOR so that queryLocalInterface in the same process finds it.
     */
    public abstract static class Stub extends Binder implements IBelvinoConfigurationUpdateListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoConfigurationUpdateListener";
        /**
         * These codes identify each method on the wire, so the Proxy's transact calls and the
         * switch in onTransact must use the same number for the same method.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoConfigurationUpdateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                // In the same process the local object comes back, so calls run directly without
                // parceling; otherwise every call is sent through a Proxy.
                return (iinterface != null && iinterface instanceof IBelvinoConfigurationUpdateListener) ? (IBelvinoConfigurationUpdateListener) iinterface : new Proxy(binder);
            }
        }


        @Override
        public boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(tx) {
                case TRANSACTION_onSuccess:
                    // enforceInterface throws SecurityException when the sender's token does not
                    // match DESCRIPTOR, so a parcel written for another interface never reaches
                    // onSuccess.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFailure();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(tx, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBelvinoConfigurationUpdateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting, so an
                    // exception thrown in the receiver's onSuccess never comes back here.
                    mRemote.transact(TRANSACTION_onSuccess, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onFailure() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onFailure, _data, null, FLAG_ONEWAY);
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
