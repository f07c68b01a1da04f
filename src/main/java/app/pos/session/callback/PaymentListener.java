/*
 * Callbacks for a payment's start and end, its text messages and the Bluetooth card devices found.
 */
package app.pos.session.callback;

import java.util.Set;

public interface PaymentListener {
    void begin();

    void end();

    void report(String message);

    void addCards(Set<com.alnolix.pclutil.PclDeviceManager.BluetoothPclDevice> cards);
}
