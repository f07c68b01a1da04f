// Stand-in for the device vendor's hidden platform service (android.hardware.IBluepadService), which
// no SDK or registry serves: the binder interface LanvarioManager calls, with only those members.
package android.hardware;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IBluepadService extends IInterface {

    void setPinpadReady() throws RemoteException;

    int getPinpadStatus() throws RemoteException;

    ParcelFileDescriptor openPinpad(ParcelFileDescriptor endpoint, int baudrate) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IBluepadService {

        private static final String DESCRIPTOR = "android.hardware.IBluepadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A binder served in this process is its own service; a remote pin pad service is not reachable here. */
        public static IBluepadService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBluepadService ? (IBluepadService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
