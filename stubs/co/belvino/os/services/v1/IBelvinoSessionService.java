// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.services.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The Belvino OS session service. A service in this process hands its Stub to the binding client. */
public interface IBelvinoSessionService extends IInterface {

    abstract class Stub extends Binder implements IBelvinoSessionService {
        private static final String DESCRIPTOR = "co.belvino.os.services.v1.IBelvinoSessionService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBelvinoSessionService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBelvinoSessionService ? (IBelvinoSessionService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
