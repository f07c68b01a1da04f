package devices.usb;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the far end of a USB bulk link (a device on the bus, which the JVM has none of):
 * the tests route UsbDeviceConnection's transfers here. OUT transfers go to {@link #receive};
 * IN transfers take what the device queued with {@link #send}, or -1 when nothing came in time.
 */
public abstract class BulkDevice {

    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();

    /** Handles the bytes the host wrote to the device. */
    protected abstract void receive(byte[] data);

    /** Queues bytes for the host's next IN transfer. */
    public void send(byte[] data) {
        outgoing.add(data);
    }

    public int write(byte[] buffer, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        receive(data);
        return length;
    }

    public int read(byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] data = outgoing.poll(timeout <= 0 ? 200 : timeout, TimeUnit.MILLISECONDS);
            if (data == null) return -1;
            System.arraycopy(data, 0, buffer, offset, Math.min(data.length, length));
            return Math.min(data.length, length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
