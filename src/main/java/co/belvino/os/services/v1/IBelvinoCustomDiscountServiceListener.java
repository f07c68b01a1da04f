/*
 * Returns a discount provider's answer to its caller across processes as one-way Binder callbacks.
 * onResponse delivers an optional DiscountStatus, Transaction and Order plus an extras string.
 * onLaunchActivity hands over an optional Intent plus extras. Each optional object is sent as an
 * int presence marker followed by its fields, and Stub.onTransact reverses that sequence. The
 * callbacks send nothing back to the provider.
 */
package co.belvino.os.services.v1;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.api.model.Order;
import co.belvino.api.model.Transaction;
import co.belvino.os.model.DiscountStatus;

public interface IBelvinoCustomDiscountServiceListener extends IInterface {

    void onResponse(DiscountStatus status, Transaction countTransaction, Order order, String extras) throws RemoteException;

    void onLaunchActivity(Intent intent, String extras) throws RemoteException;

   /**
    * Caller side: the object that passes this listener to the discount service extends Stub to
    * receive the callbacks.
    */
   public abstract static class Stub extends Binder implements IBelvinoCustomDiscountServiceListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoCustomDiscountServiceListener";
        static final int TRANSACTION_onResponse = 1;
        static final int TRANSACTION_onLaunchActivity = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives the local object, and any
         * other binder is wrapped in a Proxy.
         */
        public static IBelvinoCustomDiscountServiceListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                return (iinterface != null && iinterface instanceof IBelvinoCustomDiscountServiceListener) ? (IBelvinoCustomDiscountServiceListener) iinterface : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tx) {
                case TRANSACTION_onResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated from left to right, so the parcel is read in the
                    // written order: status marker and status, transaction marker and transaction,
                    // order marker and order, then extras. Any of the three objects may reach
                    // onResponse as null.
                    this.onResponse(data.readInt() != 0 ? DiscountStatus.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Transaction.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readString());
                    return true;
                case TRANSACTION_onLaunchActivity:
                    data.enforceInterface(DESCRIPTOR);
                    // The Intent goes through Intent.CREATOR like any other Parcelable; a 0 marker
                    // passes null to onLaunchActivity.
                    this.onLaunchActivity(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null, data.readString());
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

        private static class Proxy implements IBelvinoCustomDiscountServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes the three optional objects in the same order onTransact reads them, then
             * extras, and sends without waiting for the listener.
             */
            @Override
            public void onResponse(DiscountStatus status, Transaction discountTransaction, Order order, String extras) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A marker of 1 followed by the status fields, or 0 alone when status is null;
                    // the receiving stub reads this int before anything else.
                    if (status != null) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (discountTransaction != null) {
                        _data.writeInt(1);
                        discountTransaction.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeString(extras);
                    // One-way send with no reply parcel: an exception thrown by the listener's
                    // onResponse is not reported to this caller.
                    mRemote.transact(TRANSACTION_onResponse, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void onLaunchActivity(Intent intent, String extras) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        // The flags value 0 passed to writeToParcel asks for no special handling
                        // of the Intent's contents.
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeString(extras);
                    mRemote.transact(TRANSACTION_onLaunchActivity, _data, null, FLAG_ONEWAY);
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
