/*
 * An immutable BLE scan result built from one of two sources. One is a platform ScanResult (API
 * 21+). The other is a device, an RSSI value and parsed AdvertData. Both constructors fill the
 * same name, address, RSSI, device class, manufacturer data and service UUIDs, which the getters
 * return as stored.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.zalsavel.payments.android.bluetooth.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class ScanResultImpl implements ScanResult {
    /**
     * Stored as a short. The platform constructor narrows the int RSSI with a cast.
     */
    private final short rssi;
    private final String address;
    private final BluetoothClass bluetoothClass;
    private final String name;
    private final List<UUID> services;
    private final SparseArray<byte[]> manufacturerData;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public short getRssi() {
        return this.rssi;
    }

    @Override
    public BluetoothClass getBluetoothClass() {
        return this.bluetoothClass;
    }

    @Override
    public SparseArray<byte[]> getManufacturerData() {
        return this.manufacturerData;
    }

    @Override
    public List<UUID> getServices() {
        return this.services;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScanResultImpl(android.bluetooth.le.ScanResult scanResult) throws IllegalArgumentException {
        // The name advertised in the scan record takes priority. The device's own name is used
        // only when the record is missing or has no name, so the name may still be null.
        ScanRecord scanRecord = scanResult.getScanRecord();
        String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
        if (deviceName == null) {
            BluetoothDevice device = scanResult.getDevice();
            deviceName = device != null ? device.getName() : null;
        }
        this.name = deviceName;
        BluetoothDevice scannedDevice = scanResult.getDevice();
        // A result with no device, or a device with no address, cannot be identified, so the
        // constructor falls through to the IllegalArgumentException below.
        if (scannedDevice != null) {
            String address = scannedDevice.getAddress();
            if (address != null) {
                this.address = address;
                this.rssi = (short) scanResult.getRssi();
                this.bluetoothClass = scanResult.getDevice().getBluetoothClass();
                ScanRecord scanRecord2 = scanResult.getScanRecord();
                SparseArray<byte[]> manufacturerSpecificData = scanRecord2 != null ? scanRecord2.getManufacturerSpecificData() : null;
                if (manufacturerSpecificData == null) {
                    // An empty SparseArray replaces null, so getManufacturerData never returns
                    // null for results built here.
                    manufacturerSpecificData = new SparseArray<>();
                }
                this.manufacturerData = manufacturerSpecificData;
                ScanRecord scanRecord3 = scanResult.getScanRecord();
                List<ParcelUuid> serviceUuids = scanRecord3 != null ? scanRecord3.getServiceUuids() : null;
                List<UUID> serviceList;
                if (serviceUuids != null) {
                    Iterable<ParcelUuid> iterable = serviceUuids;
                    // collectionSizeOrDefault returns the list's size, falling back to 10 only for
                    // a non-collection Iterable, so the list is sized once.
                    List<UUID> uuids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (ParcelUuid uuid : iterable) {
                        uuids.add(uuid.getUuid());
                    }
                    serviceList = uuids;
                } else {
                    // With no service UUIDs in the record, the services list is empty rather than
                    // null.
                    serviceList = CollectionsKt.emptyList();
                }
                this.services = serviceList;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public ScanResultImpl(BluetoothDevice bluetoothDevice, short rssi, AdvertData advertData) {
        // Name priority is complete advertised name, then short name, then the device name.
        String completeName = advertData.getCompleteName();
        if (completeName == null) {
            completeName = advertData.getShortName();
        }
        this.name = completeName != null ? completeName : bluetoothDevice.getName();
        // This constructor trusts the caller's device and does not run the address check the
        // platform constructor makes.
        this.address = bluetoothDevice.getAddress();
        this.rssi = rssi;
        this.bluetoothClass = bluetoothDevice.getBluetoothClass();
        this.manufacturerData = advertData.getManufacturerData();
        this.services = advertData.getServices();
    }
}
