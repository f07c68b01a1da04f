// Stand-in for a CID Easy caller ID box on USB (a device, not rebuilt): a ringing line sends one
// MDMF packet (line letter, type 0x80, parameter length, date/time parameter 0x01, number
// parameter 0x02, then the checksum that makes the bytes after the line letter sum to zero); the
// host's answers (ACK, DCK for a packet taken, NAK for one refused) are kept in order.
package devices.usb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CidEasyBox extends BulkDevice {

    private final List<String> answers = new ArrayList<>();

    /** A call comes in on the line ('A' to 'D') at the switchboard's time (MMddHHmm). */
    public void ring(char line, String dateTime, String number) {
        ByteArrayOutputStream parameters = new ByteArrayOutputStream();
        parameters.write(0x01);
        parameters.write(dateTime.length());
        parameters.write(dateTime.getBytes(StandardCharsets.US_ASCII), 0, dateTime.length());
        parameters.write(0x02);
        parameters.write(number.length());
        parameters.write(number.getBytes(StandardCharsets.US_ASCII), 0, number.length());
        byte[] body = parameters.toByteArray();
        byte[] packet = new byte[body.length + 4];
        packet[0] = (byte) line;
        packet[1] = (byte) 0x80;
        packet[2] = (byte) body.length;
        System.arraycopy(body, 0, packet, 3, body.length);
        int sum = 0;
        for (int i = 1; i < packet.length - 1; i++) sum += packet[i];
        packet[packet.length - 1] = (byte) -sum;
        send(packet);
    }

    public synchronized List<String> answers() {
        return new ArrayList<>(answers);
    }

    @Override
    protected synchronized void receive(byte[] data) {
        answers.add(new String(data, StandardCharsets.US_ASCII).trim());
    }
}
