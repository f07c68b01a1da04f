package usb.serial.ftdi;

/**
 * An open serial device as its user sees it: line settings, writes, and the bytes read, handed
 * to the listener as they arrive.
 */
public class ReceivedData {

    private final BaseSerialDevice device;
    private volatile Listener listener;

    ReceivedData(BaseSerialDevice device) {
        this.device = device;
    }

    public interface Listener {
        void onReceived(int id, byte[] data);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setParameters(SerialSettings.baudRate baudRate, SerialSettings.dataBits dataBits,
                              SerialSettings.parity parity, SerialSettings.stopBits stopBits) {
        device.configure(baudRate, dataBits, parity, stopBits, false);
    }

    public void write(byte[] data) {
        device.write(data);
    }

    public int getVendorId() {
        return device.vendorId();
    }

    public int getDeviceId() {
        return device.device.getDeviceId();
    }

    void append(byte[] data) {
        Listener current = listener;
        if (current != null) current.onReceived(getDeviceId(), data);
    }
}
