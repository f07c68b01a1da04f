/*
 * Defines a binder callback for a rating entry with two events, a whole-number rating entered or
 * the entry canceled, along with the code that carries these calls between processes. A caller
 * gets an instance from Stub.asInterface. In the same process it receives the Stub subclass
 * itself; otherwise it receives a Proxy that packs each call into a Parcel and sends it over the
 * binder. On the receiving side, Stub.onTransact checks the descriptor token, reads the arguments
 * and calls the subclass's implementation. Proxy and Stub must use the same transaction code for
 * each method and must write and read values in the same order.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenRatingEntryListener extends IInterface {
   void onRatingEntered(int rating) throws RemoteException;

   void onRatingEntryCanceled() throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoSecondScreenRatingEntryListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener";
      /**
       * These codes are repeated as literals in the onTransact cases and in the Proxy transact
       * calls, so each code has to match in all three places.
       */
      static final int TRANSACTION_onRatingEntered = 1;
      static final int TRANSACTION_onRatingEntryCanceled = 2;

      public Stub() {
         // Registering this object under the descriptor lets queryLocalInterface in asInterface
         // return it directly when the caller shares its process.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
      }

      public static IBelvinoSecondScreenRatingEntryListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
            // If no local object is registered, or it has another type, the raw binder is wrapped
            // in a Proxy and calls go through transact.
            return (IBelvinoSecondScreenRatingEntryListener)(localInterface != null && localInterface instanceof IBelvinoSecondScreenRatingEntryListener?(IBelvinoSecondScreenRatingEntryListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            // Checks the token that Proxy writes first, so a parcel built for another interface is
            // rejected before any argument is read.
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
            this.onRatingEntered(data.readInt());
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
            this.onRatingEntryCanceled();
            return true;
         // This case does not call a callback; it only answers with the descriptor string in the
         // reply.
         case 1598968902:
            reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoSecondScreenRatingEntryListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener";
         }

         public void onRatingEntered(int rating) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
               data.writeInt(rating);
               // No reply parcel is passed, so nothing is read back. The rating goes out exactly
               // as given, with no range check on either side.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               // Recycling in finally returns the parcel to the pool even when transact throws
               // RemoteException.
               data.recycle();
            }

         }

         public void onRatingEntryCanceled() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenRatingEntryListener");
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }

         }
      }
   }
}
