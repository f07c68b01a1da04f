/*
 * A Bluetooth service that can also be told about link state changes.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import com.zalsavel.payments.android.bluetooth.Service;

public interface ClassicService extends Service {
    void onLinkStateChanged(int state);
}
