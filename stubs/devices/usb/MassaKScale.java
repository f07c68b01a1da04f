// Stand-in for a Massa-K scale behind an FTDI USB serial chip: it answers the poll "E" with its
// weight in grams as two bytes, low byte first, one byte per IN packet (each packet starts with the
// chip's two modem status bytes).
package devices.usb;

public class MassaKScale extends BulkDevice {

    private volatile int grams = 1000;

    public void place(int grams) {
        this.grams = grams;
    }

    @Override
    protected void receive(byte[] data) {
        if (data.length == 1 && data[0] == 'E') {
            int weight = grams;
            send(new byte[] {0x01, 0x60, (byte) weight});
            send(new byte[] {0x01, 0x60, (byte) (weight >> 8)});
        }
    }
}
