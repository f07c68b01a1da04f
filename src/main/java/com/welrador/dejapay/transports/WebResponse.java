package com.welrador.dejapay.transports;

/**
 * Received response from the API client.
 *
 * @param <T> response data type
 */
public class WebResponse<T>
{
	/**
	 * status is the HTTP code. WebPaymentApiClient builds this only when a body was read, and data
	 * may still be null.
	 */
	private final int status;
	private final T data;

	/**
	 * Creates Server Response Wrapper with result data object.
	 */
	public WebResponse(final int status, final T data)
	{
		this.status = status;
		this.data = data;
	}

	/**
	 * Gets response HTTP status code.
	 *
	 * @return status code
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Gets response data.
	 *
	 * @return response data object, or null
	 */
	public T getData()
	{
		return data;
	}
}
