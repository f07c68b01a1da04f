/*
 * Carries the result of a key-selection request back to a caller through binder, as either a bare
 * success or an error with an optional BelvinoError. Stub.asInterface hands out the local Stub
 * subclass or a Proxy. The Proxy writes a descriptor token, then for onError a presence int and
 * the error's own fields. Stub.onTransact verifies the token, rebuilds the error with
 * BelvinoError.CREATOR when present, and calls the subclass. The Proxy's write layout and the
 * Stub's read layout must stay in step.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

/**
 * Listener for the key-selection result. Success carries no data, and an error carries an optional
 * BelvinoError.
 */
public interface IBelvinoSelectMessageProcessingKeyListener extends IInterface {
   void onError(BelvinoError error) throws RemoteException;

   void onSuccess() throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoSelectMessageProcessingKeyListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener";
      /**
       * Here success is 1 and error is 2, the reverse of the FinMessage listeners in this package,
       * so codes cannot be copied between these interfaces.
       */
      static final int TRANSACTION_onError = 2;
      static final int TRANSACTION_onSuccess = 1;

      public Stub() {
         // Registers the descriptor so asInterface returns this object directly in-process.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
      }

      public static IBelvinoSelectMessageProcessingKeyListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
            // Any binder without a matching local object is wrapped in a Proxy, which sends every
            // call through transact.
            return (IBelvinoSelectMessageProcessingKeyListener)(localInterface != null && localInterface instanceof IBelvinoSelectMessageProcessingKeyListener?(IBelvinoSelectMessageProcessingKeyListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
         case 1:
            // Success sends only the token, so nothing else is read.
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
            this.onSuccess();
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
            BelvinoError error;
            // A leading int marks presence: 0 means the Proxy sent null. Any other value means a
            // BelvinoError follows.
            if(0 != data.readInt()) {
               // CREATOR reads as many fields as BelvinoError.writeToParcel wrote, so the two must
               // keep the same field order.
               error = BelvinoError.CREATOR.createFromParcel(data);
            } else {
               error = null;
            }

            this.onError(error);
            return true;
         case 1598968902:
            // Answers with the descriptor string and calls neither callback.
            reply.writeString("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoSelectMessageProcessingKeyListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener";
         }

         public void onError(BelvinoError error) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
               // Writing 1 before the fields and 0 alone for null produces the layout that
               // onTransact checks in its code 2 case.
               if(error != null) {
                  data.writeInt(1);
                  error.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // The null reply means the sender does not wait for a result parcel.
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSuccess() throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoSelectMessageProcessingKeyListener");
               // Success carries no payload beyond the token.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               // The finally block returns the parcel to the pool even if transact throws.
               data.recycle();
            }

         }
      }
   }
}
