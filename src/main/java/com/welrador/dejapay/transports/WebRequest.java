package com.welrador.dejapay.transports;

/**
 * Async request to the API client.
 *
 * @param <T> response data type
 */
public class WebRequest<T> implements ICancelable
{
	/**
	 * Wraps one client task, so the request can be enqueued only once.
	 */
	private final IWebClientRequest<T> client;

	/**
	 * Creates web request holder
	 *
	 * @param client async web request client
	 */
	public WebRequest(final IWebClientRequest<T> client)
	{
		this.client = client;
	}

	/**
	 * Executes async web request
	 *
	 * @param callback invoked when web response is ready
	 * @return cancellable request handle
	 */
	public ICancelable enqueue(final IWebCallback<WebResponse<T>> callback)
	{
		// The client itself is returned as the cancel handle, the same one cancel() uses.
		this.client.execute(callback);
		return this.client;
	}

	@Override
	public void cancel()
	{
		this.client.cancel();
	}
}
