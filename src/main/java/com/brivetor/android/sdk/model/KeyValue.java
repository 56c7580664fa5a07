/*
 * Serializable pair of key and value strings, used for form options and tip entries.
 */
package com.brivetor.android.sdk.model;

import java.io.Serializable;

/**
 * 
 * 键值对
 */
public class KeyValue implements Serializable {
	private static final long serialVersionUID = -603200689376774043L;

	public String key;
	public String value;
}
