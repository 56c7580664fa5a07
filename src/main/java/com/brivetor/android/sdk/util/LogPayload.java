package com.brivetor.android.sdk.util;

import org.json.JSONObject;

/**
 * Carries one log entry to the uploader.
 */
public class LogPayload {
	private JSONObject content;

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public JSONObject getContent() {
		return content;
	}
}
