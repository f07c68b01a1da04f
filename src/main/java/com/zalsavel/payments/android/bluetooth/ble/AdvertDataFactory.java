/*
 * Turns a raw advertisement record into parsed AdvertData.
 */
package com.zalsavel.payments.android.bluetooth.ble;

public interface AdvertDataFactory {

    AdvertData create(byte[] data);

}
