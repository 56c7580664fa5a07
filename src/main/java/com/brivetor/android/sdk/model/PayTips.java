/*
 * Serializable holder for a payment method's tips: a title, a description and a list of key/value
 * entries, with public fields and matching getters.
 */
package com.brivetor.android.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PayTips implements Serializable {
	private static final long serialVersionUID = 6024695022005807338L;

	public String title;
	public String description;
	public ArrayList<KeyValue> value;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<KeyValue> getValue() {
		return value;
	}
}
