/*
 * Defines a callback contract reporting a currency-conversion choice, or its cancellation, to a
 * listener in another process. The listener extends Stub, whose onTransact decodes the choice and
 * calls the matching method; the sender gets a Proxy from asInterface and sends each event as a
 * one-way transaction. The choice travels as a single int standing for a boolean, and neither
 * event returns a value.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenDynamicCurrConversionListener extends IInterface {
    void onCancel() throws RemoteException;

    void onCurrencyConversionSelected(boolean dcc) throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoSecondScreenDynamicCurrConversionListener {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener";
        /**
         * Cancel is code 2 and the selection is code 1, the reverse of the declaration order; both
         * sides use the same literals.
         */
        static final int TRANSACTION_onCancel = 2;
        static final int TRANSACTION_onCurrencyConversionSelected = 1;

        public Stub() {
            this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
        }

        /**
         * Yields null for a null binder, the local object for a same-process listener, and a Proxy
         * otherwise.
         */
        public static IBelvinoSecondScreenDynamicCurrConversionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
            return (iin == null || !(iin instanceof IBelvinoSecondScreenDynamicCurrConversionListener) ? new Proxy(obj) : (IBelvinoSecondScreenDynamicCurrConversionListener) iin);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts false, so only a nonzero int read for code 1 turns it true; the other cases
            // leave it unused.
            boolean _arg0 = false;
            switch (code) {
                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
                    // Any nonzero value counts as true; with the Proxy writing 1 for true and 0
                    // for false, passing dcc = true arrives as 1 and yields true here.
                    if (data.readInt() != 0) {
                        _arg0 = true;
                    }
                    // No reply is written, matching the one-way Proxy call that supplies none.
                    this.onCurrencyConversionSelected(_arg0);
                    return true;
                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
                    this.onCancel();
                    return true;
                // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor
                // string.
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBelvinoSecondScreenDynamicCurrConversionListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener";
            }

            public void onCurrencyConversionSelected(boolean dcc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
                    // Parcel has no boolean field here, so the flag is sent as int 1 or 0 and
                    // decoded in onTransact.
                    _data.writeInt(dcc ? 1 : 0);
                    // Flag 1 is IBinder.FLAG_ONEWAY with a null reply, so the caller does not wait
                    // for the listener and does not see its exceptions.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Only a data Parcel exists for a one-way call; it is recycled even when
                    // transact throws.
                    _data.recycle();
                }
            }

            public void onCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenDynamicCurrConversionListener");
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
