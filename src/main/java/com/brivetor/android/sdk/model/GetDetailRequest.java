/*
 * Builds the signed query for one payment's details, looked up by transaction id or order id.
 * Setters return this class so calls can be chained, and prepareParams turns the fields into
 * request parameters.
 */
package com.brivetor.android.sdk.model;

import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.StringUtils;

public class GetDetailRequest extends BrivetorRequest {
	private static final long	serialVersionUID	= 3509803164306370338L;

	/**
	 * Both ids start as empty strings, so the parameters and the signature input are never built
	 * from null ids.
	 */
	private String				mTransactionId		= "";
	private String				mOrderId			= "";

	public GetDetailRequest() {
		setMethod("payment/getDetail");
	}

	@Override
	public GetDetailRequest setAPIKey(String apikey) {
		mAPIKey = apikey;
		return this;
	}

	@Override
	public GetDetailRequest setSecretKey(String secretKey) {
		mSecretKey = secretKey;
		return this;
	}

	@Override
	public GetDetailRequest setLiveMode(boolean livemode) {
		mLiveMode = livemode;
		return this;
	}

	public GetDetailRequest setTransactionId(String transactionId) {
		mTransactionId = transactionId;
		return this;
	}

	public GetDetailRequest setOrderId(String orderId) {
		mOrderId = orderId;
		return this;
	}

	@Override
	public void prepareParams(RequestParams params) {
		Log.e("keyvalue", "GetDetailRequest");
		super.prepareParams(params);
		params.add("api_key", mAPIKey);
		params.add("transaction_id", mTransactionId);
		params.add("order_id", mOrderId);
			
		// The signature covers the key, the transaction id, the order id and the secret, joined
		// with | in that order. The server side must use the same order.
		String str = StringUtils.join("|", new String[] { mAPIKey, mTransactionId, mOrderId, mSecretKey });
		String apiSig = StringUtils.hash(str);
		params.add("api_sig", apiSig);
		Log.v("GetDetail", "api_sig=" + apiSig);
	}

}
