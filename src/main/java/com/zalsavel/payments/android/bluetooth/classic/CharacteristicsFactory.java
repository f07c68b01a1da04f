/*
 * Builds a classic characteristic for a UUID; ClassicServiceImpl calls it once.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import java.util.UUID;

public interface CharacteristicsFactory {
    ClassicCharacteristic create(UUID uuid);
}
