package com.zalsavel.payments.android.bluetooth.classic;

import java.util.UUID;

/**
 * Builds a classic service whose one characteristic comes from the given factory.
 */
public final class ServiceFactoryImpl implements ServiceFactory {
    private final CharacteristicsFactory factory;

    public ServiceFactoryImpl(CharacteristicsFactory factory) {
        this.factory = factory;
    }

    @Override
    public ClassicService create(UUID uuid) {
        return new ClassicServiceImpl(uuid, factory);
    }
}
