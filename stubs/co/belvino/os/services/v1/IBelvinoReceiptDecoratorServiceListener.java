// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Receives the answers of the receipt decorator service. Its callbacks are not called in this tree, so it carries none. */
public interface IBelvinoReceiptDecoratorServiceListener extends IInterface {

    abstract class Stub extends Binder implements IBelvinoReceiptDecoratorServiceListener {

        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoReceiptDecoratorServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoReceiptDecoratorServiceListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBelvinoReceiptDecoratorServiceListener) {
                return (IBelvinoReceiptDecoratorServiceListener) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
