// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Receives the answers of a custom loyalty service. Its callbacks are not called in this tree, so it carries none. */
public interface IBelvinoCustomLoyaltyServiceListener extends IInterface {

    abstract class Stub extends Binder implements IBelvinoCustomLoyaltyServiceListener {

        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoCustomLoyaltyServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoCustomLoyaltyServiceListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBelvinoCustomLoyaltyServiceListener) {
                return (IBelvinoCustomLoyaltyServiceListener) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
