/*
 * Builds GET requests against a base URL and runs each one on the shared AsyncTask thread pool,
 * delivering the outcome to an IWebCallback on the main thread. Each API method wraps a new
 * WebRequestTask in a WebRequest. enqueue calls execute, which stores the callback and starts the
 * task. The background step reads the whole body as UTF-8 and packs either the status and body or
 * the thrown exception into a WebResult, which onPostExecute turns into success or failure. A
 * cancelled task reports a CancellationException instead.
 */
package com.welrador.dejapay.transports;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

public class WebPaymentApiClient implements PaymentApi
{
	private final String baseUrl;
	/**
	 * Timeouts are held in seconds and multiplied by 1000 when applied, so the 800 used for sends
	 * becomes 800000 ms.
	 */
	private final int connectTimeout;
	private final int readTimeout;

	/**
	 * Creates API client with baseUrl and request timeouts.
	 *
	 * @param baseUrl        base URL
	 * @param connectTimeout connection timeout in seconds
	 * @param readTimeout    reading data timeout in seconds
	 */
	public WebPaymentApiClient(final String baseUrl, final int connectTimeout, final int readTimeout)
	{
		this.baseUrl = baseUrl;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public WebRequest<String> getIndex()
	{
		return new WebRequest<>(new WebRequestTask(baseUrl + "/index.html", connectTimeout, readTimeout));
	}

	@Override
	public WebRequest<String> sendTransaction(final String payload)
	{
		// The payload is appended to the query string as given, without URL encoding.
		return new WebRequest<>(new WebRequestTask(baseUrl + "/cgi.html?TerminalTransaction=" + payload, connectTimeout, readTimeout));
	}

	@Override
	public WebRequest<String> printout(final String payload)
	{
		return new WebRequest<>(new WebRequestTask(baseUrl + "/cgi.html?Printer=" + payload, connectTimeout, readTimeout));
	}

	@Override
	public WebRequest<String> status(final String registrationId)
	{
		// Here the registration id goes through Uri.Builder, which encodes it as the tpn query
		// parameter.
		final Uri uri = Uri.parse(baseUrl + "api/cgi/Status").buildUpon().appendQueryParameter("tpn", registrationId).build();
		return new WebRequest<>(new WebRequestTask(uri.toString(), connectTimeout, readTimeout));
	}

	@SuppressWarnings("UnusedReturnValue")
	final class WebRequestTask extends AsyncTask<Void, Void, WebResult> implements IWebClientRequest
	{
		private final String url;
		private IWebCallback<WebResponse<String>> callback;
		private final int connectTimeout;
		private final int readTimeout;

		public WebRequestTask(final String url, int connectTimeout, int readTimeout)
		{
			this.url = url;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
		}

		private WebResult performRequest()
		{
			HttpURLConnection urlConnection = null;
			try
			{
				final URL urlText = new URL(url);
				urlConnection = (HttpURLConnection) urlText.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(connectTimeout * 1000);
				urlConnection.setReadTimeout(readTimeout * 1000);
				try
				{
					urlConnection.connect();

					// The body is read before the status code. HttpURLConnection throws from
					// getInputStream for error statuses such as 404, so those reach the catch and
					// become failures rather than a WebResult carrying that code.
					final String response = readFullyAsString(urlConnection.getInputStream(), "UTF-8");
					final int statusCode = urlConnection.getResponseCode();
					return new WebResult(statusCode, response);
				}
				catch (Exception ex)
				{
					// Exceptions from connecting or reading are returned, not thrown, so
					// doInBackground yields a WebResult for any Exception.
					return new WebResult(ex);
				}
				finally
				{
					// Runs on both the success path and the exception path.
					urlConnection.disconnect();
				}

			}
			catch (Exception ex)
			{
				return new WebResult(ex);
			}
		}

		@Override
		public void execute(final IWebCallback callback)
		{
			this.callback = callback;
			// THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing on
			// AsyncTask's serial default executor.
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void cancel()
		{
			// cancel(true) interrupts the worker thread. A cancelled AsyncTask skips
			// onPostExecute, so onCancelled reports the cancel to the callback instead.
			super.cancel(true);
		}

		@Override
		protected void onCancelled()
		{
			// Runs on the main thread in place of onPostExecute once the task is cancelled.
			if (callback != null)
			{
				callback.failure(new CancellationException());
			}
		}

		@Override
		protected WebResult doInBackground(final Void[] params)
		{
			return performRequest();
		}

		@Override
		protected void onPostExecute(final WebResult result)
		{
			// Results are dropped if execute was given a null callback.
			if (callback != null)
			{
				if (result.isFailed())
				{
					callback.failure(result.exception);
				}
				else
				{
					callback.success(new WebResponse<>(result.statusCode, result.body));
				}
			}
		}
	}

	static final class WebResult
	{
		private final int statusCode;
		private final String body;
		private final Exception exception;

		public WebResult(final Exception exception)
		{
			// Failed results carry status 0 and an empty body. isFailed checks only the exception.
			this(0, "", exception);
		}

		private WebResult(final int statusCode, final String body, final Exception exception)
		{
			this.statusCode = statusCode;
			this.body = body;
			this.exception = exception;
		}

		public WebResult(final int statusCode, final String body)
		{
			this(statusCode, body, null);
		}

		public boolean isFailed()
		{
			return exception != null;
		}
	}

	public static String readFullyAsString(InputStream inputStream, String encoding)
			throws IOException
	{
		return readFully(inputStream).toString(encoding);
	}

	public static byte[] readFullyAsBytes(InputStream inputStream)
			throws IOException
	{
		return readFully(inputStream).toByteArray();
	}

	private static ByteArrayOutputStream readFully(InputStream inputStream)
			throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream, so
		// the whole body is held in memory.
		final byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = inputStream.read(buffer)) != -1)
		{
			baos.write(buffer, 0, length);
		}
		return baos;
	}
}
