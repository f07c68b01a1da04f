// Stand-in for a PAX D200 payment terminal on USB (a device).
package devices.usb;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a PAX D200 payment terminal on USB. It reads host frames (STX '#', Base64 of
 * sequence, length, data and CRC16, ETX), answers a bad CRC with NAK and a good frame with ACK,
 * and answers a transaction command (0x6d) with a receipt computed from it: the host's sequence
 * number echoed, a new RRN; a payment (type 1) approved (result 0) for a positive amount, a refund
 * (type 3) for one naming the RRN of a payment not yet refunded, a reconciliation (type 7) always,
 * others declined (result 1); before
 * it, the terminal prints its slip on the host through master calls. The receipt goes back in frames of at most 180 data bytes, sequenced 0x80, 0x81, ... and a final one.
 */
public class D200Terminal extends BulkDevice {

    public static final String MERCHANT_ID = "MERCHANT0001";
    public static final String TERMINAL_ID = "T0042";

    private int crcErrors;
    private int lastRrn;
    private final Set<String> refundable = new HashSet<>();

    /** Makes the next host frames count as damaged, so they are answered with NAK. */
    public void damageNext(int frames) {
        crcErrors = frames;
    }

    @Override
    protected void receive(byte[] data) {
        if (data.length < 3 || data[0] != 0x02 || data[1] != '#' || data[data.length - 1] != 0x03) {
            return; // ACK, BEL, EOT and NAK from the host need no answer
        }
        byte[] frame = Base64.getDecoder().decode(new String(data, 2, data.length - 3, StandardCharsets.US_ASCII));
        byte[] body = Arrays.copyOf(frame, frame.length - 2);
        if (crcErrors > 0 || !Arrays.equals(crc(body), Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {
            crcErrors--;
            send(new byte[] {0x15});
            return;
        }
        send(new byte[] {0x06});
        byte[] command = Arrays.copyOfRange(body, 2, 2 + (body[1] & 0xff));
        if (command[0] == 0x6d) {
            int amount = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN).getInt(7);
            String reference = command.length >= 70 ? new String(command, 58, 12, StandardCharsets.US_ASCII) : "";
            String rrn = String.format("RRN%09d", ++lastRrn);
            boolean approved = command[13] == 0x07 || amount > 0 && (command[13] == 0x01
                    ? refundable.add(rrn) : command[13] == 0x03 && refundable.remove(reference));
            print((command[13] == 0x01 ? "SALE " : command[13] == 0x03 ? "REFUND " : "TOTALS ") + amount
                    + (approved ? " APPROVED" : " DECLINED"));
            sendFrames(receipt(command, approved, rrn));
        }
    }

    /** Prints a slip on the host's printer through master calls: open, write, close. */
    private void print(String text) {
        for (int command = 1; command <= 4; command += command == 1 ? 2 : 1) {
            byte[] call = new byte[13 + (command == 3 ? text.length() : 0)];
            call[0] = (byte) 0xA0;
            call[7] = (byte) command;
            call[8] = 0x03;
            if (command == 3) System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, call, 13, text.length());
            sendFrames(call);
        }
    }

    private byte[] receipt(byte[] command, boolean approved, String rrn) {
        ByteBuffer request = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        int sequence = request.getInt(3);
        int amount = request.getInt(7);
        int result = approved ? 0 : 1;
        ByteBuffer reply = ByteBuffer.allocate(220).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(0, (byte) 0x6d);
        reply.putShort(7, (short) sequence);
        put(reply, 9, result == 0 ? String.format("%06d", amount % 1000000) : "");
        put(reply, 16, MERCHANT_ID);
        put(reply, 29, TERMINAL_ID);
        put(reply, 34, "4111********1111");
        put(reply, 54, "CARD");
        put(reply, 60, "643");
        reply.putInt(92, 20261215);
        reply.putInt(96, 101500);
        put(reply, 101, result == 0 ? "APPROVED" : "DECLINED");
        put(reply, 110, rrn);
        reply.putInt(195, result);
        reply.putInt(210, (result == 0 ? 0x30000 : 0) | 2);
        return reply.array();
    }

    private static void put(ByteBuffer buffer, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) buffer.put(offset + i, bytes[i]);
    }

    private void sendFrames(byte[] data) {
        int count = (data.length + 179) / 180;
        for (int i = 0; i < count; i++) {
            byte sequence = (byte) (i < count - 1 ? 0x80 + i : count - 1);
            byte[] chunk = Arrays.copyOfRange(data, i * 180, Math.min(data.length, (i + 1) * 180));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(sequence);
            frame.write(chunk.length);
            frame.write(chunk, 0, chunk.length);
            byte[] body = frame.toByteArray();
            frame.write(crc(body), 0, 2);
            byte[] encoded = Base64.getEncoder().encode(frame.toByteArray());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x02);
            out.write('#');
            out.write(encoded, 0, encoded.length);
            out.write(0x03);
            send(out.toByteArray());
        }
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), low byte first. */
    static byte[] crc(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xffff;
            }
        }
        return new byte[] {(byte) crc, (byte) (crc >> 8)};
    }
}
