package com.welrador.dejapay.transports;

import com.welrador.dejapay.ICallback;
import com.welrador.dejapay.IDejaPayLogger;

/**
 * Common contract for the Wi-Fi, proxy and Bluetooth transports. Results of sendPacket arrive only
 * through the ITransportCallback.
 */
public interface IDejavooTransport
{
	void setLogger(final IDejaPayLogger logger);

	/**
	 * type selects which document the payload is sent as. Each transport adds its own framing.
	 */
	void sendPacket(SPinType type, String payload, ITransportCallback callback);

	/**
	 * Cancel transaction.
	 */
	void cancel();

	/**
	 * Should be invoked to kill timers and disconnect from device if needed.
	 */
	void stop();

	/**
	 * Requests state of the current transport.
	 * The callback might be invoked immediately or asynchronously.
	 *
	 * @param registrationId the payment method's registration id; can be zero or null for the transports which does not use it
	 * @param callback       the callback with the {@link State} state as an argument
	 */
	void getState(String registrationId, ICallback<State> callback);

	/**
	 * Returns true once packets can be sent. The Wi-Fi and proxy transports always return true.
	 */
	boolean connect();

	/**
	 * The transports shown return "" when they have no key.
	 */
	String getAuthKey();

	/**
	 * The transports shown fall back to "1" when they have no register id.
	 */
	String getRegisterId();

	/**
	 * Current state of the terminal transport.
	 */
	enum State
	{
		/**
		 * No transport has been specified yet
		 */
		None,
		/**
		 * The transport is connected, payments can be executed.
		 */
		Connected,
		/**
		 * Transport is disconnected, payments will return error if executed.
		 */
		Disconnected,
		/**
		 * Transport is trying to connect.
		 */
		Connecting
	}

	/**
	 * Known types of documents, that contains the Spin payload.
	 */
	enum SPinType
	{
		/**
		 * Represents the SPIn type when the document contains only the payload for the payment transaction.
		 */
		Transaction,
		/**
		 * Represents the SPIn type when the document contains only the payload for the print out.
		 */
		Printout
	}
}
