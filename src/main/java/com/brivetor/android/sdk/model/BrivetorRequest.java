/*
 * Base class for payment API requests that holds the API key, secret key, live-mode flag, user
 * agent and the endpoint path a subclass sets with setMethod. getParam is final: it builds a new
 * RequestParams and passes it to the overridable prepareParams, so a subclass adds its fields by
 * overriding that hook and calling super first. getUrl joins a live or sandbox base with the
 * method path.
 */
package com.brivetor.android.sdk.model;

import android.content.Context;
import android.util.Log;

import com.brivetor.android.sdk.http.RequestParams;

import java.io.Serializable;

/**
 * 
 * 支付请求基础类
 */
public class BrivetorRequest implements Serializable {
    private static final long serialVersionUID = 1504078460601618763L;
	protected boolean mLiveMode = true; // 上线模式
	protected String mAPIKey; // APIkey
	private   String mMethod;
	private String mUserAgent;
	private String mSource;
	protected String mSecretKey;  //secretKey
	public BrivetorRequest( ){}
	
	/**
	 * Copies the keys, live-mode flag and user agent, but not the method path, so the new request
	 * has no path until setMethod is called.
	 */
	public BrivetorRequest( BrivetorRequest pr )
	{
		mAPIKey = pr.getAPIKey();
		mSecretKey = pr.getSecretKey();
		mLiveMode = pr.isLiveMode();
		mUserAgent = pr.getUserAgent();
	}
	
	public BrivetorRequest set( String key, String value )
	{
		return this;
	}
	
	/**
	 * 设置API密匙
	 * 
	 * @param apiKey API密匙
	 * @return BrivetorRequest实例
	 */
	public BrivetorRequest setAPIKey( String apiKey ){
		mAPIKey = apiKey;
		return this;
	}
	
	public String getAPIKey()
	{
		return mAPIKey;
	}
	
	/**
	 * 设置密匙
	 * 
	 * @param secretKey
	 *            密匙
	 * @return BrivetorRequest实例
	 */
	public BrivetorRequest setSecretKey( String secretKey ){
		mSecretKey = secretKey;
		return this;
	}
	
	public String getSecretKey()
	{
		return mSecretKey;
	}
	
	/**
	 * 获取操作名（类名去掉Request后缀）
	 * 
	 * @return String 操作名
	 */	
	public String getAction()
	{
		String ret = this.getClass().getSimpleName();
		// For QueryPMRequest this gives "QueryPM". A class name without "Request" makes indexOf
		// return -1, and substring then throws.
		return ret.substring(0, ret.indexOf("Request"));
	}
	
	/**
	 * 设置UA信息
	 * 
	 * @param ua 用户代理
	 */
	public void setUserAgent( String ua )
	{
		this.mUserAgent = ua;
	}
	
	String getUserAgent()
	{
		return mUserAgent;
	}
	
	/**
	 * 设置方法名
	 * 
	 * @param method
	 *            方法
	 */	
	protected void setMethod( String method )
	{
		mMethod = method;
	}
	
	public String getMethod()
	{
		return mMethod;
	}

	/**
	 * 设置是否为生产模式
	 * 
	 * @param liveMode
	 *            是否生产模式
	 * @return BrivetorRequest实例
	 */
	public BrivetorRequest setLiveMode( boolean liveMode ){
		mLiveMode = liveMode;
		return this;
	}
	
	public boolean isLiveMode(){
		return mLiveMode;
	}
	
	/**
	 * Each call builds a new parameter set, so later changes to keys or fields show up on the next
	 * call.
	 */
	public final RequestParams getParam()
	{
		RequestParams params = new RequestParams();
		
		prepareParams( params );
		return params;
	}
	
	protected void prepareParams( RequestParams params )
	{
		Log.e("keyvalue", "BrivetorRequest");
		// The user agent is null unless setUserAgent was called first.
		params.put("user_agent", getUserAgent());
		params.put("source", "BrivetorSDK");
	}
	
	/**
	 * 判断Params数据是否合法
	 * 
	 * @return 是否合法
	 */
	
	public boolean validate( Context context, String errStr )
	{
		// The base request accepts everything; subclasses override this to check their own fields.
		return true;
	}
	
	/**
	 * 获取url
	 * 
	 * @return string url
	 */
	public String getUrl()
	{
		// The live flag defaults to true. With an unset method the path becomes the text "null";
		// for QueryPMRequest it is the chosen base followed by pm/query.
		String baseUrl = isLiveMode() ? "https://www.brivetor.com/api/v1/" : "http://sandbox.brivetor.com/api/v1/";
		return baseUrl+getMethod();
	}
}
