package com.zalsavel.payments.android.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.Service;
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's Bluetooth stack for the SDK's own Bluetooth: a stand-in reader put in range is a
 * bonded classic device offering its services, and an RFCOMM socket to it carries the reader's
 * serial port. Use with {@code @Config(shadows = ShadowReaderDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    private static final Map<String, Peripheral> READERS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** The reader is bonded to the phone and in range. */
    public static void add(Peripheral reader) {
        READERS.put(reader.getAddress(), reader);
    }

    /** The reader at the address, if it is in range. */
    static Peripheral inRange(String address) {
        return READERS.get(address);
    }

    private Peripheral reader() {
        return READERS.get(device.getAddress());
    }

    @Implementation
    @Override
    protected int getType() {
        return reader() != null ? BluetoothDevice.DEVICE_TYPE_CLASSIC : super.getType();
    }

    @Implementation
    @Override
    protected int getBondState() {
        return reader() != null ? BluetoothDevice.BOND_BONDED : super.getBondState();
    }

    @Implementation
    @Override
    protected ParcelUuid[] getUuids() {
        Peripheral reader = reader();
        try {
            return reader == null ? super.getUuids()
                    : reader.getServices().stream().map(s -> new ParcelUuid(s.getUuid())).toArray(ParcelUuid[]::new);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Each connection gets its own socket (the shadow keeps one for all).
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        Peripheral reader = reader();
        if (reader == null) throw new IOException("No reader at " + device.getAddress());
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Service service = reader.getServices().stream().filter(s -> s.getUuid().equals(uuid)).findFirst().orElseThrow(IOException::new);
        Object port = service.getCharacteristics().get(0);
        CharacteristicValueReader fromReader;
        try {
            fromReader = ((StreamableCharacteristic) port).newReader();
        } catch (java.io.UncheckedIOException e) {
            // The reader doesn't answer: the connection fails.
            socket.close();
            return socket;
        }
        CharacteristicValueWriter toReader = ((WritableCharacteristic) port).newWriter();
        OutputStream toPhone = shadow.getInputStreamFeeder();
        InputStream fromPhone = shadow.getOutputStreamSink();
        pump("to-phone", () -> {
            DataChunk chunk = fromReader.read();
            if (chunk == null) return false;
            toPhone.write(chunk.copyOfRange(0, chunk.getSize()));
            toPhone.flush();
            return true;
        });
        byte[] buffer = new byte[1024];
        pump("to-reader", () -> {
            int read;
            try {
                read = fromPhone.read(buffer);
            } catch (IOException e) {
                // The phone's writing thread ended; the port stays open until the socket closes.
                if (!"Pipe broken".equals(e.getMessage()) && !"Write end dead".equals(e.getMessage())) return false;
                Thread.sleep(20);
                return true;
            }
            if (read < 0) return false;
            toReader.write(DataChunk.Companion.wrap(java.util.Arrays.copyOf(buffer, read), 0, read));
            return true;
        });
        return socket;
    }

    private interface Step {
        boolean run() throws Exception;
    }

    private static void pump(String name, Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (step.run()) {
                    // Carries on until either end closes.
                }
            } catch (Exception ignored) {
                // The socket was closed.
            }
        }, "reader-socket-" + name);
        thread.setDaemon(true);
        thread.start();
    }
}
