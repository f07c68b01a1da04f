// Stand-in for a Brecknell-style scale behind an FTDI USB serial chip: each IN packet starts with
// the chip's two modem status bytes; the scale answers the poll "W\r" with its weight and status.
package devices.usb;

import java.nio.charset.StandardCharsets;

public class FtdiScale extends BulkDevice {

    private volatile String weight = "1.25LB";

    public void place(String weight) {
        this.weight = weight;
    }

    @Override
    protected void receive(byte[] data) {
        if ("W\r".equals(new String(data, StandardCharsets.US_ASCII))) {
            byte[] reply = ("\n" + weight + "\rS00\r").getBytes(StandardCharsets.US_ASCII);
            byte[] packet = new byte[reply.length + 2];
            packet[0] = 0x01;
            packet[1] = 0x60;
            System.arraycopy(reply, 0, packet, 2, reply.length);
            send(packet);
        }
    }
}
