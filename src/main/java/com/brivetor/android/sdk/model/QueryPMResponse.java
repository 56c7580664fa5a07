package com.brivetor.android.sdk.model;

import org.json.JSONObject;

/**
 * The methods of a country and type; getObject gives the whole reply with its "pm_list".
 */
public class QueryPMResponse extends GetPmListResponse {
	private static final long serialVersionUID = 1L;

	public QueryPMResponse(JSONObject json) {
		super(json);
	}
}
