package scanner.usb;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbConstants;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import devices.usb.HoneywellScanner;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.ShadowBulkConnection.class)
public class HoneywellUsbReaderTest {

    private final HoneywellScanner scanner = new HoneywellScanner();
    private final ArrayBlockingQueue<String> codes = new ArrayBlockingQueue<>(1);
    private android.hardware.usb.UsbDevice device;
    private HoneywellUsbReader reader;

    @Before
    public void connect() {
        device = UsbTestDevices.attach(scanner, 3118, 2410, UsbConstants.USB_CLASS_CDC_DATA);
        reader = new HoneywellUsbReader(RuntimeEnvironment.getApplication(), null,
                (data, length) -> codes.add(new String(data, 0, length)), null);
        reader.startListening(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("honeywell.usbcomtest")
                .putExtra("device", device).putExtra("permission", true));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void detach() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED").putExtra("device", device));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deliversScannedBarcodeAndSetsTriggerMode() throws Exception {
        scanner.scan("4006381333931");
        assertEquals("4006381333931", codes.poll(5, TimeUnit.SECONDS));
        assertEquals(0, reader.setTriggerMode((byte) 3));
        assertEquals(14, reader.setTriggerMode((byte) 1));
    }

    @Test
    public void deliversBarcodeSplitOverSeveralTransfers() throws Exception {
        // one scan that comes in two bulk transfers
        scanner.send("4006381".getBytes(StandardCharsets.US_ASCII));
        scanner.send("333931".getBytes(StandardCharsets.US_ASCII));
        assertEquals("4006381333931", codes.poll(5, TimeUnit.SECONDS));
    }
}
