/*
 * Defines a binder callback for a text entry with two events, a string entered or the entry
 * canceled, together with its cross-process plumbing. Stub.asInterface returns the local Stub
 * subclass when caller and receiver share a process. Otherwise it returns a Proxy that writes a
 * descriptor token and the arguments into a Parcel. Stub.onTransact then verifies the token and
 * dispatches by transaction code to the subclass's onTextEntered or onTextEntryCanceled. Both
 * sides must keep the same codes and the same argument order.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBelvinoSecondScreenTextEntryListener extends IInterface {
   void onTextEntered(String text) throws RemoteException;

   void onTextEntryCanceled() throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoSecondScreenTextEntryListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener";
      /**
       * Code 1 carries the text and code 2 carries no arguments. The same numbers appear as
       * literals in onTransact and in Proxy.
       */
      static final int TRANSACTION_onTextEntered = 1;
      static final int TRANSACTION_onTextEntryCanceled = 2;

      public Stub() {
         // Ties the descriptor to this instance so asInterface can skip the Proxy in-process.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
      }

      public static IBelvinoSecondScreenTextEntryListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
            // A null binder yields null above; any binder without a matching local object is
            // wrapped in a Proxy.
            return (IBelvinoSecondScreenTextEntryListener)(localInterface != null && localInterface instanceof IBelvinoSecondScreenTextEntryListener?(IBelvinoSecondScreenTextEntryListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
            // readString gives back null when the sender wrote null, so implementations of
            // onTextEntered can receive null as well as an empty string.
            this.onTextEntered(data.readString());
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
            this.onTextEntryCanceled();
            return true;
         case 1598968902:
            // Replies with the descriptor string only and invokes no callback.
            reply.writeString("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoSecondScreenTextEntryListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener";
         }

         public void onTextEntered(String text) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
               data.writeString(text);
               // The text is written without length or null checks, and the null reply means the
               // call returns without reading any result.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               // The parcel is recycled whether or not transact succeeds.
               data.recycle();
            }

         }

         public void onTextEntryCanceled() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSecondScreenTextEntryListener");
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }

         }
      }
   }
}
