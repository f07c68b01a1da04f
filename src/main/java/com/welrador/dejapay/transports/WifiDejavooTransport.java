package com.welrador.dejapay.transports;

import com.welrador.dejapay.ICallback;
import com.welrador.dejapay.IDejaPayLogger;
import com.welrador.dejapay.exception.DejavooInvalidResponseException;
import com.welrador.dejapay.exception.DejavooRequestCancelledException;
import com.welrador.dejapay.exception.DejavooRequestFailedException;
import com.welrador.dejapay.exception.DejavooRequestTimeoutExpiredException;
import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.exception.DejavooTransportNotConnectedException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public class WifiDejavooTransport extends BaseApiTransport implements IDejavooTransport
{

	private WebRequest<String> pendingRequest;

	public WifiDejavooTransport(final String scheme, final String address, final Integer port)
	{
		super(String.format(Locale.getDefault(), "%s://%s:%d", scheme, address, port));
	}

	@Override
	public void sendPacket(final SPinType type, final String payload, final ITransportCallback callback)
	{
		if (type == SPinType.Transaction)
		{
			// Newlines are removed before the payload goes into the URL query string.
			pendingRequest = api.sendTransaction(payload.replace("\n", ""));
		}
		else
		{
			pendingRequest = api.printout(payload.replace("\n", ""));
		}
		pendingRequest.enqueue(new IWebCallback<WebResponse<String>>()
		{
			@Override
			public void success(final WebResponse<String> result)
			{
				// Cleared on every outcome so cancel and stop do nothing once a result has
				// arrived.
				pendingRequest = null;
				// A 200 with a non-empty body is delivered as the response, and a 200 with an
				// empty or null body is invalid. Any other status is a failed request.
				if (result.getStatus() == 200)
				{
					if (result.getData() != null && !result.getData().isEmpty())
					{
						callback.onResponse(result.getData());
					}
					else
					{
						callback.onError(new DejavooInvalidResponseException());
					}
				}
				else
				{
					callback.onError(new DejavooRequestFailedException());
				}
			}

			@Override
			public void failure(final Throwable error)
			{
				pendingRequest = null;
				// SocketTimeoutException is reported as a timeout, UnknownHostException and
				// ConnectException as not connected, CancellationException as cancelled; the rest
				// are wrapped.
				if (error instanceof SocketTimeoutException)
				{
					callback.onError(new DejavooRequestTimeoutExpiredException());
				}
				else if (error instanceof UnknownHostException || error instanceof ConnectException)
				{
					callback.onError(new DejavooTransportNotConnectedException());
				}
				else if (error instanceof CancellationException)
				{
					callback.onError(new DejavooRequestCancelledException());
				}
				else
				{
					callback.onError(new DejavooThrowable(error));
				}
			}
		});
	}

	@Override
	public void cancel()
	{
		if (pendingRequest != null)
		{
			pendingRequest.cancel();
		}
	}

	@Override
	public void stop()
	{
		if (pendingRequest != null)
		{
			pendingRequest.cancel();
		}
	}

	@Override
	public void getState(final String registrationId, final ICallback<State> callback)
	{
		// registrationId is not used. Any 200 from the index page means Connected, while another
		// status or a failure, including a 4-second timeout, means Disconnected, so this method
		// never reports None or Connecting.
		apiCheckState.getIndex().enqueue(new IWebCallback<WebResponse<String>>()
		{
			@Override
			public void success(final WebResponse<String> result)
			{
				if (result.getStatus() == 200)
				{
					callback.call(State.Connected);
				}
				else
				{
					callback.call(State.Disconnected);
				}
			}

			@Override
			public void failure(final Throwable error)
			{
				callback.call(State.Disconnected);
			}
		});
	}

	@Override
	public boolean connect()
	{
		// Nothing is opened ahead of time; each request makes its own connection.
		return true;
	}

	@Override
	public void setLogger(final IDejaPayLogger logger)
	{
		// do nothing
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
}
