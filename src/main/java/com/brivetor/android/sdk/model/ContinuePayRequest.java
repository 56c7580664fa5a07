/*
 * Builds the request that continues an existing payment. The request is seeded from a PayRequest,
 * and the transaction id is appended to its method path. getUrl then joins a live or sandbox base
 * to that path. Before sending, it needs only the API key and the payer email.
 */
package com.brivetor.android.sdk.model;

import android.content.Context;
import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.StringUtils;

public class ContinuePayRequest extends PayRequest {
	private static final long	serialVersionUID	= 6521723757223996193L;

	private String				mTransactionId;

	/**
	 * The PayRequest copy constructor sets the method to payment/create, so the method has to be
	 * reset to pay/ after super.
	 */
	public ContinuePayRequest(PayRequest payRequest) {
		super(payRequest);
		setMethod("pay/");
	}

	@Override
	public void prepareParams(RequestParams params) {
		Log.e("keyvalue", "ContinuePayRequest");
		// super.prepareParams has already added the full payment parameter set and its own
		// api_sig. The lines below add the same payer keys again, plus a signature over the API
		// key, pm id and secret key only. Whether the later values replace the earlier ones
		// depends on RequestParams.add.
		super.prepareParams(params);
		params.add("api_key", mAPIKey);
		params.add("pm_id", getPMId());
		params.add("payer_ref", getPayerRef());
		params.add("payer_name", getPayerName());
		params.add("payer_email", getPayerEmail());

		String str = StringUtils.join("|", new String[] { mAPIKey, getPMId(), mSecretKey });
		String apiSig = StringUtils.hash(str);
		params.add("api_sig", apiSig);
		Log.v("Pay", "api_sig=" + apiSig);
	}

	/**
	 * Each call appends to the current method, so a first call with T1 turns pay/ into pay/T1.
	 * Call it before getUrl.
	 */
	public ContinuePayRequest setTransactionId(String transactionId) {
		mTransactionId = transactionId;
		setMethod(getMethod() + mTransactionId);
		return this;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	@Override
	public String getUrl() {
		String url = isLiveMode() ? "https://www.brivetor.com/" : "https://sandbox.brivetor.com/";
		return url + getMethod();
	}

	@Override
	public BrivetorRequest set(String key, String value) {
		super.set(key, value);
		if (0 == "payer_email".compareToIgnoreCase(key)) {
			setPayerEmail(value);
		} else if (0 == "payer_ref".compareToIgnoreCase(key)) {
			setPayerRef(value);
		} else if (0 == "payer_name".compareToIgnoreCase(key)) {
			setPayerName(value);
		}
		return this;
	}

	@Override
	public boolean validate(Context context, String errStr) {
		String[] sparams = new String[] { mAPIKey, mPayerEmail };
		if (StringUtils.isAnyEmpty(sparams)) {
			return false;
		}

		return true;
	}

	@Override
	public String getAction() {
		return "Pay";
	}

}
