/*
 * Reads one payment's details from the nested transaction object of a JSON reply into string
 * fields. The only exception is the creation time, which is read as an int. getState turns the raw
 * state text into an int through the inherited translateState, and getStateStr returns the text
 * unchanged.
 */
package com.brivetor.android.sdk.model;

import org.json.JSONObject;

public class GetDetailResponse extends BrivetorResponse {
	private static final long	serialVersionUID	= -1043565623643609921L;

	private String				mTransactionId;
	private String				mPMId;
	private String				mAmount;
	private String				mCurrency;
	private String				mOrderId;
	private String				mSubTrackId;
	private int					mCreated;
	private String				mPaid;
	private String				mNet;
	private String				mState;
	private String				mDescription;

	public GetDetailResponse(JSONObject json) {
		super(json);
		JSONObject transaction = json.optJSONObject("transaction");
		// When the reply has no transaction object, every string field stays null and mCreated
		// stays 0. Keys missing inside the object give an empty string, or 0 for created.
		if (null != transaction) {
			mTransactionId = transaction.optString("transaction_id");
			mPMId = transaction.optString("pm_id");
			mAmount = transaction.optString("amount");
			mCurrency = transaction.optString("currency");
			mOrderId = transaction.optString("order_id");
			mPaid = transaction.optString("paid");
			mNet = transaction.optString("net");
			mState = transaction.optString("state");
			mSubTrackId = transaction.optString("sub_track_id");
			mDescription = transaction.optString("description");
			mCreated = transaction.optInt("created");
		}
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public String getPMId() {
		return mPMId;
	}

	public String getAmount() {
		return mAmount;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPaid() {
		return mPaid;
	}

	public String getNet() {
		return mNet;
	}

	/**
	 * The int comes from the inherited translateState, so an empty or unknown state text gets
	 * whatever that method returns for it.
	 */
	public int getState() {
		return translateState(mState);
	}

	public String getStateStr() {
		return mState;
	}

	public String getSubTrackId() {
		return mSubTrackId;
	}

	public int getCreated() {
		return mCreated;
	}
	@Override
	public String getDescription() {
		return mDescription;
	}
}
