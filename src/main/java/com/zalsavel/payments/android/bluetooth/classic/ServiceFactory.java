package com.zalsavel.payments.android.bluetooth.classic;

import java.util.UUID;

/**
 * Creates a classic service for a given UUID.
 */
public interface ServiceFactory {
    ClassicService create(UUID uuid);
}
