/*
 * Deprecated device contract for starting payment of an order and its receipt from an Activity,
 * with or without a customer id; it also has merchant id and reference setters, a copy count and
 * the PaymentOptions that HardwareRegister uses in place of its default.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;

import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;

@Deprecated
public interface FiscalPaymentProcessor extends HardwareDevice {
	void setMerchantId(String merchantId);
	void setReference(String reference);
	void startPayment(Order order, RestaurantOrderReceipt receipt, Activity activity, String customerId);
	void startPayment(Order order, RestaurantOrderReceipt receipt, Activity activity);
	int getCopyCount();

	PaymentOptions getPaymentOptions();
}
