/*
 * Delivers either a byte array result or an optional error object to a listener that may be in
 * another process. The receiver extends Stub, and the sender reaches it through Proxy. The two
 * callbacks travel as one-way transactions with codes 1 and 2 and no reply parcel, so the sender
 * cannot tell whether the listener handled them.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoDeleteAcquirerConfigKeysListener extends IInterface {
    /**
     * result may be null: Parcel writes a null array as length -1, and createByteArray returns
     * null for it.
     */
    void onSuccess(byte[] result) throws RemoteException;

    void onError(BelvinoError error) throws RemoteException;


    public abstract static class Stub extends Binder implements IBelvinoDeleteAcquirerConfigKeysListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
        }

        /**
         * A null binder yields null. A binder from this process yields the Stub itself, so the
         * callback runs as a direct call. Any other binder gets a Proxy.
         */
        public static IBelvinoDeleteAcquirerConfigKeysListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
                return iin != null && iin instanceof IBelvinoDeleteAcquirerConfigKeysListener ? (IBelvinoDeleteAcquirerConfigKeysListener) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, then reads the arguments in the Proxy's order and
         * calls the listener method. Returning true only says the code was recognised.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
                    byte[] _arg0 = data.createByteArray();
                    this.onSuccess(_arg0);
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
                    BelvinoError error;
                    // 0 flags a null error; otherwise a BelvinoError body follows.
                    if (0 != data.readInt()) {
                        error = BelvinoError.CREATOR.createFromParcel(data);
                    } else {
                        error = null;
                    }

                    this.onError(error);
                    return true;
                // Answers the platform's descriptor query with the interface name in reply.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
                    return true;
                // Codes other than 1, 2 and the descriptor query fall through to Binder's default
                // handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the listener is in another process. It forwards each callback over mRemote
         * without waiting for the listener to run.
         */
        private static class Proxy implements IBelvinoDeleteAcquirerConfigKeysListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener";
            }

            /**
             * Sends the array as code 1. Flag 1 makes it one-way, so a slow listener does not
             * block the sender.
             */
            @Override
            public void onSuccess(byte[] result) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
                    _data.writeByteArray(result);
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Mirrors case 2 of onTransact: a presence flag, then the error body only when the
             * error is non-null.
             */
            @Override
            public void onError(BelvinoError error) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDeleteAcquirerConfigKeysListener");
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
