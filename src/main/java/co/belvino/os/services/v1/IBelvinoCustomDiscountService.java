/*
 * Exposes a discount provider in another process through three one-way Binder calls,
 * applyDiscount, confirmDiscount and cancelDiscount. Each call carries a discount id, an optional
 * Order and an optional Transaction. applyDiscount also carries an extras string. Every call ends
 * with the caller's IBelvinoCustomDiscountServiceListener binder, and results can only arrive
 * through that listener's callbacks, since the Proxy never reads a reply. The Proxy write order
 * and the Stub read order must stay identical field by field.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.api.model.Order;
import co.belvino.api.model.Transaction;

public interface IBelvinoCustomDiscountService extends IInterface {
    void applyDiscount(String discountId, Order order, Transaction transaction, String extras, IBelvinoCustomDiscountServiceListener listener) throws RemoteException;

    void confirmDiscount(String discountId, Order order, Transaction transaction, IBelvinoCustomDiscountServiceListener listener) throws RemoteException;

   void cancelDiscount(String discountId, Order order, Transaction transaction, IBelvinoCustomDiscountServiceListener listener) throws RemoteException;

    /**
     * Service side: an implementation extends Stub and supplies the three methods, which run for
     * each incoming transaction after the token check.
     */
    public abstract static class Stub extends Binder implements IBelvinoCustomDiscountService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoCustomDiscountService";
        /**
         * Codes 1 to 3 select the method in onTransact and must match the constants used by
         * Proxy.transact.
         */
        static final int TRANSACTION_applyDiscount = 1;
        static final int TRANSACTION_confirmDiscount = 2;
        static final int TRANSACTION_cancelDiscount = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoCustomDiscountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                return (iinterface != null && iinterface instanceof IBelvinoCustomDiscountService) ? (IBelvinoCustomDiscountService) iinterface : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int tx, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tx) {
                case TRANSACTION_applyDiscount:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the parcel is read in
                    // parameter order: id, order marker and Order, transaction marker and
                    // Transaction, extras, then the listener binder. For example, with a null
                    // order the reader sees 0, skips Order.CREATOR and takes the next int as the
                    // transaction marker.
                    this.applyDiscount(data.readString(), data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Transaction.CREATOR.createFromParcel(data) : null, data.readString(),
                            IBelvinoCustomDiscountServiceListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_confirmDiscount:
                    data.enforceInterface(DESCRIPTOR);
                    // confirmDiscount has no extras string, so the binder follows the Transaction
                    // directly; copying the applyDiscount read sequence here would misread the
                    // parcel.
                    this.confirmDiscount(data.readString(), data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Transaction.CREATOR.createFromParcel(data) : null, IBelvinoCustomDiscountServiceListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_cancelDiscount:
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelDiscount(data.readString(), data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Transaction.CREATOR.createFromParcel(data) : null, IBelvinoCustomDiscountServiceListener.Stub.asInterface(data.readStrongBinder()));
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

        private static class Proxy implements IBelvinoCustomDiscountService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Client side of applyDiscount: every field is written in the exact order the stub
             * reads it, then sent without waiting.
             */
            @Override
            public void applyDiscount(String discountId, Order order, Transaction transaction, String extras, IBelvinoCustomDiscountServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(discountId);
                    // Each nullable Parcelable is preceded by 1 when present and 0 when absent, so
                    // a null Order takes only a single int in the parcel.
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (transaction != null) {
                        _data.writeInt(1);
                        transaction.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeString(extras);
                    // Only the listener's binder is written, so the receiver can call back into
                    // the caller's process; a null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The call is one-way with a null reply, so this returns before the service
                    // runs, and the service's answer arrives later through the listener.
                    mRemote.transact(TRANSACTION_applyDiscount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void confirmDiscount(String discountId, Order order, Transaction transaction, IBelvinoCustomDiscountServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(discountId);
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (transaction != null) {
                        _data.writeInt(1);
                        transaction.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The layout here matches the confirmDiscount case in onTransact: no extras
                    // string between the Transaction and the binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_confirmDiscount, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void cancelDiscount(String discountId, Order order, Transaction transaction, IBelvinoCustomDiscountServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(discountId);
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (transaction != null) {
                        _data.writeInt(1);
                        transaction.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // cancelDiscount uses the same parcel layout as confirmDiscount and differs
                    // only in the transaction code.
                    mRemote.transact(TRANSACTION_cancelDiscount, _data, null, FLAG_ONEWAY);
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
