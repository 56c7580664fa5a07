package com.brivetor.android.sdk.model;

import android.util.Log;

import com.brivetor.android.sdk.util.BitUtils;
import com.brivetor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayResponse extends BrivetorResponse {
	private static final long		serialVersionUID	= 5230529738037356231L;

	private String					mTransactionId;
	/**
	 * This default survives only when the reply has no transaction object. Otherwise optString
	 * replaces it, and a missing state becomes an empty string.
	 */
	private String					mState				= "pending";
	private String					mAmount;
	private String					mOrderId;
	private String					mOrderExtra;
	private String					mPMId;
	private String					mPMName;
	private String					mAppName;
	private String					mPayerEmail;

	private String					mRedirectUrl;
	private List<KeyValueItem>		mBankAccount;
	private ArrayList<FormField>	mForm;

	// Bit flags parsed from the "todo" field
	public static final int			TODO_ERROR			= 0;
	public static final int			TODO_NONE			= 1;
	public static final int			TODO_REDIRECT		= 1 << 1;
	public static final int			TODO_FILLFORM		= 1 << 2;
	public static final int			TODO_CALLTP			= 1 << 3;
	public static final int			TODO_INSTRUCT		= 1 << 4;

	// Bit flags parsed from the "device_support" field
	public static final int			DEVICE_SUPPORTED_PC		 = 1 ;
	public static final int			DEVICE_SUPPORTED_MOBILE	 = 1<<1 ;
	public static final int			DEVICE_SUPPORTED_TABLET	 = 1<<2 ;

	/**
	 * Flags are OR-ed in as tokens are read, starting from 0.
	 */
	private int						mToDo;
	private int						mDeviceSupport;
	private String					mFirstToDoStr;

	public PayResponse(JSONObject json) {
		super(json);
		JSONObject transaction = json.optJSONObject("transaction");
		if (null != transaction) {
			mTransactionId = transaction.optString("transaction_id");
			mState = transaction.optString("state");
			mAmount = transaction.optString("amount");
			mPMId = transaction.optString("pm_id");
			mPMName = transaction.optString("pm_name");
			mOrderId = transaction.optString("order_id");
			mOrderExtra = transaction.optString("order_extra");
			mAppName = transaction.optString("app_name");
		}

		// Both parse steps must come before the branch below, because the branch reads mToDo.
		parseDeviceSupport(json.optString("device_support"));

		parseTodo(json.optString("todo"));

		// instruct is checked first. When both instruct and fillform are present, only the bank
		// account is read and mForm stays null.
		if (BitUtils.hasFlag(mToDo, TODO_INSTRUCT)) {
			JSONObject bankaccount = json.optJSONObject("bankaccount");
			if (null != bankaccount) {
				parseBankAccount(bankaccount);
			} else {
				Log.e("response", "bank account is null");
			}
		} else if (BitUtils.hasFlag(mToDo, TODO_FILLFORM)) {
			JSONObject form = json.optJSONObject("form");
			if (null != form) {
				parseForm(form);
			} else {
				Log.e("response", "form is null");
			}
		}

		mRedirectUrl = json.optString("redirect_url");
	}

	/**
	 * Does nothing until parseBankAccount has created the list, so nothing is added for replies
	 * without instruct.
	 */
	public void addBankAccountInfo(String key, String value) {
		if (null != mBankAccount) {
			KeyValueItem item = new KeyValueItem();
			item.key = key;
			item.value = value;
			mBankAccount.add(item);
		}
	}

	/**
	 * True only when a bank row's key equals Referencia, ignoring case. The result is false when
	 * no bank account was parsed.
	 */
	public boolean isBankTransferAvailable() {

		if (null != mBankAccount) {
			for (KeyValueItem item : mBankAccount) {
				if (0 == "Referencia".compareToIgnoreCase(item.key)) {
					return true;
				}
			}
		}
		return false;
	}

	public List<KeyValueItem> getBankAccount() {
		return mBankAccount;
	}
	/**
	 * Only keys named in show_order, in that order, with a non-empty value become rows. For
	 * example, show_order a|b with b empty gives one row, a. An empty show_order gives an empty
	 * list.
	 */
	private void parseBankAccount(JSONObject bankAccount) {
		mBankAccount = new ArrayList<KeyValueItem>();
		String show_order = bankAccount.optString("show_order");
		if (null != show_order) {
			String[] keys = show_order.split("\\|");
			String value = null;
			for (String key : keys) {
				value = bankAccount.optString(key);
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				KeyValueItem item = new KeyValueItem();
				item.key = key;
				item.value = value;
				mBankAccount.add(item);
			}
		}
	}

	public ArrayList<FormField> getForm() {
		return mForm;
	}
	/**
	 * Entries are built in show_order order, and names that are not JSON objects are skipped. Each
	 * entry's own key field, not the show_order name, becomes FormField.key.
	 */
	private void parseForm(JSONObject form) {
		mForm = new ArrayList<FormField>();
		String show_order = form.optString("show_order");
		if (null != show_order) {
			String[] keys = show_order.split("\\|");
			JSONObject value = null;
			for (String key : keys) {
				value = form.optJSONObject(key);
				if (null != value) {
					FormField field = new FormField();
					field.key = value.optString("key");
					field.parseType(value.optString("type"));
					field.tips = value.optString("tips");
					field.errmsg = value.optString("errmsg");
					field.regex = value.optString("regex");
					field.mask = value.optString("mask");
					field.rememberable = value.optBoolean("rememberable");
					// Only a value object gives the field a list of options, one KeyValue per JSON
					// key in the order its iterator returns. Otherwise field.value is left unset.
					JSONObject options = value.optJSONObject("value");
					if (null != options) {
						Iterator<String> optionKeys = options.keys();
						String optionValue = null;
						ArrayList<KeyValue> values = new ArrayList<KeyValue>();
						while (optionKeys.hasNext()) {
							KeyValue keyValue = new KeyValue();
							String optionKey = optionKeys.next();
							optionValue = options.optString(optionKey);
							keyValue.key = optionKey;
							keyValue.value = optionValue;
							values.add(keyValue);
						}

						field.value = values;
					}

					mForm.add(field);
				}
			}
		}
	}
	
	public void parseTodo(String todo) {
		String[] vals = todo.split("\\|");
		if (null != vals && vals.length > 0) {
			mFirstToDoStr = vals[0];
			for (String item : vals) {
				if (0 == "redirect".compareToIgnoreCase(item)) {
					mToDo |= TODO_REDIRECT;
				} else if (0 == "fillform".compareToIgnoreCase(item)) {
					mToDo |= TODO_FILLFORM;
				} else if (0 == "calltp".compareToIgnoreCase(item)) {
					mToDo |= TODO_CALLTP;
				} else if (0 == "instruct".compareToIgnoreCase(item)) {
					mToDo |= TODO_INSTRUCT;
				}
			}
		}
	}

	/**
	 * For example, PC|mobile gives 1|2 = 3. An empty string sets nothing and leaves 0.
	 */
	public void parseDeviceSupport(String deviceSupport) {
		String[] vals = deviceSupport.split("\\|");
		if (null != vals && vals.length > 0) {
			for (String item : vals) {
				if (0 == "PC".compareToIgnoreCase(item)) {
					mDeviceSupport |= DEVICE_SUPPORTED_PC;
				} else if (0 == "MOBILE".compareToIgnoreCase(item)) {
					mDeviceSupport |= DEVICE_SUPPORTED_MOBILE;
				} else if (0 == "TABLET".compareToIgnoreCase(item)) {
					mDeviceSupport |= DEVICE_SUPPORTED_TABLET;
				}
			}
		}
	}

	public boolean checkDevice(int deviceFlag) {
		return BitUtils.hasFlag(mDeviceSupport, deviceFlag);
	}

	public boolean checkTodo(int todoFlag) {
		return BitUtils.hasFlag(mToDo, todoFlag);
	}

	public int getTodo() {
		return mToDo;
	}

	public String getFirstTodoStr() {
		if (mDeviceSupport == DEVICE_SUPPORTED_PC) {
			return "instruct";
		}
		return mFirstToDoStr;

	}

	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOrderExtra() {
		return mOrderExtra;
	}

	public int getState() {
		return translateState(mState);
	}

	public String getStateStr() {
		return mState;
	}

	public String getAmount() {
		return mAmount;
	}

	public void setPMId(String pmId) {
		mPMId = pmId;
	}

	public String getPMId() {
		return mPMId;
	}

	public String getPMName() {
		return mPMName;
	}

	public void setPayerEmail(String email) {
		mPayerEmail = email;
	}

	public String getPayerEmail() {
		return mPayerEmail;
	}

	public String getAppName() {
		return mAppName;
	}

}
