package usb.serial.ftdi;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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

    /** Replies that piled up in the chip come in one read of two packets, each after its own two status bytes. */
    @Test
    public void dropsTheModemStatusBytesOfEveryPacketInARead() throws Exception {
        FtdiScale scale = new FtdiScale();
        UsbTestDevices.attach(scale, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        LinkedBlockingQueue<String> reads = new LinkedBlockingQueue<>();
        SerialConstants.initialize(RuntimeEnvironment.getApplication());
        SerialConstants.connect(new SerialCallback() {
            @Override
            public void onData(ReceivedData received) {
                received.setListener((id, data) -> reads.add(new String(data)));
            }

            @Override
            public void onError(int type, String message) {
                reads.add("error " + type);
            }
        }, 0x0403, 0x6001);
        byte[] replies = "\n1.25LB\rS00\r".repeat(6).getBytes();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int off = 0; off < replies.length; off += 62) { // a full 64-byte packet, then a short one
            read.write(new byte[] {0x01, 0x60}, 0, 2);
            read.write(replies, off, Math.min(62, replies.length - off));
        }
        scale.send(read.toByteArray());
        assertEquals(new String(replies), reads.poll(5, TimeUnit.SECONDS));
        SerialConstants.release(RuntimeEnvironment.getApplication());
    }

    /** Connecting again, the first device not released, stops the first device's reader: the replies go to the second. */
    @Test
    public void connectingAgainStopsTheFirstDevicesReader() throws Exception {
        UsbTestDevices.attach(new FtdiScale(), 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        ReceivedData[] latest = new ReceivedData[1];
        SerialConstants.initialize(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"first", "second"}) {
            SerialConstants.connect(new SerialCallback() {
                @Override
                public void onData(ReceivedData received) {
                    received.setListener((id, data) -> replies.add(name));
                    latest[0] = received;
                }

                @Override
                public void onError(int type, String message) {
                    replies.add("error " + type);
                }
            }, 0x0403, 0x6001);
        }
        Thread.sleep(1500); // a stopped reader ends once its last read (1000 ms) times out
        for (int i = 0; i < 4; i++) {
            latest[0].write("W\r".getBytes());
            assertEquals("second", replies.poll(5, TimeUnit.SECONDS));
        }
        SerialConstants.release(RuntimeEnvironment.getApplication());
    }

    /** Opening the device again stops the reader of its first opening: one reader reads the device. */
    @Test
    public void openingAgainLeavesOneReader() throws Exception {
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        UsbDevice usb = UsbTestDevices.attach(new FtdiScale() {
            @Override
            public int read(byte[] buffer, int offset, int length, int timeout) {
                readers.add(Thread.currentThread());
                return super.read(buffer, offset, length, timeout);
            }
        }, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        FtdiSerialDevice device = new FtdiSerialDevice(null, (UsbManager) RuntimeEnvironment.getApplication().getSystemService("usb"), 0);
        device.open(usb);
        device.open(usb);
        readers.clear();
        Thread.sleep(1500); // a running reader reads at least once a second
        device.stop();
        assertEquals(1, readers.size());
    }
}
