/*
 * Sends one log entry per upload call over its own connection and reports a failed delivery by
 * throwing, so the caller decides whether to retry.
 */
package com.brivetor.android.sdk.net;

import com.brivetor.android.sdk.util.LogPayload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a log entry as JSON to the SDK's log endpoint. Blocks: call it off the main thread.
 */
public class LogUploader {
	public static final String LOG_URL = "https://www.brivetor.com/api/v1/log";

	public void upload(LogPayload payload) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(LOG_URL).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			// The body is the payload content's toString, sent as UTF-8 bytes.
			out.write(payload.getContent().toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Only 2xx counts as delivered; finally still disconnects when this throws.
			if (status < 200 || status >= 300) {
				throw new IOException("log upload failed: HTTP " + status);
			}
		} finally {
			connection.disconnect();
		}
	}
}
