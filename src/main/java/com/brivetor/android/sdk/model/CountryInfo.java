package com.brivetor.android.sdk.model;

import android.content.Context;

import java.util.Locale;

/**
 * 
 * 国家信息类
 */
public class CountryInfo {
	private String code;
	private String name;
	private int dialCode;
	private String dialCodeText;
	private String iconName;
	private int priority;
	private int iconResId;
	private int position;

	public CountryInfo(Context context, String data, int position) {
		// data is "code,name,dial code,icon name[,priority]". Fewer than four fields, or a
		// non-numeric dial code, throws.
		String[] params = data.split(",");
		this.position = position;
		this.code = params[0];
		this.name = params[1];
		this.dialCode = Integer.parseInt(params[2]);
		this.dialCodeText = "+" + params[2];
		this.iconName = params[3];
		// Priority is optional and stays 0 when absent.
		if (params.length > 4) {
			this.priority = Integer.parseInt(params[4]);
		}

		// The icon drawable is named from the position, so 7 gives "f007". getIdentifier returns 0
		// when no such drawable exists.
		String iconResName = String.format(new Locale("en"), "f%03d", position);
		this.iconResId = context.getApplicationContext().getResources().getIdentifier(iconResName, "drawable",
				context.getApplicationContext().getPackageName());
	}

	public String getCode() {
		return code;
	}

	public String getIconName() {
		return iconName;
	}

	public String getName() {
		return name;
	}

	public int getDialCode() {
		return dialCode;
	}

	public int getPosition() {
		return position;
	}
}
