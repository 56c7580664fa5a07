/*
 * Keeps the whole JSON reply as text. getObject returns it, or an empty string when nothing is
 * stored.
 */
package com.brivetor.android.sdk.model;

import com.brivetor.android.sdk.util.StringUtils;

import org.json.JSONObject;

public class GetPmListResponse extends BrivetorResponse {
	private static final long	serialVersionUID	= -346776108976853023L;

	private String				mPmData;

	public String getObject() {
		if (StringUtils.isEmpty(mPmData)) {
			return "";
		}
		return mPmData;
	}

	public GetPmListResponse(JSONObject json) {
		super(json);
		mPmData = json.toString();
	}
}
