package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's bound PCL service together with the PIN pad behind it (neither can be
 * had here), under the names its callers use. A transaction reads the TLV request (container E0
 * holding DFxx items), and answers with a TLV response (container E1) computed from it and from
 * the amount in the TransactionData2: approved ("00") for a positive amount, declined ("05")
 * otherwise; the terminal prints a slip through the registered callbacks.
 */
public class PclService extends Service {

    public static final String TERMINAL_ID = "10203040";

    private final List<d_2> callbacks = new ArrayList<>();
    private int transactions;

    /** The service's log, which the vendor's own classes write to. */
    public static class PclLog {
        public static void log(String tag, String message) {
            Log.d(tag, message);
        }
    }

    public class a_2 extends Binder {
        public PclService a() {
            return PclService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new a_2();
    }

    /** Sets the exchange timeouts; the stand-in answers at once. */
    public void a(int timeout, int retries) {
    }

    /** Terminal state: 16 means connected and ready. */
    public boolean a(byte[] state) {
        state[0] = 16;
        return true;
    }

    /** Switches the terminal's own printing on or off. */
    public void a(boolean print) {
    }

    public void a(Bitmap bitmap) {
    }

    public void a(d_2 callback) {
        callbacks.add(callback);
    }

    public void b(d_2 callback) {
        callbacks.remove(callback);
    }

    /** Unit and application ids of the terminal. */
    public boolean a(byte[] unitId, byte[] appId) {
        System.arraycopy(new byte[] {0x10, 0x20, 0x30, 0x40}, 0, unitId, 0, 4);
        System.arraycopy(new byte[] {0x00, 0x00, 0x00, 0x01}, 0, appId, 0, 4);
        return true;
    }

    public synchronized boolean a(TransactionData2 in, ResponseData out, int application, byte[] request,
                                  int requestLength, byte[] response, long[] responseLength) {
        if (requestLength < 2 || (request[0] & 0xff) != 0xE0) return false;
        String type = "";
        String reference = "";
        for (int position = 2; position + 3 <= requestLength; ) {
            int tag = ((request[position] & 0xff) << 8) | (request[position + 1] & 0xff);
            int length = request[position + 2] & 0xff;
            String value = new String(request, position + 3, length, StandardCharsets.ISO_8859_1);
            if (tag == 0xDF01) type = toHex(value);
            if (tag == 0xDF04) reference = toHex(value);
            position += 3 + length;
        }
        long amount;
        try {
            amount = Long.parseLong(new String(in.field12a, StandardCharsets.US_ASCII).trim());
        } catch (NumberFormatException e) {
            amount = 0; // not an amount: declined
        }
        boolean approved = amount > 0 && !type.isEmpty();
        int number = ++transactions;

        ByteArrayOutputStream items = new ByteArrayOutputStream();
        item(items, 0xDF10, approved ? "00" : "05");
        item(items, 0xDF03, String.format("%012d", number));
        item(items, 0xDF11, "411111");
        item(items, 0xDF12, "4111111111111111".substring(0, 6) + "******1111");
        item(items, 0xDF13, "2");
        item(items, 0xDF14, "1E");
        item(items, 0xDF15, "VISA");
        item(items, 0xDF16, TERMINAL_ID);
        if (approved) item(items, 0xDF19, String.format("%06d", amount % 1000000));
        item(items, 0xDF1B, String.valueOf(number));
        item(items, 0xDF1C, "261215");
        item(items, 0xDF1D, "101500");
        if (!reference.isEmpty()) item(items, 0xDF04, reference);
        byte[] body = items.toByteArray();
        response[0] = (byte) 0xE1;
        response[1] = (byte) body.length;
        System.arraycopy(body, 0, response, 2, body.length);
        responseLength[0] = body.length + 2;
        System.arraycopy("0000".getBytes(StandardCharsets.US_ASCII), 0, out.fieldF4, 0, 4);

        byte[] slip = ("SALE " + amount + (approved ? " APPROVED" : " DECLINED")).getBytes(StandardCharsets.US_ASCII);
        for (d_2 callback : new ArrayList<>(callbacks)) callback.a(slip, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        return true;
    }

    private static void item(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        out.write(tag >> 8);
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static String toHex(String value) {
        StringBuilder hex = new StringBuilder();
        for (char c : value.toCharArray()) hex.append(String.format("%02X", (int) c));
        return hex.toString();
    }
}
