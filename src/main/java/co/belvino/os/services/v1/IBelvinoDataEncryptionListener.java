/*
 * Delivers either a success result or an error to a listener that may be in another process. The
 * receiving side extends Stub, and the sending side calls it through Proxy with onSuccess or
 * onError, both as one-way transactions, so the sender gets no confirmation that the listener ran.
 * onSuccess carries two byte arrays and three strings in a fixed order that Proxy and onTransact
 * must share. onError carries an optional error object behind a presence flag.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoDataEncryptionListener extends IInterface {
    /**
     * Any argument may be null. Parcel writes a null array as length -1 and createByteArray
     * returns null for it, and writeString and readString likewise carry null through.
     */
    void onSuccess(byte[] encryptedData, String jwtToken, byte[] encryptionKey, String encryptionKeyId, String pin) throws RemoteException;

    void onError(BelvinoError error) throws RemoteException;


    public abstract static class Stub extends Binder implements IBelvinoDataEncryptionListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoDataEncryptionListener";
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
        }

        /**
         * Returns null for a null binder, the Stub itself when the listener is in this process, so
         * the callback becomes a direct call, and otherwise a Proxy.
         */
        public static IBelvinoDataEncryptionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
                return iin != null && iin instanceof IBelvinoDataEncryptionListener ? (IBelvinoDataEncryptionListener) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Case 1 reads the data, token, key, key id and pin in the order Proxy.onSuccess wrote
         * them. Swapping two reads of the same type, such as two of the strings, would silently
         * pass values to the wrong parameters instead of failing.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
                    byte[] _arg0 = data.createByteArray();
                    String _arg1 = data.readString();
                    byte[] _arg2 = data.createByteArray();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    this.onSuccess(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
                    BelvinoError error;
                    // 1 means an error body follows; 0 means the sender passed null.
                    if (0 != data.readInt()) {
                        error = BelvinoError.CREATOR.createFromParcel(data);
                    } else {
                        error = null;
                    }

                    this.onError(error);
                    return true;
                // Answers the platform's descriptor query with this interface's name.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the listener is in another process. It holds the listener's binder and sends
         * each callback as a one-way transaction.
         */
        private static class Proxy implements IBelvinoDataEncryptionListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoDataEncryptionListener";
            }

            /**
             * Writes the five values in parameter order. transact with flag 1
             * (IBinder.FLAG_ONEWAY) and a null reply returns without waiting for the listener.
             */
            @Override
            public void onSuccess(byte[] encryptedData, String jwtToken, byte[] encryptionKey, String encryptionKeyId, String pin) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
                    _data.writeByteArray(encryptedData);
                    _data.writeString(jwtToken);
                    _data.writeByteArray(encryptionKey);
                    _data.writeString(encryptionKeyId);
                    _data.writeString(pin);
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }

            /**
             * Sends code 2 with a presence flag ahead of the error. Recycling in finally releases
             * the pooled parcel even if transact throws.
             */
            @Override
            public void onError(BelvinoError belvinoError) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoDataEncryptionListener");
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
