/*
 * Adapts PaymentListener onto a TransactionCallback2 by forwarding each call one to one: begin to
 * onStart, end to onStop and report to onMessage.
 */
package app.pos.session.callback;

import app.pos.TransactionCallback2;
import app.pos.device.DeviceUtils;

import java.util.Set;

public class PaymentListenerAdapter implements PaymentListener {

    private TransactionCallback2 listener;

    public PaymentListenerAdapter(TransactionCallback2 listener) {
        this.listener = listener;
    }

    @Override
    public void begin() {
        listener.onStart();
    }

    @Override
    public void end() {
        listener.onStop();
    }

    @Override
    public void report(String message) {
        listener.onMessage(message);
    }

    @Override
    public void addCards(Set<com.alnolix.pclutil.PclDeviceManager.BluetoothPclDevice> cards) {
        // The device set is first turned into a description by DeviceUtils, and onDevices receives
        // that description rather than the set.
        listener.onDevices(DeviceUtils.describeDevices(cards));
    }
}
