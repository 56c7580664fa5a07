/*
 * Runs form-encoded HTTP requests without blocking the main thread: execute or post wraps the
 * params in a Task, start records it and runs it on AsyncTask's thread pool, doInBackground stores
 * status, headers, body and error in the task's own fields, and onPostExecute hands them to the
 * callback on the main thread. Cancel stops every recorded task, so its callback is not reached.
 */
package com.brivetor.android.sdk.http;

import android.os.AsyncTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends requests with HttpURLConnection off the main thread and calls back on the main thread.
 */
public class FragmentCallback {
	private final List<Task> tasks = new ArrayList<Task>();

	/**
	 * Posts the params form-encoded to the url.
	 */
	public void execute(String url, RequestParams params, AsyncCallback callback) {
		start(new Task("POST", url, params, callback));
	}

	/**
	 * A GET of the url with the params as query string; the reply is not handed on.
	 */
	public void execute(String url, RequestParams params) {
		start(new Task("GET", url, params, null));
	}

	public void post(String url, RequestParams params, AsyncCallback callback) {
		execute(url, params, callback);
	}

	/**
	 * Cancels every request this object started that has not yet called back.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		for (Task task : tasks) {
			task.cancel(mayInterruptIfRunning);
		}
		tasks.clear();
	}

	private void start(Task task) {
		tasks.add(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class Task extends AsyncTask<Void, Void, Void> {
		private final String method;
		private final String url;
		private final String params;
		private final AsyncCallback callback;
		private int statusCode;
		private Header[] headers = new Header[0];
		private byte[] body;
		private Throwable error;

		Task(String method, String url, RequestParams params, AsyncCallback callback) {
			this.method = method;
			this.url = url;
			// Params are encoded on the caller's thread; null params give "", so a GET gets no
			// query string and a POST an empty body.
			this.params = params == null ? "" : params.toString();
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				callback.onStart();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			HttpURLConnection connection = null;
			try {
				boolean get = "GET".equals(method);
				// A url that already holds '?' is extended with '&': "/list?a=1" with params "b=2"
				// gives "/list?a=1&b=2".
				String target = get && params.length() > 0 ? url + (url.contains("?") ? "&" : "?") + params : url;
				connection = (HttpURLConnection) new URL(target).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				connection.setRequestMethod(method);
				if (!get) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes("UTF-8"));
					out.close();
				}
				statusCode = connection.getResponseCode();
				List<Header> list = new ArrayList<Header>();
				for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
					// HttpURLConnection lists the status line under a null key, so skipping it
					// keeps only real header fields.
					if (field.getKey() != null) {
						for (String value : field.getValue()) {
							list.add(new BasicHeader(field.getKey(), value));
						}
					}
				}
				headers = list.toArray(new Header[0]);
				if (callback != null) {
					// The charset is set before onPostExecute runs, so getCharset is correct when
					// onSuccess decodes the body.
					callback.setContentType(connection.getContentType());
				}
				// From 400 up getInputStream throws, so the error stream is read instead; it may
				// be null, leaving body null.
				InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
				body = in == null ? null : readAll(in);
				// Any status outside 2xx, such as a 3xx that was not followed, is turned into an
				// error so onFailure receives the status and body.
				if (statusCode < 200 || statusCode >= 300) {
					error = new IOException("HTTP " + statusCode);
				}
			} catch (IOException e) {
				// When no reply arrived, statusCode stays 0 and headers stay the empty array set
				// at construction.
				error = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The GET form of execute passes no callback, so its reply ends here.
			if (callback == null) {
				return;
			}
			callback.onHeaders(headers);
			if (error == null) {
				callback.onSuccess(statusCode, headers, body);
			} else {
				callback.onFailure(statusCode, headers, body, error);
			}
			callback.onFinish();
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		}
	}
}
