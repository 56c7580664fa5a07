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
		JSONObject json2 = json.optJSONObject("transaction");
		if (null != json2) {
			mTransactionId = json2.optString("transaction_id");
			mPMId = json2.optString("pm_id");
			mAmount = json2.optString("amount");
			mCurrency = json2.optString("currency");
			mOrderId = json2.optString("order_id");
			mPaid = json2.optString("paid");
			mNet = json2.optString("net");
			mState = json2.optString("state");
			mSubTrackId = json2.optString("sub_track_id");
			mDescription = json2.optString("description");
			mCreated = json2.optInt("created");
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
