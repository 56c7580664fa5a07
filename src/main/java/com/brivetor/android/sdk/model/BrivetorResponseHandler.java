package com.brivetor.android.sdk.model;

/**
 * 创建支付回调接口
 */
public interface BrivetorResponseHandler {
	/**
	 * 启动
	 */
	void onStart();

	/**
	 * 完成
	 */
	void onFinish();

	/**
	 * 错误返回
	 * 
	 * @param statusCode
	 *            状态码
	 * @param content
	 *            返回String内容
	 * @param error
	 *            Throwable
	 */
	void onError(int statusCode, String content, Throwable error);

	/**
	 * 成功返回
	 * 
	 * @param pResponse
	 *            BrivetorResponse
	 */
	void onSuccess(BrivetorResponse pResponse);
}
