/*
 * Defines a binder callback for a tip prompt with three outcomes: an amount and percentage chosen,
 * no tip chosen, or the prompt skipped. Senders get either the local Stub subclass or a Proxy from
 * Stub.asInterface. The Proxy serializes each call into a Parcel headed by the descriptor token.
 * Stub.onTransact verifies the token, unpacks the arguments by transaction code and calls the
 * matching method on the subclass. The codes do not follow declaration order, so the mapping below
 * must stay identical in both directions.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenTipCaptureListener extends IInterface {
   void onNoTipOpted() throws RemoteException;

   void onTipResponse(long tipAmount, double tipPercentage) throws RemoteException;

   void onTipSkipped() throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoSecondScreenTipCaptureListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener";
      /**
       * onTipResponse is 1, onNoTipOpted is 2 and onTipSkipped is 3. The same literals are used in
       * onTransact and in each Proxy method.
       */
      static final int TRANSACTION_onNoTipOpted = 2;
      static final int TRANSACTION_onTipResponse = 1;
      static final int TRANSACTION_onTipSkipped = 3;

      public Stub() {
         // This registration is what lets queryLocalInterface find this object when the caller is
         // in the same process.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
      }

      public static IBelvinoSecondScreenTipCaptureListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
            // When the binder belongs to another process, a Proxy is created around it. Each call
            // to asInterface builds a new Proxy.
            return (IBelvinoSecondScreenTipCaptureListener)(localInterface != null && localInterface instanceof IBelvinoSecondScreenTipCaptureListener?(IBelvinoSecondScreenTipCaptureListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
            // The read order has to match the Proxy's write order, long then double. For example,
            // tipAmount 250 and tipPercentage 15.0 are written as a long followed by a double and
            // read back the same way; swapping the reads would reinterpret the bytes.
            this.onTipResponse(data.readLong(), data.readDouble());
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
            this.onNoTipOpted();
            return true;
         case 3:
            // Code 3 carries only the token, so nothing is read after the check.
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
            this.onTipSkipped();
            return true;
         case 1598968902:
            // Returns the descriptor string in the reply instead of dispatching.
            reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoSecondScreenTipCaptureListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener";
         }

         public void onNoTipOpted() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onTipResponse(long tipAmount, double tipPercentage) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
               data.writeLong(tipAmount);
               // Neither value is validated, so a negative amount or a percentage that does not
               // match the amount passes through unchanged.
               data.writeDouble(tipPercentage);
               this.mRemote.transact(1, data, null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onTipSkipped() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenTipCaptureListener");
               // Codes 2 and 3 send only the interface token. The receiver tells the two outcomes
               // apart by code alone.
               this.mRemote.transact(3, data, null, 1);
            } finally {
               // Recycling in finally frees the parcel on both the normal and the exception path.
               data.recycle();
            }

         }
      }
   }
}
