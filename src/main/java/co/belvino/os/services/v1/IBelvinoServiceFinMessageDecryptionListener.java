/*
 * Reports the outcome of a message decryption back to a caller through binder, as either a result
 * Bundle or a BelvinoError, each of which may be null. Stub.asInterface gives the local Stub
 * subclass or a Proxy around a remote binder. Each Proxy method writes the descriptor token, then
 * a presence int and, when the argument is non-null, its parcel form. Stub.onTransact reverses
 * that layout before calling the subclass. Error is code 1 and success is code 2, and both sides
 * depend on that mapping.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoServiceFinMessageDecryptionListener extends IInterface {
   void onError(BelvinoError error) throws RemoteException;

   void onSuccess(Bundle result) throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoServiceFinMessageDecryptionListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener";
      /**
       * These codes are the reverse of the key-selection listener's, and the literals in
       * onTransact and Proxy must match them.
       */
      static final int TRANSACTION_onError = 1;
      static final int TRANSACTION_onSuccess = 2;

      public Stub() {
         // Lets queryLocalInterface return this instance when caller and Stub share a process.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
      }

      public static IBelvinoServiceFinMessageDecryptionListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
            // A foreign binder is wrapped in a new Proxy, so every call becomes a transact.
            return (IBelvinoServiceFinMessageDecryptionListener)(localInterface != null && localInterface instanceof IBelvinoServiceFinMessageDecryptionListener?(IBelvinoServiceFinMessageDecryptionListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Declared outside the switch and assigned only in the success case.
         Bundle result;
         switch(code) {
         case 1:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
            BelvinoError error;
            // Presence marker: 0 stands for a null error. Otherwise a BelvinoError is read from the
            // rest of the parcel.
            if(0 != data.readInt()) {
               // The error's fields are read in the order BelvinoError.writeToParcel produced
               // them.
               error = BelvinoError.CREATOR.createFromParcel(data);
            } else {
               error = null;
            }

            this.onError(error);
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
            // The Bundle uses the same marker rule as the error: nonzero means a Bundle follows,
            // and 0 yields null for onSuccess.
            if(0 != data.readInt()) {
               // Bundle.CREATOR rebuilds the map from the bytes the Proxy wrote after the marker.
               result = Bundle.CREATOR.createFromParcel(data);
            } else {
               result = null;
            }

            this.onSuccess(result);
            return true;
         case 1598968902:
            // Returns the descriptor string and calls no callback.
            reply.writeString("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoServiceFinMessageDecryptionListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener";
         }

         public void onError(BelvinoError error) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
               // A non-null error becomes the int 1 followed by its fields, and null becomes 0
               // alone, matching the read in code 1.
               if(error != null) {
                  data.writeInt(1);
                  error.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // No reply parcel is passed, so the sender reads nothing back.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSuccess(Bundle result) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoServiceFinMessageDecryptionListener");
               // Success follows the same presence layout, so a null Bundle arrives at the
               // receiver as null rather than as an empty Bundle.
               if(result != null) {
                  data.writeInt(1);
                  result.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // Code 2 here is read by onTransact as the Bundle case.
               this.mRemote.transact(2, data, null, 1);
            } finally {
               // Recycling in finally releases the parcel even when transact fails.
               data.recycle();
            }

         }
      }
   }
}
