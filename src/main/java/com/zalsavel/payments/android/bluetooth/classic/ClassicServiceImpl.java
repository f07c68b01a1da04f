/*
 * Implements a classic service that holds exactly one characteristic, built by the factory from
 * the service's own UUID. Link state changes and close are passed on to that characteristic.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.payments.android.bluetooth.Characteristic;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class ClassicServiceImpl implements ClassicService {
    private final UUID uuid;
    private final List<ClassicCharacteristic> _characteristics;

    public ClassicServiceImpl(UUID uuid, CharacteristicsFactory factory) {
        this.uuid = uuid;
        // The list is fixed at construction, and the factory is called once with the same UUID as
        // the service.
        _characteristics = CollectionsKt.listOf(factory.create(getUuid()));
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public List<Characteristic> getCharacteristics() {
        // The unchecked cast through a raw List exposes the same list under the wider
        // Characteristic type without copying it.
        return (List<Characteristic>) (List) _characteristics;
    }

    @Override
    public void onLinkStateChanged(int state) {
        for (ClassicCharacteristic characteristic : _characteristics) {
            characteristic.onLinkStateChanged(state);
        }
    }

    @Override
    public void close() throws IOException {
        // If close on a characteristic throws, the exception propagates and the characteristics
        // after it are not closed.
        for (ClassicCharacteristic characteristic : _characteristics) {
            characteristic.close();
        }
    }
}
