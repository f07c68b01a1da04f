// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.graphics.Bitmap;
import android.os.RemoteException;

import co.belvino.os.model.PrintedReceipt;

/** The Belvino OS receipt printer service: prints a bitmap or a receipt's text lines. A service in this process hands its Stub to the binding client. */
public interface IBelvinoReceiptPrintingService extends IInterface {
    void printBitmap(String requestId, Bitmap bitmap, IBelvinoReceiptPrintingServiceListener listener) throws RemoteException;

    void printReceipt(String requestId, PrintedReceipt receipt, IBelvinoReceiptPrintingServiceListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IBelvinoReceiptPrintingService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptPrintingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoReceiptPrintingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBelvinoReceiptPrintingService ? (IBelvinoReceiptPrintingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
