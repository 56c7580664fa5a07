package com.brivetor.android.sdk.constant;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AppConstants {
	public static final String LOG_TYPE = "android_sdk";

	/**
	 * The SDK's string "brivetor_" + key in the language; the English text when the language has
	 * none, and "" for an unknown key. "tw" is Chinese as written in Taiwan.
	 */
	public static String getLocalizedText(Context context, String key, String language) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier("brivetor_" + key, "string", context.getPackageName());
		if (id == 0) {
			return "";
		}
		Locale locale;
		if (language == null || language.length() == 0) {
			locale = Locale.ENGLISH;
		} else if ("tw".equalsIgnoreCase(language)) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else {
			locale = new Locale(language);
		}
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		return context.createConfigurationContext(configuration).getResources().getString(id);
	}
}
