/*
 * Delivers scanner events to a client across processes. The party holding a Proxy calls
 * onInputScanned for scanned input and onStatusChange for status changes, and the client's Stub
 * subclass unpacks them in onTransact and runs its own handlers. Both calls are one-way, so the
 * sender does not block on the client's handling. Each event names its scanner by an id string.
 * The parcelables that can be null (the input type and the status) are preceded by a 1 or 0
 * presence flag. The Stub reads fields in exactly the order the Proxy writes them.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.ScannerInputType;
import co.belvino.os.model.ScannerStatus;

public interface IBelvinoScannerListener extends IInterface
{
    /**
     * scannerId, input and extra are plain strings and may be null. inputType may also be null, in
     * which case it is sent as a 0 flag.
     */
    void onInputScanned(String scannerId, String input, ScannerInputType inputType, String extra) throws RemoteException;

    /**
     * Carries a scanner id, a message string and a ScannerStatus, and any of them may be null.
     */
    void onStatusChange(String scannerId, String message, ScannerStatus status) throws RemoteException;

    public static abstract class Stub extends Binder implements IBelvinoScannerListener
    {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoScannerListener";
        /**
         * onInputScanned is code 1 and onStatusChange is code 2, repeated as literals in
         * onTransact and in the Proxy's transact calls.
         */
        static final int TRANSACTION_onInputScanned = 1;
        static final int TRANSACTION_onStatusChange = 2;

        public Stub()
        {
            attachInterface(this, "co.belvino.os.services.v1.IBelvinoScannerListener");
        }

        /**
         * Returns the Stub itself for a binder in this process, so events then skip parceling. A
         * remote binder gets a Proxy, and null gives null.
         */
        public static IBelvinoScannerListener asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoScannerListener");
            if ((iin != null) && ((iin instanceof IBelvinoScannerListener)))
                return (IBelvinoScannerListener)iin;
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
                    reply.writeString("co.belvino.os.services.v1.IBelvinoScannerListener");
                    return true;

                case 1:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoScannerListener");
                    // Reads in the order Proxy.onInputScanned writes: scanner id, input, presence
                    // flag, input type, extra. Swapping two string reads would put, for example,
                    // the scanned text into scannerId.
                    String scannerId = data.readString();
                    String input = data.readString();
                    ScannerInputType inputType = null;
                    // A ScannerInputType is read only when the flag is nonzero. Otherwise the next
                    // read is the extra string.
                    if (data.readInt() != 0)
                        inputType = ScannerInputType.CREATOR.createFromParcel(data);
                    String extra = data.readString();
                    onInputScanned(scannerId, input, inputType, extra);
                    return true;

                case 2:
                    data.enforceInterface("co.belvino.os.services.v1.IBelvinoScannerListener");
                    // Reads the scanner id, the message, then the flagged status, matching
                    // Proxy.onStatusChange. Nothing follows the status.
                    String statusScannerId = data.readString();
                    String message = data.readString();
                    ScannerStatus status = null;
                    if (data.readInt() != 0)
                        status = ScannerStatus.CREATOR.createFromParcel(data);
                    onStatusChange(statusScannerId, message, status);
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps the client's remote binder. Each event uses a fresh Parcel that is recycled in
         * finally, even if transact throws.
         */
        private static class Proxy
                implements IBelvinoScannerListener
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
                return "co.belvino.os.services.v1.IBelvinoScannerListener";
            }

            @Override
            public void onInputScanned(String scannerId, String input, ScannerInputType inputType, String extra)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoScannerListener");
                    data.writeString(scannerId);
                    data.writeString(input);
                    if (inputType != null)
                    {
                        data.writeInt(1);
                        inputType.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // extra is written last, so the Stub reaches it only after handling the input
                    // type's flag and, if present, its bytes.
                    data.writeString(extra);
                    // Flag 1 is IBinder.FLAG_ONEWAY. The event is queued to the client and this
                    // call returns without a reply.
                    this.mRemote.transact(1, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onStatusChange(String scannerId, String message, ScannerStatus status)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoScannerListener");
                    data.writeString(scannerId);
                    data.writeString(message);
                    if (status != null)
                    {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Also sent one-way, so a status change reaches the client without this caller
                    // waiting for its handler.
                    this.mRemote.transact(2, data, null, 1);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}
