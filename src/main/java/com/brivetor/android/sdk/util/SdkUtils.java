/*
 * Holds SDK-wide state in static fields and offers device and display helpers. Configuration
 * setters keep the theme color, payment codes, countries and language until they are replaced, and
 * filterPayments and getDefaultCountry read those values. logRequest starts a payment's log by
 * storing the request and clearing every session field. After that, the log setters record the
 * latest value of each figure, and the getters hand them out, joined or formatted, to whoever
 * builds the session log.
 */
package com.brivetor.android.sdk.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;

import com.brivetor.android.sdk.model.BrivetorRequest;
import com.brivetor.android.sdk.model.PopularPayment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's shared state and device helpers: the theme color, the merchant's payment settings, the
 * current request and the figures of the session log.
 */
public class SdkUtils {
	/**
	 * Appears both in the user agent and in getSdkVersion.
	 */
	private static final String SDK_VERSION = "1.0.0";
	private static final int DEFAULT_THEME_COLOR = 0xFF1E6FD9;
	/**
	 * Minimum number of milliseconds between two taps that isBusy lets through.
	 */
	private static final long CLICK_INTERVAL = 500;

	private static int themeColor = DEFAULT_THEME_COLOR;
	/**
	 * Never null, because both payment-code setters turn a null array into an empty one, so
	 * callers can iterate without checking.
	 */
	private static String[] paymentCodes = new String[0];
	private static String[] disabledPaymentCodes = new String[0];
	/**
	 * Unlike the payment codes, the country arrays stay null until set, and their setters store
	 * null as given.
	 */
	private static String[] enabledCountries;
	private static String[] disabledCountries;
	private static String defaultCountry;
	private static String requestLanguage;
	/**
	 * The elapsedRealtime of the last tap that isBusy let through; it is 0 until then, so the
	 * first tap passes once the device has been up for at least 500 ms.
	 */
	private static long lastClickTime;

	/**
	 * Every field from here down belongs to one payment's session log, and logRequest resets each
	 * of them.
	 */
	private static BrivetorRequest request;
	/**
	 * A value of 0 means not yet recorded, and both formatTime and getSessionTimeCost treat it
	 * that way.
	 */
	private static long sessionStart;
	private static long sessionEnd;
	private static List<String> selectedPmIds = new ArrayList<String>();
	private static List<String> usedCountries = new ArrayList<String>();
	private static List<String> eventList = new ArrayList<String>();
	private static String backType;
	private static String webLoadTime;
	private static String webLastUrl;
	private static String webError;
	private static String webErrorUrl;
	private static String requestUrl;
	private static String requestError;
	private static String transactionId;

	public static void setThemeColor(Context context, int color) {
		themeColor = color;
	}

	public static int getThemeColor() {
		return themeColor;
	}

	public static int getDefaultThemeColor(Context context) {
		return DEFAULT_THEME_COLOR;
	}

	/**
	 * The color a control shows while pressed: the color darkened by a fifth.
	 */
	public static int getPressedColor(int color) {
		// The math is done in integers per channel and alpha is kept: a channel of 200 becomes
		// 160, and 3 becomes 2 because 12 / 5 truncates.
		return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
				Color.blue(color) * 4 / 5);
	}

	public static void setPaymentMethods(String[] codes) {
		paymentCodes = codes == null ? new String[0] : codes;
	}

	/**
	 * The merchant's payment codes, shown first; empty when none were configured.
	 */
	public static String[] getSavedPaymentCodes() {
		return paymentCodes;
	}

	public static void setDisabledPaymentMethods(String[] codes) {
		disabledPaymentCodes = codes == null ? new String[0] : codes;
	}

	/**
	 * The payments without the disabled methods.
	 */
	public static ArrayList<PopularPayment> filterPayments(List<PopularPayment> payments) {
		// Always a new list, which is empty for a null input, so the caller may change it without
		// touching the argument.
		ArrayList<PopularPayment> result = new ArrayList<PopularPayment>();
		if (payments != null) {
			// Matching is by exact PM id using equals; duplicates in the input are kept as they
			// are.
			List<String> disabled = Arrays.asList(disabledPaymentCodes);
			for (PopularPayment payment : payments) {
				if (!disabled.contains(payment.getPMId())) {
					result.add(payment);
				}
			}
		}
		return result;
	}

	public static void setEnabledCountries(String[] countries) {
		enabledCountries = countries;
	}

	public static void setDisabledCountries(String[] countries) {
		disabledCountries = countries;
	}

	public static void setDefaultCountry(String country) {
		defaultCountry = country;
	}

	/**
	 * The configured default country, else the device's, as an upper-case country code such as
	 * "BR", the key of countries.dat and of the catalogue's pm_country.
	 */
	public static String getDefaultCountry(Context context) {
		// A configured country that is only whitespace also falls back to the device locale's
		// country, which may itself be empty.
		String country = isNullOrEmpty(defaultCountry) ? getCountry(context) : defaultCountry;
		return country.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Whitespace-only text counts as empty here, not only null or "".
	 */
	public static boolean isNullOrEmpty(String value) {
		return StringUtils.isAllBlank(value);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static String getNetworkType(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// Gives the connected network's type name, or NONE under the same condition in which
		// isNetworkAvailable is false.
		return info != null && info.isConnected() ? info.getTypeName() : "NONE";
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when the service or an active network is missing, and both callers treat
		// null as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static String getUserAgent(Context context) {
		// The result takes the form BrivetorSDK/1.0.0 (Android <release>; <model>; <package
		// name>).
		return "BrivetorSDK/" + SDK_VERSION + " (" + getDeviceOs() + " " + getDeviceOsVersion() + "; "
				+ getDeviceModel() + "; " + context.getPackageName() + ")";
	}

	public static String getDeviceOs() {
		return "Android";
	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public static String getCountryLocale() {
		return Locale.getDefault().toString();
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("payment url", text));
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static int spToPixels(Context context, float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Guards against a repeated tap: true when the last tap let through was less than half a
	 * second ago.
	 */
	public static boolean isBusy() {
		long now = SystemClock.elapsedRealtime();
		long elapsed = now - lastClickTime;
		// A negative elapsed time counts as free. Only taps that pass move lastClickTime, so taps
		// 300 ms apart let every second one through: 0 passes, 300 is busy, 600 passes.
		if (elapsed >= 0 && elapsed < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static void setRequestLanguage(String language) {
		requestLanguage = language;
	}

	public static String getRequestLanguage() {
		return requestLanguage;
	}

	/**
	 * Starts the log of a payment with its request, which getPayRequest returns from then on.
	 */
	public static void logRequest(BrivetorRequest payRequest) {
		request = payRequest;
		// Zeroing both times lets startSession record a fresh start for this payment and keeps
		// getSessionTimeCost at 0 until a new end is recorded.
		sessionStart = 0;
		sessionEnd = 0;
		// Fresh lists are created rather than cleared. Lists fetched earlier through the getters
		// keep the previous payment's entries and receive no new ones, so callers must fetch them
		// again after this call.
		selectedPmIds = new ArrayList<String>();
		usedCountries = new ArrayList<String>();
		eventList = new ArrayList<String>();
		backType = null;
		webLoadTime = null;
		webLastUrl = null;
		webError = null;
		webErrorUrl = null;
		requestUrl = null;
		requestError = null;
		transactionId = null;
	}

	public static BrivetorRequest getPayRequest() {
		return request;
	}

	public static void startSession() {
		// Only the first call after logRequest counts; later calls keep the original start time.
		if (sessionStart == 0) {
			sessionStart = System.currentTimeMillis();
		}
	}

	public static void endSession() {
		// Each call overwrites the end time, so the last call wins.
		sessionEnd = System.currentTimeMillis();
	}

	public static String getSessionStart() {
		return formatTime(sessionStart);
	}

	public static String getSessionEnd() {
		return formatTime(sessionEnd);
	}

	/**
	 * Seconds from the session's start to its end, 0 while either is missing.
	 */
	public static long getSessionTimeCost() {
		// The result is truncated to whole seconds: a start of 1000 ms and an end of 62500 ms
		// gives 61500 / 1000 = 61.
		return sessionStart == 0 || sessionEnd == 0 ? 0 : (sessionEnd - sessionStart) / 1000;
	}

	private static String formatTime(long time) {
		// A new formatter is built on each call and uses the device's default time zone; a time of
		// 0 gives "" instead of the epoch.
		return time == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
	}

	public static List<String> selectedPmIds() {
		return selectedPmIds;
	}

	public static String getFirstPmId() {
		// Returns "" rather than null when nothing has been picked, as getLastPmId does.
		return selectedPmIds.isEmpty() ? "" : selectedPmIds.get(0);
	}

	public static String getLastPmId() {
		return selectedPmIds.isEmpty() ? "" : selectedPmIds.get(selectedPmIds.size() - 1);
	}

	/**
	 * Every method picked in the session, in order, joined by "|".
	 */
	public static String getSelectedPmId() {
		// For example, the picks a then b give "a|b", and an empty list gives "".
		return StringUtils.join("|", selectedPmIds.toArray(new String[0]));
	}

	public static List<String> getUsedCountries() {
		return usedCountries;
	}

	public static String getSelectedCountry() {
		// The most recently added country, or "" when none has been added.
		return usedCountries.isEmpty() ? "" : usedCountries.get(usedCountries.size() - 1);
	}

	public static List<String> getEventList() {
		// No method in this class adds events; the list is filled through the returned reference
		// and read back by getMenuClicked.
		return eventList;
	}

	public static String getMenuClicked() {
		return StringUtils.join("|", eventList.toArray(new String[0]));
	}

	/**
	 * How the web page was left: "auto" on the page's return, "clicked_back" on back.
	 */
	public static void logEvent(String event) {
		backType = event;
	}

	public static String getBackType() {
		return backType;
	}

	public static void logLoadTime(String seconds) {
		webLoadTime = seconds;
	}

	public static String getWebStartTimeCost() {
		return webLoadTime;
	}

	public static void logPageUrl(String url) {
		webLastUrl = url;
	}

	public static String getWebLastUrl() {
		return webLastUrl;
	}

	public static void logError(String error) {
		webError = error;
	}

	public static String getWebError() {
		return webError;
	}

	public static void logErrorUrl(String url) {
		webErrorUrl = url;
	}

	public static String getWebErrorUrl() {
		return webErrorUrl;
	}

	public static void logUrl(String url) {
		requestUrl = url;
	}

	public static String getRequestUrl() {
		return requestUrl;
	}

	public static void setRequestError(String error) {
		requestError = error;
	}

	public static String getRequestError() {
		return requestError;
	}

	public static void setTransactionId(String id) {
		transactionId = id;
	}

	public static String getTransactionId() {
		return transactionId;
	}
}
