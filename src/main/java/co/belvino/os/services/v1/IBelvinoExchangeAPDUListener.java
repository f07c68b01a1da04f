/*
 * Delivers either a String response or an optional error object to a listener that may be in
 * another process. The receiver extends Stub, and the sender calls it through Proxy. Both methods
 * travel as one-way transactions, codes 1 and 2, with no reply parcel, so the sender cannot learn
 * whether the listener ran.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoExchangeAPDUListener extends IInterface {
    /**
     * response may be null; writeString and readString carry null through unchanged.
     */
    void onSuccess(String response) throws RemoteException;

    void onError(BelvinoError error) throws RemoteException;


    public abstract static class Stub extends Binder implements IBelvinoExchangeAPDUListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoExchangeAPDUListener";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
        }

        /**
         * Returns null for a null binder, the local Stub when the listener is in this process, and
         * otherwise a Proxy around the binder.
         */
        public static IBelvinoExchangeAPDUListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                return iin != null && iin instanceof IBelvinoExchangeAPDUListener ? (IBelvinoExchangeAPDUListener) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, then reads the arguments in the order the Proxy
         * wrote them before calling the listener.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                    String _arg0 = data.readString();
                    this.onSuccess(_arg0);
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                    BelvinoError error;
                    // 0 flags a null error; otherwise a BelvinoError body follows.
                    if (0 != data.readInt()) {
                        error = BelvinoError.CREATOR.createFromParcel(data);
                    } else {
                        error = null;
                    }

                    this.onError(error);
                    return true;
                // Answers the platform's descriptor query with this interface's name.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the listener is in another process. It sends each callback over mRemote
         * without waiting.
         */
        private static class Proxy implements IBelvinoExchangeAPDUListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoExchangeAPDUListener";
            }

            /**
             * Sends the response as code 1. Flag 1 (IBinder.FLAG_ONEWAY) with a null reply means
             * exceptions thrown by the listener never come back here.
             */
            @Override
            public void onSuccess(String response) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                    _data.writeString(response);
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Writes a presence flag and, for a non-null error, its body. The pooled parcel is
             * recycled in finally even if transact throws.
             */
            @Override
            public void onError(BelvinoError error) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoExchangeAPDUListener");
                    if (error != null) {
                        _data.writeInt(1);
                        error.writeToParcel(_data, 0);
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
