/*
 * Sends SPIn payloads over HTTP through a proxy endpoint and turns the asynchronous web results
 * into transport callbacks. sendPacket picks the transaction or printout call on the inherited
 * 800-second client and keeps the request in pendingRequest so cancel and stop can abort it; it
 * clears the request when any result arrives. getState asks the backend's status call for the
 * given registration id and reads a JSON connected flag. The auth key and register id are fixed at
 * construction, with fallbacks when they are null.
 */
package com.welrador.dejapay.transports;

import com.welrador.dejapay.FakeLogger;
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
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class ProxyDejavooTransport extends BaseApiTransport implements IDejavooTransport
{
	private final String authKey;
	private final String registerId;
	/**
	 * The request in flight, or null once its callback has run. Only one is tracked, so a second
	 * sendPacket overwrites the first.
	 */
	private WebRequest<String> pendingRequest;
	private IDejaPayLogger logger = new FakeLogger();

	public ProxyDejavooTransport(final String endpoint, final String authKey, final String registerId)
	{
		super(endpoint);
		this.authKey = authKey;
		this.registerId = registerId;
	}

	@Override
	public void sendPacket(final SPinType type, final String payload, final ITransportCallback callback)
	{
		logger.v("[PROXY] Sending packet");
		if (type == SPinType.Transaction)
		{
			// Newlines are stripped because the payload ends up in a URL query string.
			pendingRequest = this.api.sendTransaction(payload.replace("\n", ""));
		}
		else
		{
			pendingRequest = this.api.printout(payload.replace("\n", ""));
		}
		pendingRequest.enqueue(new IWebCallback<WebResponse<String>>()
		{
			@Override
			public void success(final WebResponse<String> result)
			{
				// Cleared first so a later cancel or stop does not act on a finished request.
				pendingRequest = null;
				// Only status 200 with a non-empty body counts as a response. A 200 with a null or
				// empty body is invalid, and any other status is a failed request.
				if (result.getStatus() == 200)
				{
					if (result.getData() != null && !result.getData().isEmpty())
					{
						logger.d("[PROXY] 200 OK status code received, the response is valid");
						callback.onResponse(result.getData());
					}
					else
					{
						logger.e(new DejavooInvalidResponseException(), "[PROXY] 200 OK status code received, the response is not valid");
						callback.onError(new DejavooInvalidResponseException());
					}
				}
				else
				{
					logger.e(new DejavooRequestFailedException(), "[PROXY] Failed status code %d received", result.getStatus());
					callback.onError(new DejavooRequestFailedException());
				}
			}

			@Override
			public void failure(final Throwable error)
			{
				pendingRequest = null;
				logger.e(error, "[PROXY] SPIN request failed");
				// SocketTimeoutException is reported as a timeout, UnknownHostException and
				// ConnectException as not connected, and CancellationException as cancelled.
				// Anything else is wrapped.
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
		logger.d("[PROXY] Cancel SPIN request");
		if (pendingRequest != null)
		{
			pendingRequest.cancel();
		}
	}

	@Override
	public void stop()
	{
		logger.d("[PROXY] Stop SPIN request");
		if (pendingRequest != null)
		{
			pendingRequest.cancel();
		}

	}

	@Override
	public void getState(final String registrationId, final ICallback<State> callback)
	{
		logger.v("[PROXY] Getting SPIN status from the backend");
		// Uses the 800-second api client, not apiCheckState.
		api.status(registrationId).enqueue(new IWebCallback<WebResponse<String>>()
		{
			@Override
			public void success(final WebResponse<String> result)
			{
				try
				{
					// Expects a JSON object with a boolean "connected". An unparsable body or a
					// missing key lands in the catch and reports None, the same result a transport
					// failure gives.
					final JSONObject args = new JSONObject(result.getData());
					final boolean isConnected = args.getBoolean("connected");
					callback.call(isConnected ? State.Connected : State.Disconnected);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					callback.call(State.None);
				}
			}

			@Override
			public void failure(final Throwable error)
			{
				callback.call(State.None);
			}
		});
	}

	@Override
	public boolean connect()
	{
		// There is no connection step, so this always reports success.
		return true;
	}

	@Override
	public void setLogger(final IDejaPayLogger logger)
	{
		// A null logger is replaced with FakeLogger so the logging calls above never see null.
		if (logger != null)
		{
			this.logger = logger;
		}
		else
		{
			this.logger = new FakeLogger();
		}
	}


	@Override
	public String getAuthKey()
	{
		if (authKey != null)
		{
			return authKey;
		}
		return "";
	}

	@Override
	public String getRegisterId()
	{
		if (registerId != null)
		{
			return registerId;
		}
		return "1";
	}
}
