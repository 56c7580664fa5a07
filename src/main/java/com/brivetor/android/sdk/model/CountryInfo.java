/*
 * Parses one comma-separated line into a country entry and finds a flag drawable from the entry's
 * position. The fields are read once in the constructor, and getters expose most of them.
 */
package com.brivetor.android.sdk.model;

import android.content.Context;

import java.util.Locale;

/**
 * 
 * 国家信息类
 */
public class CountryInfo {
	private String localName;
	private String isoCode;
	private int dialCode;
	private String dialCodeText;
	private String englishName;
	private int priority;
	private int iconResId;
	private int position;

	public CountryInfo(Context context, String data, int position) {
		// data is "local name,ISO code,dial code,English name[,priority]". Fewer than four
		// fields, or a non-numeric dial code, throws.
		String[] fields = data.split(",");
		this.position = position;
		this.localName = fields[0];
		this.isoCode = fields[1];
		this.dialCode = Integer.parseInt(fields[2]);
		// The text keeps the field exactly as written, so "086" gives dialCode 86 but dialCodeText
		// "+086".
		this.dialCodeText = "+" + fields[2];
		this.englishName = fields[3];
		if (fields.length > 4) {
			// Stays 0 when the line has no fifth field.
			this.priority = Integer.parseInt(fields[4]);
		}

		// Position 7 gives "f007"; getIdentifier returns 0 when no drawable by that name exists.
		String iconResName = String.format(Locale.ENGLISH, "f%03d", position);
		this.iconResId = context.getApplicationContext().getResources().getIdentifier(iconResName, "drawable",
				context.getApplicationContext().getPackageName());
	}

	public String getLocalName() {
		return localName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public int getDialCode() {
		return dialCode;
	}

	public int getPosition() {
		return position;
	}
}
