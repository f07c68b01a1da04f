/*
 * Contract for a Bluetooth link keyed by device address: connect with a listener for incoming
 * bytes and status changes, send bytes, query status, disconnect or stop.
 */
package com.welrador.dejapay.transports;

import com.welrador.dejapay.IDejaPayLogger;

interface IBluetoothService
{
	void setLogger(final IDejaPayLogger logger);

	boolean connect(String address, final IBluetoothListener listener);

	void disconnect(String address);

	void stop();

	void sendData(String address, final byte[] data);

	BluetoothStatus getStatus(String address);

	/**
	 * Three link states, which BluetoothDejavooTransport.getState maps to transport states.
	 */
	enum BluetoothStatus
	{
		None,
		Connecting,
		Connected
	}

	interface IBluetoothListener
	{
		void onReadData(String address, final byte[] data);

		void onUpdatedStatus(String address, final BluetoothStatus status);
	}
}
