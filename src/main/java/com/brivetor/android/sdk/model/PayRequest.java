/*
 * Holds a new payment's data and turns it into signed request parameters. Payer fields can be set
 * directly or through the generic set, and any other key goes into mExtraItems, which
 * prepareParams sends unchanged. validate fills a missing payer email, and for pm ids ending in
 * _br a missing payer ref, from PreferenceStore. It then checks the required fields. Because
 * prepareParams sends whatever the fields hold, values filled in by validate only go out if
 * validate runs first. moreInfoNeeded copies the catalog form for the pm id and decides whether
 * the user must fill it in.
 */
package com.brivetor.android.sdk.model;

import android.content.Context;
import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.PaymentCatalog;
import com.brivetor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayRequest extends BrivetorRequest {
	private static final long		serialVersionUID	= -4555425813633860933L;

	protected String				mPMId;
	protected String				mPMName;
	protected double				mAmount;
	protected String				mCurrency;
	protected String				mLanguage;
	protected String				mOrderId;
	protected String				mOrderExtra;
	protected String				mPayerName;
	protected String				mPayerEmail;
	protected String				mPayerRef;
	protected String				mDescription;
	private ArrayList<FormField>	mForm;

	/**
	 * Public and mutable. The copy constructor gives the copy its own HashMap, so set calls on the
	 * copy never change the source's map.
	 */
	public Map<String, String>		mExtraItems			= new HashMap<String, String>();

	public PayRequest() {
		setMethod("payment/create");
	}

	/**
	 * Copies every field declared here except mForm. Subclasses that call this must set their own
	 * method afterwards, because it resets the method to payment/create.
	 */
	public PayRequest(PayRequest payRequest) {
		super(payRequest);
		setMethod("payment/create");
		mPMId = payRequest.getPMId();
		mPMName = payRequest.getPMName();
		mAmount = payRequest.getAmount();
		mCurrency = payRequest.getCurrency();
		mLanguage = payRequest.getLanguage();
		mOrderId = payRequest.getOrderId();
		mOrderExtra = payRequest.getOrderExtra();
		
		mPayerName = payRequest.getPayerName();
		mPayerEmail = payRequest.getPayerEmail();
		mPayerRef = payRequest.getPayerRef();
		mDescription = payRequest.getDescription();
		mLiveMode = payRequest.isLiveMode();
		mExtraItems = new HashMap<String, String>(payRequest.mExtraItems);
	}

	@Override
	public PayRequest setAPIKey(String apikey) {
		mAPIKey = apikey;
		return this;
	}

	public PayRequest setPMId(String pmId) {
		mPMId = pmId;
		return this;
	}

	public String getPMId() {
		return mPMId;
	}

	public PayRequest setPMName(String pmName) {
		mPMName = pmName;
		return this;
	}

	public String getPMName() {
		return mPMName;
	}

	public PayRequest setAmount(double amount) {
		mAmount = amount;
		return this;
	}

	public double getAmount() {
		return mAmount;
	}

	public PayRequest setCurrency(String currency) {
		mCurrency = currency;
		return this;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public PayRequest setLanguage(String language) {
		mLanguage = language;
		return this;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public PayRequest setOrderId(String orderId) {
		mOrderId = orderId;
		return this;
	}

	public String getOrderExtra() {
		return mOrderExtra;
	}

	public PayRequest setOrderExtra(String orderExtra) {
		mOrderExtra = orderExtra;
		return this;
	}

	public PayRequest setPayerName(String payerName) {
		mPayerName = payerName;
		return this;
	}

	public PayRequest setPayerEmail(String payerEmail) {
		this.mPayerEmail = payerEmail;
		return this;
	}

	public String getPayerEmail() {
		return mPayerEmail;
	}

	public String getPayerName() {
		return mPayerName;
	}

	public PayRequest setPayerRef(String payerRef) {
		mPayerRef = payerRef;
		return this;
	}

	public String getPayerRef() {
		return mPayerRef;
	}

	public PayRequest setDescription(String description) {
		mDescription = description;
		return this;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public PayRequest setLiveMode(boolean live) {
		mLiveMode = live;
		return this;
	}

	@Override
	public boolean isLiveMode() {
		return mLiveMode;
	}

	public ArrayList<FormField> getForm() {
		return mForm;
	}

	@Override
	public BrivetorRequest set(String key, String value) {
		super.set(key, value);
		if (0 == "payer_ref".compareToIgnoreCase(key)) {
			setPayerRef(value);
		} else if (0 == "payer_name".compareToIgnoreCase(key)) {
			setPayerName(value);
		} else if (0 == "payer_email".compareToIgnoreCase(key)) {
			setPayerEmail(value);
		} else {
			mExtraItems.put(key, value);
		}

		return this;
	}

	@Override
	public void prepareParams(RequestParams params) {
		super.prepareParams(params);
		params.add("api_key", mAPIKey);
		params.add("pm_id", mPMId);
		// String concatenation of a double gives text such as 10.0 for 10. The signature below
		// uses the same text, so the two must stay in step.
		params.add("amount", "" + mAmount);
		params.add("currency", mCurrency);
		params.add("language", mLanguage);
		params.add("order_id", mOrderId);
		params.add("order_extra", mOrderExtra);
		params.add("payer_ref", mPayerRef);
		params.add("payer_name", mPayerName);
		params.add("payer_email", getPayerEmail());
		params.add("description", mDescription);

		Set<String> keys = mExtraItems.keySet();
		for (String key : keys) {
			params.add(key, mExtraItems.get(key));
		}

		// Signed fields are the API key, pm id, amount text, currency, order id and secret, in
		// that order. Payer, description and extra items are not covered.
		String str = StringUtils.join("|", new String[] { mAPIKey, mPMId, "" + mAmount, mCurrency, mOrderId, mSecretKey });
		String apiSig = StringUtils.hash(str);
		params.add("api_sig", apiSig);
		Log.v("Pay", "api_sig=" + apiSig);
	}

	@Override
	public boolean validate(Context context, String errStr) {
		String[] sparams = new String[] { mPayerEmail };
		if (StringUtils.isAnyEmpty(sparams)) {
			// This overwrites the field itself, so the stored email then stays on the request and
			// is sent by prepareParams.
			mPayerEmail = PreferenceStore.getInstance(context).getString("BRIVETOR_" + FormField.TYPE_KEY_MAIL);
		}
		sparams = new String[] { mPayerRef };
		if (StringUtils.isAnyEmpty(sparams)) {

			// The stored value under the CPF key is used only for pm ids ending in _br, such as a
			// hypothetical boleto_br.
			if (null != mPMId && mPMId.endsWith("_br")) {
				mPayerRef = PreferenceStore.getInstance(context).getString("BRIVETOR_" + FormField.TYPE_KEY_CPF);
			}
		}
		// A zero amount becomes an empty string here, so it is checked like a missing value. The
		// request is rejected when StringUtils.isAnyEmpty reports any of these four.
		sparams = new String[] { mAPIKey, mPMId, 0 == mAmount ? "" : mAmount + "", mCurrency };
		if (StringUtils.isAnyEmpty(sparams)) {
			return false;
		}

		return true;

	}

	/**
	 * Also sets mForm, which getForm returns afterwards, so call this before reading the form.
	 * cpfRequired alone is enough to return true.
	 */
	public boolean moreInfoNeeded(Context context, boolean emailRequired, boolean cpfRequired) {
		// The cloned list is changed by removeItem below, and cloning leaves the list from
		// PaymentCatalog itself untouched.
		mForm = (ArrayList<FormField>) PaymentCatalog.getPaymentForm(context, mPMId).clone();
		if (emailRequired && cpfRequired) {
			return true;
		}

		if (cpfRequired) {
			return true;
		}

		String[] sparams = new String[] { mPayerRef };
		if (StringUtils.isAnyEmpty(sparams)) {
			if (null != mPMId && mPMId.endsWith("_br")) {
				return true;
			}
		}

		// With emailRequired false, a form of only payer_email leaves 0 and gives false, while
		// payer_email plus one more field leaves 1 and gives true. An empty form gives -1 and
		// false.
		int ret = emailRequired ? mForm.size() : removeItem(mForm, "payer_email");
		if (ret > 0) {
			return true;
		}
		return false;

	}

	// Returns the remaining size, or -1 if the list is null or empty
	protected int removeItem(List<FormField> list, String key) {
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				FormField field = list.get(i);
				// Keys are matched exactly and case-sensitively, and each field must have a
				// non-null key.
				if (field.key.equals(key)) {
					list.remove(i);
				}
			}
			return list.size();
		}
		return -1;
	}

}
