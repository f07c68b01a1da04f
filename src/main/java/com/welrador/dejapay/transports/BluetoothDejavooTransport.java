/*
 * Sends SPIn payloads to a terminal over Bluetooth through an IBluetoothService tied to one device
 * address. Each sendPacket adds the document kind to the front of the payload and runs it on a new
 * BluetoothSendTask, first cancelling an earlier task that is still running. getState and connect
 * read the service's status for the same address, and stop shuts the service down before
 * cancelling the task.
 */
package com.welrador.dejapay.transports;

import android.content.Context;
import android.os.AsyncTask;

import com.welrador.dejapay.FakeLogger;
import com.welrador.dejapay.ICallback;
import com.welrador.dejapay.IDejaPayLogger;

public class BluetoothDejavooTransport implements IDejavooTransport
{
	private IDejaPayLogger logger;
	private final String address;
	private IBluetoothService service;
	/**
	 * The most recent send task. It is replaced on every sendPacket and is not cleared when it
	 * finishes.
	 */
	private BluetoothSendTask sendTask;

	public BluetoothDejavooTransport(final Context context, final String address, final boolean secureConnection, final String appName)
	{
		this.address = address;
		service = BluetoothServiceProvider.getInstance(context);
		logger = new FakeLogger();
	}

	@Override
	public void sendPacket(final SPinType type, final String payload, final ITransportCallback callback)
	{
		// Builds "Printer=<payload>" for printouts and "TerminalTransaction=<payload>" for any
		// other type, the same key names the web client uses in its query strings.
		final String data = ((type == SPinType.Printout) ? "Printer" : "TerminalTransaction") + "=" + payload;
		if (sendTask != null)
		{
			cancel();
		}
		sendTask = new BluetoothSendTask(logger, address, service, callback);
		sendTask.execute(data);
	}

	@Override
	public void setLogger(final IDejaPayLogger logger)
	{
		this.logger = logger;
		service.setLogger(logger);
	}

	@Override
	public void cancel()
	{
		// cancel is called only on a task that is currently running.
		if (sendTask != null && sendTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			sendTask.cancel();
		}

	}

	@Override
	public void stop()
	{
		service.stop();
		if (sendTask != null)
		{
			// Unlike cancel, this runs whatever the task's status is, and only after the service
			// has been stopped.
			sendTask.cancel(true);
		}
	}

	@Override
	public void getState(final String registrationId, final ICallback<State> callback)
	{
		State state;
		// Maps BluetoothStatus to State and calls the callback before returning. registrationId is
		// not used, and the default branch matches no current BluetoothStatus value.
		switch (service.getStatus(address))
		{
			case None:
				state = State.Disconnected;
				break;
			case Connecting:
				state = State.Connecting;
				break;
			case Connected:
				state = State.Connected;
				break;
			default:
				state = State.None;
		}
		callback.call(state);
	}

	@Override
	public boolean connect()
	{
		// An existing connection to this address is reused instead of connecting again.
		if (service.getStatus(address) == IBluetoothService.BluetoothStatus.Connected)
		{
			return true;
		}
		return service.connect(address, listener);
	}

	@Override
	public String getAuthKey()
	{
		return "";
	}

	@Override
	public String getRegisterId()
	{
		return "1";
	}

	private final IBluetoothService.IBluetoothListener listener = new IBluetoothService.IBluetoothListener()
	{
		@Override
		public void onReadData(final String address, final byte[] data)
		{

		}

		@Override
		public void onUpdatedStatus(final String address, final IBluetoothService.BluetoothStatus status)
		{

		}
	};
}
