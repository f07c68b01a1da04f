/*
 * Reports the outcome of a message encryption back to a caller through binder, as either a result
 * Bundle or a BelvinoError, each of which may be null. Stub.asInterface gives the local Stub
 * subclass in-process and a Proxy otherwise. Each Proxy method writes the descriptor token, a
 * presence int and, for a non-null argument, its parcel form. Stub.onTransact verifies the token,
 * reads the same layout back and calls the subclass. Error is code 1 and success is code 2,
 * matching the decryption listener and opposite to the key-selection listener.
 */
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import co.belvino.os.model.BelvinoError;

public interface IBelvinoServiceFinMessageEncryptionListener extends IInterface {
   void onError(BelvinoError error) throws RemoteException;

   void onSuccess(Bundle result) throws RemoteException;

   public abstract static class Stub extends Binder implements IBelvinoServiceFinMessageEncryptionListener {
      private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener";
      /**
       * The literals in onTransact and in the Proxy transact calls must stay equal to these two
       * codes.
       */
      static final int TRANSACTION_onError = 1;
      static final int TRANSACTION_onSuccess = 2;

      public Stub() {
         // The registered descriptor is what asInterface queries to find a local instance.
         this.attachInterface(this, "co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
      }

      public static IBelvinoServiceFinMessageEncryptionListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
            // Without a matching local object, calls go through a newly created Proxy.
            return (IBelvinoServiceFinMessageEncryptionListener)(localInterface != null && localInterface instanceof IBelvinoServiceFinMessageEncryptionListener?(IBelvinoServiceFinMessageEncryptionListener)localInterface:new Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Holds the unpacked Bundle for the success case only.
         Bundle result;
         switch(code) {
         case 1:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
            BelvinoError error;
            // A nonzero int means a BelvinoError follows. 0 means null was sent and nothing more is
            // read.
            if(0 != data.readInt()) {
               // Reading follows the field order of BelvinoError.writeToParcel.
               error = BelvinoError.CREATOR.createFromParcel(data);
            } else {
               error = null;
            }

            this.onError(error);
            return true;
         case 2:
            data.enforceInterface("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
            // The Bundle case uses the same marker as the error case: nonzero means a Bundle
            // follows, and 0 hands null to onSuccess.
            if(0 != data.readInt()) {
               // Bundle.CREATOR consumes the bytes written by result.writeToParcel in the Proxy.
               result = Bundle.CREATOR.createFromParcel(data);
            } else {
               result = null;
            }

            this.onSuccess(result);
            return true;
         case 1598968902:
            // Answers only with the descriptor string.
            reply.writeString("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements IBelvinoServiceFinMessageEncryptionListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener";
         }

         public void onError(BelvinoError error) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
               // The int 1 plus fields or the int 0 alone is exactly what the code 1 case expects
               // to read.
               if(error != null) {
                  data.writeInt(1);
                  error.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // The null reply means the call returns without reading anything back.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               data.recycle();
            }

         }

         public void onSuccess(Bundle result) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("co.belvino.os.services.v1.IBelvinoServiceFinMessageEncryptionListener");
               // A null result is sent as 0 alone, so the receiver gets null rather than an empty
               // Bundle.
               if(result != null) {
                  data.writeInt(1);
                  result.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // Code 2 is read as the Bundle case by onTransact.
               this.mRemote.transact(2, data, null, 1);
            } finally {
               // The parcel is returned to the pool on both the success and the exception path.
               data.recycle();
            }

         }
      }
   }
}
