package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;

import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;

/**
 * Card payment from checkout. The payment runs on the payment processor selected in hardware
 * settings; its result comes back to the activity through onActivityResult, which
 * HardwareRegister.onActivityResult hands to the processor.
 */
public final class HardwarePayments {

    private final FiscalPaymentProcessor processor;

    private HardwarePayments(FiscalPaymentProcessor processor) {
        this.processor = processor;
    }

    public static boolean isSet() {
        return HardwareRegister.hasFiscalPaymentProcessor();
    }

    public static HardwarePayments get() {
        return new HardwarePayments(HardwareRegister.getFiscalPaymentProcessor());
    }

    public void pay(Order order, RestaurantOrderReceipt receipt, Activity activity) {
        processor.startPayment(order, receipt, activity);
    }

    /** txSrcId tags the transaction with its source, as the kiosk tags it with a note. */
    public void pay(Order order, RestaurantOrderReceipt receipt, Activity activity, String txSrcId) {
        processor.startPayment(order, receipt, activity, txSrcId);
    }
}
