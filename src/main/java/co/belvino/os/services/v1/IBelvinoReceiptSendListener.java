/*
 * Lets one party report a plain outcome to a client in another process. The sender calls success
 * or failure on a Proxy, and the client's Stub subclass receives the matching transaction and runs
 * its own implementation. Neither call carries data beyond the interface token. Both are sent
 * one-way, so the sender neither waits for the client nor learns whether the callback ran.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoReceiptSendListener extends IInterface
{
    void failure() throws RemoteException;

    void success() throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoReceiptSendListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptSendListener";
        /**
         * success is code 1 and failure is code 2. onTransact and Proxy use the same numbers as
         * literals, so all three places must change together.
         */
        static final int TRANSACTION_failure = 2;
        static final int TRANSACTION_success = 1;

        public Stub()
        {
            attachInterface(this, "co.belvino.os.services.v1.IBelvinoReceiptSendListener");
        }

        /**
         * Gives null for a null binder, the same-process Stub itself when one is registered under
         * the descriptor, and otherwise a Proxy.
         */
        public static IBelvinoReceiptSendListener asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
            if ((iin != null) && ((iin instanceof IBelvinoReceiptSendListener)))
                return (IBelvinoReceiptSendListener)iin;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                // interface descriptor query
                case 1598968902:
                    reply.writeString("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
                    return true;

                case 1:
                    // The token is checked before success runs, so a transaction carrying another
                    // interface's token is rejected.
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
                    success();
                    return true;

                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
                    failure();
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds no state besides the remote binder. Each call obtains its own Parcel and recycles
         * it in finally.
         */
        private static class Proxy
                implements IBelvinoReceiptSendListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return this.mRemote;
            }

            @Override
            public void failure()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
                    // Flag 1 (IBinder.FLAG_ONEWAY) means no reply and no waiting, and errors
                    // thrown inside the client's failure method do not come back here.
                    this.mRemote.transact(2, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return "co.belvino.os.services.v1.IBelvinoReceiptSendListener";
            }

            @Override
            public void success()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptSendListener");
                    // Same one-way send as failure, differing only in transaction code 1.
                    this.mRemote.transact(1, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}
