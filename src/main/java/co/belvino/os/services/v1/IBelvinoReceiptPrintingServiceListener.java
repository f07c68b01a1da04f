/*
 * Carries print-outcome callbacks across processes. The side holding a Proxy for a client's
 * listener binder calls printQueued or printFailed, and the client's Stub subclass receives them
 * in onTransact. Both callbacks are sent one-way, so the caller does not wait for the client to
 * handle them and gets nothing back. printFailed carries a PrinterStatus or null, marked by a
 * leading presence flag. printQueued carries only the interface token.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.PrinterStatus;

public interface IBelvinoReceiptPrintingServiceListener extends IInterface
{
    void printFailed(PrinterStatus status) throws RemoteException;

    void printQueued() throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoReceiptPrintingServiceListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener";
        /**
         * printFailed is code 2 and printQueued is code 1. These must match the literal cases in
         * onTransact and the codes passed to transact in Proxy.
         */
        static final int TRANSACTION_printFailed = 2;
        static final int TRANSACTION_printQueued = 1;

        public Stub()
        {
            attachInterface(this, "co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
        }

        /**
         * Returns the local Stub unchanged when the binder belongs to this process, so callbacks
         * run directly on the caller's thread. A remote binder gets a Proxy, and null gives null.
         */
        public static IBelvinoReceiptPrintingServiceListener asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
            if ((iin != null) && ((iin instanceof IBelvinoReceiptPrintingServiceListener)))
                return (IBelvinoReceiptPrintingServiceListener)iin;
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
                    reply.writeString("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
                    return true;

                case 1:
                    // Only the interface token is checked here, because printQueued carries no
                    // other data.
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
                    printQueued();
                    return true;

                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
                    PrinterStatus status = null;
                    // A flag of 0 means the sender passed a null status, and printFailed is then
                    // called with null.
                    if (data.readInt() != 0)
                        status = PrinterStatus.CREATOR.createFromParcel(data);
                    printFailed(status);
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Keeps only the remote binder. Each callback obtains its own Parcel and recycles it in
         * finally, so a failed transact does not leak it.
         */
        private static class Proxy
                implements IBelvinoReceiptPrintingServiceListener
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

            public String getInterfaceDescriptor()
            {
                return "co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener";
            }

            @Override
            public void printFailed(PrinterStatus status)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
                    // The 1 or 0 written first lets the Stub tell a null status from a present
                    // one.
                    if (status != null)
                    {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Flag 1 is IBinder.FLAG_ONEWAY, so no reply Parcel is supplied, and an
                    // exception inside the client's printFailed is not reported back here.
                    this.mRemote.transact(2, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void printQueued()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptPrintingServiceListener");
                    // Also sent one-way with no reply, so the order in which the client sees
                    // separate callbacks is not confirmed to this caller.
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
