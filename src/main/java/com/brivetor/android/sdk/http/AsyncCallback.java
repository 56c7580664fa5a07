package com.brivetor.android.sdk.http;

import org.apache.http.Header;

/**
 * Callbacks of one request, called on the main thread in the order start, headers, success or
 * failure, finish.
 */
public abstract class AsyncCallback {
	private String charset = "UTF-8";

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onRetry(int retryNo) {
	}

	public void onHeaders(Header[] headers) {
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] body);

	/**
	 * statusCode is 0 when no reply arrived.
	 */
	public abstract void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error);

	/**
	 * The charset of the reply's content type, UTF-8 when it names none.
	 */
	public String getCharset() {
		return charset;
	}

	void setContentType(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					charset = part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
	}
}
