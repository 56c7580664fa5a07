/*
 * Base class for API responses. It reads result_code and description from a JSON object, and
 * getResponse picks the concrete subclass by name through reflection. The action "queryPM" becomes
 * QueryPMResponse in this package, built through its JSONObject constructor. Any reflection
 * failure, a non-JSONObject input or a null action yields null instead of throwing. translateState
 * maps the server's order-state text to PPaymentState codes.
 */
package com.brivetor.android.sdk.model;

import android.util.Log;

import com.brivetor.android.sdk.constant.PPaymentState;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import org.json.JSONObject;

/**
 * 
 * 支付返回信息类
 */
public class BrivetorResponse implements Serializable {
	private static final long serialVersionUID = -6707086485574644457L;

	private String mResultCode;
	private String mDescription;

	/**
	 * 获取创建支付返回值
	 * 
	 * @param action
	 *            方法名
	 * @param jsonResponse
	 *            JSON对象
	 * @return BrivetorResponse 返回
	 */
	public static BrivetorResponse getResponse(String action, Object jsonResponse) {
		BrivetorResponse response = null;
		if (jsonResponse instanceof JSONObject) {
			JSONObject pObj = (JSONObject) jsonResponse;
			if (null != action) {
				// An empty action makes substring(0, 1) throw here, outside the try block, so the
				// caller sees the exception.
				String className = BrivetorResponse.class.getPackage().getName() + "." + action.substring(0, 1).toUpperCase() + action.substring(1) + "Response";
				try {
					Class<?> clz = Class.forName(className);
					Constructor<?> constructor = clz.getConstructor(new Class[] { JSONObject.class });
					// A class that exists but is not a BrivetorResponse fails this cast; the catch
					// below turns that into a null result.
					response = (BrivetorResponse) constructor.newInstance(pObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.e("brivetor", "jsonResponse is not JSONObject");
		}
		return response;
	}

	public boolean isSuccess() {
		// True only when result_code is exactly "200"; a missing code reads as an empty string and
		// gives false.
		return 0 == "200".compareTo(mResultCode);
	}

	public String getResultCode() {
		return mResultCode;
	}

	public String getDescription() {
		return mDescription;
	}

	public BrivetorResponse(JSONObject jsonResponse) {
		// optString returns an empty string for a missing key, so both fields are never null after
		// construction.
		mResultCode = jsonResponse.optString("result_code");
		mDescription = jsonResponse.optString("description");
	}

	// 类名去掉 "Response" 后缀
	public String getAction() {
		String className = getClass().getSimpleName();
		// Same rule as on requests: a class name without "Response" makes substring throw.
		return className.substring(0, className.indexOf("Response"));
	}

	/**
	 * 订单状态
	 * 
	 * @param state
	 *            状态
	 * @return 状态码
	 */
	public static int translateState(String state) {
		if (null == state)
			return PPaymentState.PENDING;

		int ret = PPaymentState.PENDING;

		// Each check runs on its own and matching ignores case. Null, unknown states and "pending"
		// give 0.
		if (0 == "pending".compareToIgnoreCase(state))
			ret = PPaymentState.PENDING;
		if (0 == "completed".compareToIgnoreCase(state))
			ret = PPaymentState.COMPLETED;
		if (0 == "paid_partial".compareToIgnoreCase(state)) {
			ret = PPaymentState.PAID_PARTIAL;
		}
		if (0 == "failed".compareToIgnoreCase(state)) {
			ret = PPaymentState.FAILED;
		}
		// Each comparison covers the whole string, so "cancelled_by_user" never also matches
		// "cancelled", and the order of these checks does not matter.
		if (0 == "cancelled_by_user".compareToIgnoreCase(state)) {
			ret = PPaymentState.CANCELLED_BY_USER;
		}
		if (0 == "cancelled".compareToIgnoreCase(state)) {
			ret = PPaymentState.CANCELLED;
		}
		if (0 == "rejected_by_bank".compareToIgnoreCase(state)) {
			ret = PPaymentState.REJECTED_BY_BANK;
		}
		if (0 == "expired".compareToIgnoreCase(state)) {
			ret = PPaymentState.EXPIRED;
		}
		if (0 == "refund_pending".compareToIgnoreCase(state)) {
			ret = PPaymentState.REFUND_PENDING;
		}
		if (0 == "refunded".compareToIgnoreCase(state)) {
			ret = PPaymentState.REFUNDED;
		}
		if (0 == "refund_failed".compareToIgnoreCase(state)) {
			ret = PPaymentState.REFUND_FAILED;
		}
		if (0 == "chargeback".compareToIgnoreCase(state)) {
			ret = PPaymentState.CHARGEBACK;
		}
		return ret;
	}
}
