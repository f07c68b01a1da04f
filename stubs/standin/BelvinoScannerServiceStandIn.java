// Stand-in for the Belvino OS scanner service (a bound service of the device, not rebuilt): keeps the
// listener of each scanner, reports a scanner as present once a listener is registered, and hands a
// scanned input to that scanner's listener. It hides its local interface, so callers reach it through
// the binder proxy as they would in another process.
package standin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import co.belvino.os.model.ScannerInputType;
import co.belvino.os.model.ScannerStatus;
import co.belvino.os.services.v1.IBelvinoScannerListener;
import co.belvino.os.services.v1.IBelvinoScannerService;

public final class BelvinoScannerServiceStandIn extends IBelvinoScannerService.Stub {

    private final Map<String, IBelvinoScannerListener> listeners = new HashMap<>();

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public ScannerStatus getScannerStatus(String scannerId) {
        return listeners.containsKey(scannerId) ? new ScannerStatus() : null;
    }

    @Override
    public void registerListener(String scannerId, IBelvinoScannerListener listener) {
        listeners.put(scannerId, listener);
    }

    @Override
    public void unRegisterListener(String scannerId) {
        listeners.remove(scannerId);
    }

    /** The scanner reads input: its listener, if any, is told. */
    public void scan(String scannerId, String input) throws RemoteException {
        IBelvinoScannerListener listener = listeners.get(scannerId);
        if (listener != null) {
            listener.onInputScanned(scannerId, input, new ScannerInputType(), "");
        }
    }

    public IBinder binder() {
        return this;
    }
}
