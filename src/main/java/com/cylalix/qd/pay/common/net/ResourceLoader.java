/*
 * Runs each HTTP request on a worker thread from a shared cached pool and posts the outcome to the
 * listener through a main-looper Handler. The worker opens the connection, sets timeouts, method
 * and headers, and writes the body if there is one. On a 200 response it reads the whole body into
 * memory and posts listener.data. Any other status, or any exception, posts listener.error. The
 * first startLoadingResource overload passes a timeout of 0.
 */
package com.cylalix.qd.pay.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cylalix.qd.pay.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests off the main thread and calls the listener back on the main thread.
 */
public class ResourceLoader {
	private static final String TAG = "ResourceLoader";
	private static final int DEFAULT_TIMEOUT = 30000;

	private static ResourceLoader loader;

	/**
	 * A cached pool starts a thread per concurrent request and reuses idle ones, so requests do
	 * not wait behind one another.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so both callbacks run on the UI thread whichever thread started
	 * the request.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ResourceLoader() {
	}

	/**
	 * Lazily creates the single loader. Being synchronized keeps two threads from creating two
	 * loaders, each with its own thread pool. The context argument is not used.
	 */
	public static synchronized ResourceLoader getInstance(Context context) {
		if (loader == null) {
			loader = new ResourceLoader();
		}
		return loader;
	}

	public LoadControler startLoadingResource(String url, String method, Map<String, String> headers,
			String contentType, byte[] body, long ifModifiedSince, int requestId, boolean useCache,
			boolean saveCache, OnLoadListener listener, int actionId) {
		// Timeout 0 makes the other overload use DEFAULT_TIMEOUT, which is 30000 ms.
		return startLoadingResource(url, method, headers, contentType, body, ifModifiedSince, requestId,
				useCache, saveCache, listener, actionId, 0);
	}

	/**
	 * @param timeoutMs connect and read timeout; 0 gives the default
	 */
	public LoadControler startLoadingResource(final String url, final String method,
			final Map<String, String> headers, final String contentType, final byte[] body,
			long ifModifiedSince, final int requestId, boolean useCache, boolean saveCache,
			final OnLoadListener listener, final int actionId, int timeoutMs) {
		// Any value of 0 or less gives 30000 ms, and the same value is used for both the connect
		// and the read timeout.
		final int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT;
		executor.execute(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setRequestMethod(method);
					if (headers != null) {
						for (Map.Entry<String, String> h : headers.entrySet()) {
							conn.setRequestProperty(h.getKey(), h.getValue());
						}
					}
					if (contentType != null) {
						conn.setRequestProperty("Content-Type", contentType);
					}
					// setDoOutput must come before getOutputStream. The method and headers are set
					// above because they cannot change once output has started.
					if (body != null) {
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					final int code = conn.getResponseCode();
					// Only 200 counts as success. Any other code, including other 2xx codes and
					// 304, goes to listener.error with the HTTP code and message.
					if (code != HttpURLConnection.HTTP_OK) {
						postError(code, conn.getResponseMessage());
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						data.write(buf, 0, n);
					}
					in.close();
					final byte[] result = data.toByteArray();
					mainHandler.post(new Runnable() {
						public void run() {
							listener.data(result, result.length, url, requestId, actionId);
						}
					});
				} catch (Exception e) {
					// Bad URLs, timeouts and I/O errors end here and are reported with code -1 and
					// the exception message, or the text "null" when it has none.
					Log.e(TAG, url + " failed", e);
					postError(-1, String.valueOf(e.getMessage()));
				} finally {
					// Runs on every path, so the connection is released after success, an HTTP
					// error or an exception.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			// Shared by the status and exception paths. Each path posts one callback, either data
			// or error.
			private void postError(final int code, final String description) {
				mainHandler.post(new Runnable() {
					public void run() {
						listener.error(code, description, url, requestId, actionId);
					}
				});
			}
		});
		return new LoadControler();
	}
}
