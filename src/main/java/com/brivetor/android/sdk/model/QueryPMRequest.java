/*
 * Request that asks the pm/query endpoint for payment methods by country and payment-method type.
 * prepareParams adds the base fields, then the API key, country and type, and a signature:
 * StringUtils.hash over the API key, country, type and secret key joined with "|" in that order.
 * The secret key itself is never sent. validate rejects the request when StringUtils.isAnyEmpty
 * reports one of those four values.
 */
package com.brivetor.android.sdk.model;

import android.content.Context;
import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;
import com.brivetor.android.sdk.util.StringUtils;

/**
 * 
 * 查询支付方式类
 */
public class QueryPMRequest extends BrivetorRequest {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Payment-method type values that can be passed to setPMType.
	 */
	public  static final String PMTYPE_PREPAID		= "prepaid";
	public  static final String PMTYPE_EWALLET		= "e-wallet";
	public  static final String PMTYPE_ONLINEBANKING= "onlinebanking";
	public  static final String PMTYPE_CASH			= "cash";
	public  static final String PMTYPE_BANKTRANSFER	= "banktransfer";
	public  static final String PMTYPE_MOBILESMS	= "mobilesms";
	public  static final String PMTYPE_MOBILECALL	= "mobilecall";
	public  static final String PMTYPE_DEBITCARD	= "debitcard";
	public  static final String PMTYPE_CREDITCARD	= "creditcard";
	
	public QueryPMRequest() {
		super();
		// Setting the path here makes getUrl end in pm/query for every instance.
		setMethod("pm/query");
	}
	
	private String mCountry;
	private String mPMType;

	public QueryPMRequest setCountry(String country) {
		mCountry = country;
		return this;
	}

	public QueryPMRequest setPMType(String pmType) {
		mPMType = pmType;
		return this;
	}
	
	@Override
	protected void prepareParams(RequestParams params) {
		Log.e("keyvalue", "QueryPMRequest");
		super.prepareParams( params );
		
		params.put("api_key", mAPIKey);
        params.put("country", mCountry);
        params.put("pm_type", mPMType);
        // With key k, country BR, type cash and secret s, the hash input is those four joined by
        // "|". Changing the order or separator changes the signature.
        String []buf = new String[]{mAPIKey, mCountry, mPMType, mSecretKey};
		params.put("api_sig", StringUtils.hash(StringUtils.join( "|", buf)));
	}
	
	@Override
	public boolean validate( Context context, String errStr ) 
	{
		// Checks the same four values that feed the signature, so a request that passes has every
		// part of it set.
		String buf[] = new String[]{mAPIKey, mCountry, mPMType, mSecretKey};
		if(StringUtils.isAnyEmpty(buf))
		{
				return false;
		}
		
		return true;
	}
}
