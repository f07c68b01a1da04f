package com.zalsavel.payments.android.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalsavel.payments.android.bluetooth.Characteristic;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.Peripheral;
import com.zalsavel.payments.android.bluetooth.Service;
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The phone's GATT client for the SDK's Bluetooth LE: a connection to a stand-in reader put in
 * range (ShadowReaderDevice.add) is made at once; its services are the reader's, each
 * characteristic notifies what the reader sends on it and takes what is written to it. Use with
 * {@code @Config(shadows = {ShadowReaderDevice.class, ShadowReaderGatt.class})}.
 */
@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {
    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications on.
     */
    private static final UUID NOTIFICATIONS = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Filled by discoverServices; one UUID maps to one characteristic, so a later characteristic
     * with the same UUID replaces an earlier one.
     */
    private final Map<UUID, Characteristic> characteristics = new ConcurrentHashMap<>();
    /**
     * The open reader for each characteristic whose notifications are on, at most one per UUID.
     */
    private final Map<UUID, CharacteristicValueReader> notifying = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGatt gatt;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        // A device out of range gets no callback at all, so its connection never completes.
        if (ShadowReaderDevice.inRange(gatt.getDevice().getAddress()) != null) {
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        Peripheral reader = ShadowReaderDevice.inRange(gatt.getDevice().getAddress());
        try {
            for (Service service : reader.getServices()) {
                BluetoothGattService gattService = new BluetoothGattService(service.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (Characteristic characteristic : service.getCharacteristics()) {
                    // Each one notifies (indicates: no value repeated) and takes writes.
                    BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(),
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                                    | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
                    gattCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATIONS, BluetoothGattDescriptor.PERMISSION_WRITE));
                    gattService.addCharacteristic(gattCharacteristic);
                    characteristics.put(characteristic.getUuid(), characteristic);
                }
                // Each mirrored service is added to the shadow's discoverable services before the
                // superclass call at the end.
                addDiscoverableService(gattService);
            }
        } catch (IOException e) {
            // A failure to list the reader's services surfaces as an unchecked exception, since
            // this override cannot throw IOException.
            throw new IllegalStateException(e);
        }
        return super.discoverServices();
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Any earlier stream for this characteristic is closed first, so enabling twice leaves one
        // pump; disabling only closes it.
        close(notifying.remove(characteristic.getUuid()));
        if (!enable) return true;
        CharacteristicValueReader values = ((StreamableCharacteristic) characteristics.get(characteristic.getUuid())).newReader();
        notifying.put(characteristic.getUuid(), values);
        Thread pump = new Thread(() -> {
            try {
                // The loop ends when read returns null or throws IOException; each chunk is copied
                // whole into the characteristic before the callback fires.
                for (DataChunk value; (value = values.read()) != null; ) {
                    characteristic.setValue(value.copyOfRange(0, value.getSize()));
                    getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            } catch (IOException ignored) {
                // The connection closed.
            }
        }, "reader-gatt-" + characteristic.getUuid());
        pump.setDaemon(true);
        pump.start();
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Descriptor writes change nothing and are only reported as successful:
        // setCharacteristicNotification alone starts notifications.
        getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        try {
            ((WritableCharacteristic) characteristics.get(characteristic.getUuid())).newWriter().write(DataChunk.Companion.wrap(value, 0, value.length));
        } catch (IOException e) {
            // A failed write returns false and sends no onCharacteristicWrite callback.
            return false;
        }
        getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        notifying.values().forEach(ShadowReaderGatt::close);
        notifying.clear();
        BluetoothGattCallback callback = getGattCallback();
        // The callback is null when none was ever set, and then nothing is reported.
        if (callback != null) callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private static void close(CharacteristicValueReader reader) {
        try {
            // Null is accepted for a characteristic with no open stream, and a close that fails is
            // ignored.
            if (reader != null) reader.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
