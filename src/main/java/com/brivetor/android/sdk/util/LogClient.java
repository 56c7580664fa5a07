/*
 * Wraps a type, title and content object into one JSON entry, stamped with the current time in
 * milliseconds and the key given at construction; a JSONException becomes an
 * IllegalStateException.
 */
package com.brivetor.android.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the entries of the SDK's session log under one log key.
 */
public class LogClient {
	private final String key;

	public LogClient(String key) {
		this.key = key;
	}

	public JSONObject createLogEntry(String type, String title, JSONObject content) {
		JSONObject entry = new JSONObject();
		try {
			entry.put("type", type);
			entry.put("title", title);
			entry.put("content", content);
			entry.put("time", System.currentTimeMillis());
			entry.put("key", key);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return entry;
	}
}
