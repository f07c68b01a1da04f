/*
 * Defines how a receipt-decorating service is called from another process. The caller's Proxy
 * packs each request into a Parcel and sends it through the remote binder. The service's Stub
 * unpacks it in onTransact and calls its own cancel, decorate or decorateV2. All three calls are
 * sent one-way, so the caller gets no return value, and the listener binder passed with each
 * decorate request is the only way these calls offer to send anything back. Proxy and Stub must
 * write and read the fields in the same order under the same transaction codes.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.PrintedReceipt;
import co.belvino.os.model.PrintedReceiptV2;

public interface IBelvinoReceiptDecoratorService extends IInterface
{
    void cancel(String requestId) throws RemoteException;

    /**
     * Sends a receipt with a request id string and a listener binder. Any of the three may be
     * null, and each arrives as null on the receiving side.
     */
    void decorate(PrintedReceipt receipt, String requestId, IBelvinoReceiptDecoratorServiceListener listener) throws RemoteException;

    /**
     * Uses the same argument order and null handling as decorate, but with a PrintedReceiptV2 and
     * a different listener type, sent under transaction code 3.
     */
    void decorateV2(PrintedReceiptV2 receipt, String requestId, IBelvinoReceiptDecoratorListener listener) throws RemoteException;

    /**
     * On the receiving side, a service subclasses Stub, implements the three methods and hands the
     * Stub out as its IBinder. Incoming transactions are unpacked in onTransact and passed to
     * those methods.
     */
    public static abstract class Stub extends Binder implements IBelvinoReceiptDecoratorService
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptDecoratorService";
        /**
         * These codes appear again as literals in onTransact and in each Proxy method. Changing
         * one without the others sends calls to the wrong method, or to Binder's default handling.
         */
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_decorate = 1;
        static final int TRANSACTION_decorateV2 = 3;

        /**
         * Registering this object under the descriptor lets queryLocalInterface find it, which
         * asInterface relies on for same-process calls.
         */
        public Stub()
        {
            attachInterface(this, "co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
        }

        /**
         * Returns null for a null binder. Returns the Stub itself when the binder lives in this
         * process, so calls run directly with no parceling. Otherwise returns a Proxy that
         * forwards each call across processes.
         */
        public static IBelvinoReceiptDecoratorService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
            if ((iin != null) && ((iin instanceof IBelvinoReceiptDecoratorService)))
                return (IBelvinoReceiptDecoratorService)iin;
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
                    reply.writeString("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    return true;

                // Reads fields in exactly the order Proxy.decorate writes them: interface token,
                // presence flag, receipt, request id, listener binder.
                case 1:
                    // enforceInterface rejects a parcel whose token is not this descriptor, so
                    // data meant for another interface is never read as a receipt.
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    PrintedReceipt receipt = null;
                    // A flag of 0 means the caller passed a null receipt, and no receipt bytes
                    // follow, so the next read is the request id.
                    if (data.readInt() != 0)
                        receipt = PrintedReceipt.CREATOR.createFromParcel(data);
                    String decorateRequestId = data.readString();
                    // A null binder gives a null listener, and that null is passed on to decorate.
                    IBelvinoReceiptDecoratorServiceListener serviceListener = IBelvinoReceiptDecoratorServiceListener.Stub.asInterface(data.readStrongBinder());
                    decorate(receipt, decorateRequestId, serviceListener);
                    // No reply is written, because the Proxy sends this call one-way and supplies
                    // no reply Parcel.
                    return true;

                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    String cancelRequestId = data.readString();
                    cancel(cancelRequestId);
                    return true;

                case 3:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    PrintedReceiptV2 receiptV2 = null;
                    if (data.readInt() != 0)
                        receiptV2 = PrintedReceiptV2.CREATOR.createFromParcel(data);
                    String decorateV2RequestId = data.readString();
                    IBelvinoReceiptDecoratorListener listener = IBelvinoReceiptDecoratorListener.Stub.asInterface(data.readStrongBinder());
                    decorateV2(receiptV2, decorateV2RequestId, listener);
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * On the client side, this class wraps a remote binder. Each call obtains a fresh Parcel,
         * sends it, and recycles it in finally even if transact throws.
         */
        private static class Proxy
                implements IBelvinoReceiptDecoratorService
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
            public void cancel(String requestId)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    data.writeString(requestId);
                    // Flag 1 is IBinder.FLAG_ONEWAY. transact returns without waiting for the
                    // service, no reply Parcel is used, and exceptions thrown by the remote cancel
                    // do not come back here.
                    this.mRemote.transact(2, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void decorate(PrintedReceipt receipt, String requestId, IBelvinoReceiptDecoratorServiceListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    // The leading 1 or 0 tells the Stub whether a receipt follows. Without it, a
                    // null receipt could not be told apart from the fields after it.
                    if (receipt != null)
                    {
                        data.writeInt(1);
                        receipt.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeString(requestId);
                    // A null listener is sent as a null binder rather than failing here.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(1, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void decorateV2(PrintedReceiptV2 receipt, String requestId, IBelvinoReceiptDecoratorListener listener)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoReceiptDecoratorService");
                    if (receipt != null)
                    {
                        data.writeInt(1);
                        receipt.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeString(requestId);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(3, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            /**
             * Returns the same string that each call writes as its interface token.
             */
            public String getInterfaceDescriptor()
            {
                return "co.belvino.os.services.v1.IBelvinoReceiptDecoratorService";
            }
        }
    }
}
