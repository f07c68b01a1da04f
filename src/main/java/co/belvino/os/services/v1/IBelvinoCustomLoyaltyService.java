/*
 * Lets a caller reach a loyalty account provider in another process through two one-way Binder
 * calls, lookupAccount and getAccount. Both calls send two strings and the caller's
 * IBelvinoCustomLoyaltyServiceListener binder, in that order. The provider must answer through
 * that listener, because the Proxy does not read a reply. Stub.onTransact checks the interface
 * token, reads the strings in order and rebuilds the listener with its asInterface.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IBelvinoCustomLoyaltyService extends IInterface {

    void lookupAccount(String accountId, String extras, IBelvinoCustomLoyaltyServiceListener listener) throws RemoteException;

    void getAccount(String accountId, String extras, IBelvinoCustomLoyaltyServiceListener listener) throws RemoteException;

    /**
     * Provider side: an implementation extends Stub, and the constructor registers it so that
     * callers in the same process get the object itself instead of a Proxy.
     */
    public abstract static class Stub extends Binder implements IBelvinoCustomLoyaltyService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoCustomLoyaltyService";
        /**
         * Codes 1 and 2 select the method in onTransact and must match the constants passed to
         * Proxy.transact.
         */
        static final int TRANSACTION_lookupAccount = 1;
        static final int TRANSACTION_getAccount = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoCustomLoyaltyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                // If the binder belongs to this process, calls go straight to the implementation;
                // otherwise they are parceled through a Proxy.
                return (iinterface != null && iinterface instanceof IBelvinoCustomLoyaltyService) ? (IBelvinoCustomLoyaltyService) iinterface : new Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(tx) {
                case TRANSACTION_lookupAccount:
                    data.enforceInterface(DESCRIPTOR);
                    // The two readString calls run from left to right, so the first string written
                    // by the Proxy becomes the first parameter and the second string the second;
                    // either one may be null.
                    this.lookupAccount(data.readString(), data.readString(), IBelvinoCustomLoyaltyServiceListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_getAccount:
                    data.enforceInterface(DESCRIPTOR);
                    this.getAccount(data.readString(), data.readString(), IBelvinoCustomLoyaltyServiceListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                // Replies to the standard descriptor query so the other side can check which
                // interface this binder carries.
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

        private static class Proxy implements IBelvinoCustomLoyaltyService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void lookupAccount(String accountIdentifier, String accountType, IBelvinoCustomLoyaltyServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountIdentifier);
                    _data.writeString(accountType);
                    // Only the listener's binder crosses; a null listener arrives at the provider
                    // as null after asInterface.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The call is one-way, so this returns without waiting, and the account data
                    // arrives later through the listener.
                    mRemote.transact(TRANSACTION_lookupAccount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void getAccount(String accountKey, String accountType, IBelvinoCustomLoyaltyServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountKey);
                    // getAccount uses the same layout as lookupAccount and differs only in the
                    // transaction code.
                    _data.writeString(accountType);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getAccount, _data, null, FLAG_ONEWAY);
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
