/*
 * Builds the signed request for the payment-method list of one country. Its base fields are copied
 * from an existing PayRequest.
 */
package com.brivetor.android.sdk.model;

import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.StringUtils;

public class GetPmListRequest extends BrivetorRequest {
	private String	mCountryCode;

	public GetPmListRequest(PayRequest payRequest) {
		super(payRequest);
		setMethod("pm");
	}

	@Override
	public GetPmListRequest setAPIKey(String apikey) {
		mAPIKey = apikey;
		return this;
	}

	@Override
	public GetPmListRequest setSecretKey(String secretKey) {
		mSecretKey = secretKey;
		return this;
	}

	public GetPmListRequest setCountryCode(String countryCode) {
		mCountryCode = countryCode;
		return this;
	}

	@Override
	protected void prepareParams(RequestParams params) {
		Log.e("keyvalue", "GetPmListRequest");
		super.prepareParams(params);
		params.add("api_key", mAPIKey);
		params.add("country", mCountryCode);
		// The literal pm stands where other requests put an id, and the country is left out of the
		// signature.
		String str = StringUtils.join("|", new String[] { mAPIKey, "pm", mSecretKey });
		String apiSig = StringUtils.hash(str);
		params.add("api_sig", apiSig);
	}
}
