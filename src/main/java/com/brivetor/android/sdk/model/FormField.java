/*
 * Describes one input field of a payment form: its key, its type, an input mask, a validation
 * regex, an error message, tips and a list of option pairs. Its own key and value fields hide the
 * ones inherited from KeyValue, so which field a read reaches depends on whether the reference is
 * typed FormField or KeyValue. Here value is a list of options, not a single string.
 */
package com.brivetor.android.sdk.model;

import java.util.ArrayList;

/**
 * 表单信息类
 */
public class FormField extends KeyValue {
	private static final long serialVersionUID = -8936815551309409070L;
	
	/**
	 * Key names used for the payer's email, phone and CPF fields.
	 */
	public static final String TYPE_KEY_MAIL = "payer_email";
	public static final String TYPE_KEY_PHONE = "payer_phone";
	public static final String TYPE_KEY_CPF = "payer_cpf";

	/**
	 * Codes start at 1, so 0 means no type has been set.
	 */
	public static final int TYPE_EDIT = 1;
	public static final int TYPE_CHECKBOX = 2;
	public static final int TYPE_SELECT = 3;
	public static final int TYPE_CPF = 4;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_NUMBER = 6;
	public static final int TYPE_EMAIL = 7;
	public static final int TYPE_DATEMMYY = 8;
	public static final int TYPE_PHONE = 9;

	/**
	 * The raw type text as received, kept even when it matches no code.
	 */
	public String typestr;
	public String key;
	public int type;
	public boolean rememberable;
	public String mask;
	public String regex;
	public String errmsg;
	public String tips;
	public ArrayList<KeyValue> value;

	/**
	 * Maps the type text to a TYPE_ constant, ignoring case. Unknown text keeps the previous type,
	 * which is 0 on a new object. A null typestr throws, and typestr is kept exactly as given.
	 */
	public void parseType(String typestr) {
		this.typestr = typestr;
		if (0 == "edit".compareToIgnoreCase(typestr)) {
			type = TYPE_EDIT;
		} else if (0 == "checkbox".compareToIgnoreCase(typestr)) {
			type = TYPE_CHECKBOX;
		} else if (0 == "select".compareToIgnoreCase(typestr)) {
			type = TYPE_SELECT;
		} else if (0 == "cpf".compareToIgnoreCase(typestr)) {
			type = TYPE_CPF;
		} else if (0 == "date".compareToIgnoreCase(typestr)) {
			type = TYPE_DATE;
		} else if (0 == "number".compareToIgnoreCase(typestr)) {
			type = TYPE_NUMBER;
		} else if (0 == "email".compareToIgnoreCase(typestr)) {
			type = TYPE_EMAIL;
		} else if (0 == "date_mmyy".compareToIgnoreCase(typestr)) {
			type = TYPE_DATEMMYY;
		} else if (0 == "phone".compareToIgnoreCase(typestr)) {
			type = TYPE_PHONE;
		}
	}
}
