/*
 * Checks the scanner service interface both ways through a binder. Calls go from the client into
 * the service, and scans come back into a listener. Registering a listener for a scanner id makes
 * its status non-null, a scan on the device side reaches the listener, and unregistering clears
 * the status again.
 */
package co.belvino.os.services.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import co.belvino.os.model.ScannerInputType;
import co.belvino.os.model.ScannerStatus;
import standin.BelvinoScannerServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class IBelvinoScannerServiceTest {

    @Test
    public void callsCrossTheBinderBothWays() throws Exception {
        BelvinoScannerServiceStandIn device = new BelvinoScannerServiceStandIn();
        IBelvinoScannerService service = IBelvinoScannerService.Stub.asInterface(device.binder());
        List<String> scanned = new ArrayList<>();

        // No listener has been registered for "front", so its status is still null.
        assertNull(service.getScannerStatus("front"));
        service.registerListener("front", new IBelvinoScannerListener.Stub() {
            @Override public void onInputScanned(String scannerId, String input, ScannerInputType type, String extra) {
                scanned.add(scannerId + ":" + input);
            }
            @Override public void onStatusChange(String scannerId, String message, ScannerStatus status) { }
        });
        assertNotNull(service.getScannerStatus("front"));

        // The scan starts on the device side and must reach the registered listener. The listener
        // records it as scannerId:input, so one scan gives exactly one list entry.
        device.scan("front", "4006381333931");
        assertEquals(List.of("front:4006381333931"), scanned);

        service.unRegisterListener("front");
        // Unregistering brings the status back to null, as it was before registration.
        assertNull(service.getScannerStatus("front"));
    }
}
