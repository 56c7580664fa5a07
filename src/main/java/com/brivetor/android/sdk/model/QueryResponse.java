/*
 * Passes the query's JSON reply unchanged to GetDetailResponse's constructor.
 */
package com.brivetor.android.sdk.model;

import org.json.JSONObject;

public class QueryResponse extends GetDetailResponse {
	private static final long serialVersionUID = 1L;

	public QueryResponse(JSONObject json) {
		super(json);
	}
}
