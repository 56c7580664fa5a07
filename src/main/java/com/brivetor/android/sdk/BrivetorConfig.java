package com.brivetor.android.sdk;

/**
 * Settings a merchant app gives before it starts BrivetorActivity: the theme color, the payment
 * codes shown first, the methods to hide, the countries, the language and the alert after payment.
 */
public class BrivetorConfig {
	private static int themeColor = -1;
	private static String[] paymentMethods;
	private static String[] disabledPaymentMethods;
	private static String[] enabledCountries;
	private static String[] disabledCountries;
	private static String defaultCountry;
	private static String language;
	private static boolean alertDialogAfterPaymentEnabled = true;

	/**
	 * -1 when no theme color was set.
	 */
	public static int getThemeColor() {
		return themeColor;
	}

	public static void setThemeColor(int color) {
		themeColor = color;
	}

	public static String[] getPaymentMethods() {
		return paymentMethods;
	}

	public static void setPaymentMethods(String[] pmIds) {
		paymentMethods = pmIds;
	}

	public static String[] getDisablePM() {
		return disabledPaymentMethods;
	}

	public static void setDisablePM(String[] pmIds) {
		disabledPaymentMethods = pmIds;
	}

	public static String[] getEnableCountry() {
		return enabledCountries;
	}

	public static void setEnableCountry(String[] countries) {
		enabledCountries = countries;
	}

	public static String[] getDisableCountry() {
		return disabledCountries;
	}

	public static void setDisableCountry(String[] countries) {
		disabledCountries = countries;
	}

	public static String getDefaultCountry() {
		return defaultCountry;
	}

	public static void setDefaultCountry(String country) {
		defaultCountry = country;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String lang) {
		language = lang;
	}

	public static boolean isAlertDialogAfterPaymentEnabled() {
		return alertDialogAfterPaymentEnabled;
	}

	public static void setAlertDialogAfterPaymentEnabled(boolean enabled) {
		alertDialogAfterPaymentEnabled = enabled;
	}
}
