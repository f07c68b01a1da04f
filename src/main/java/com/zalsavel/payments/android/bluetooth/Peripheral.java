package com.zalsavel.payments.android.bluetooth;

import java.io.IOException;
import java.util.List;

/**
 * Wrapper around Bluetooth peripheral device.
 */
public interface Peripheral {

    /**
     * Returns the peripheral's services.
     *
     * @return device services
     */
    List<Service> getServices() throws IOException, SecurityException;

    /**
     * Get peripheral address.
     */
    String getAddress();

}
