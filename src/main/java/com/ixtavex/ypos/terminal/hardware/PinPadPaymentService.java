/*
 * Contract for a card pin pad that takes payments. processPayment turns a receipt tender and an
 * order context into PinPadLocalData, and that data is later passed back to processRefund and
 * adjustTips. canAdjustTips, canPrintXReport and canRequestTips pair with the matching optional
 * operations. requestTips yields a tip amount from the given discount calculators.
 */
package com.ixtavex.ypos.terminal.hardware;

import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;

import java.math.BigDecimal;
import java.util.List;

public interface PinPadPaymentService
extends HardwareDevice {
    public rx.Single<Object> onEndShift();

    public rx.Single<Object> printXReport();

    public rx.Single<PinPadLocalData> adjustTips(PinPadLocalData localData, RestaurantOrderReceipt.ReceiptTender tender);

    public boolean canAdjustTips();

    public boolean canPrintXReport();

    public boolean canRequestTips();

    public rx.Single<PinPadLocalData> processPayment(RestaurantOrderReceipt.ReceiptTender tender, OrderContextForPinPad orderContext);

    public rx.Single<PinPadLocalData> processRefund(PinPadLocalData localData, OrderContextForPinPad orderContext);

    public rx.Single<BigDecimal> requestTips(List<DiscountCalculator> calculators);
}
