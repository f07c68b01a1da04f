/*
 * Holds two web clients on the same endpoint. api uses 800-second timeouts for payment requests,
 * and apiCheckState uses 4-second timeouts for quick state checks.
 */
package com.welrador.dejapay.transports;

class BaseApiTransport
{
	protected PaymentApi api;
	protected PaymentApi apiCheckState;

	/**
	 * @param endpoint base endpoint
	 */
	public BaseApiTransport(final String endpoint)
	{
		api = new WebPaymentApiClient(endpoint, 800, 800);
		apiCheckState = new WebPaymentApiClient(endpoint, 4, 4);
	}
}
