package usb.serial.ftdi;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import devices.usb.FtdiScale;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTestDevices.ShadowBulkConnection.class, UsbTestDevices.ShadowBulkRequest.class})
public class SerialConstantsTest {

    @Test
    public void pollsTheScaleAndDropsTheModemStatusBytes() throws Exception {
        UsbTestDevices.attach(new FtdiScale(), 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        SerialConstants.initialize(RuntimeEnvironment.getApplication());
        SerialConstants.connect(new SerialCallback() {
            @Override
            public void onData(ReceivedData received) {
                received.setParameters(SerialSettings.baudRate.BAUD_9600, SerialSettings.dataBits.DATA_7_BIT,
                        SerialSettings.parity.PARITY_EVEN, SerialSettings.stopBits.STOP_1_BIT);
                received.setListener((id, data) -> replies.add(new String(data)));
                received.write("W\r".getBytes());
            }

            @Override
            public void onError(int type, String message) {
                replies.add("error " + type);
            }
        }, 0x0403, 0x6001);
        assertEquals("\n1.25LB\rS00\r", replies.poll(5, TimeUnit.SECONDS));
        SerialConstants.release(RuntimeEnvironment.getApplication());
    }
}
