// Stand-in for a Honeywell barcode scanner on USB: a scan sends the code's bytes; a menu command
// framed as SYN 'M' CR command '.' is answered with the command, ACK and '.'.
package devices.usb;

import java.nio.charset.StandardCharsets;

public class HoneywellScanner extends BulkDevice {

    public void scan(String code) {
        send(code.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void receive(byte[] data) {
        if (data.length > 4 && data[0] == 0x16 && data[1] == 'M' && data[2] == '\r') {
            String command = new String(data, 3, data.length - 4, StandardCharsets.US_ASCII);
            send((command + "\u0006.").getBytes(StandardCharsets.US_ASCII));
        }
    }
}
