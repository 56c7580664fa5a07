/*
 * Each public lookup reads the catalogue string from PreferenceStore afresh and parses it into
 * JSONObjects, so nothing is kept between calls. The list methods split a country's code lists and
 * keep only the codes found in pm_list, in their given order. Each kept entry becomes a
 * PopularPayment through parsePopularPayment and is tagged with its code. getRecommendedPayments
 * also appends up to three codes from the used-payment history, which getUsedPaymentCodes ranks by
 * count. getPaymentForm and getPayTips run the form and tips parsers for a single code.
 */
package com.brivetor.android.sdk.util;

import android.content.Context;

import com.brivetor.android.sdk.model.FormField;
import com.brivetor.android.sdk.model.KeyValue;
import com.brivetor.android.sdk.model.PayTips;
import com.brivetor.android.sdk.model.PopularPayment;
import com.brivetor.android.sdk.model.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the cached catalogue JSON under "BRIVETOR_sp_pm_key". "pm_country" maps a country to
 * "|"-separated code lists "popular" and "more", and "pm_list" maps a code to its name, logo,
 * pay_tips and form. Most lookups return null when nothing is cached and an empty list when
 * parsing fails.
 */
public class PaymentCatalog {

	/**
	 * Returns the popular codes followed by the more codes for the country, or for "global" when
	 * none is given. An unknown country yields an empty list.
	 */
	public static ArrayList<PopularPayment> getPopularPayments(Context context, String country) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		if (SdkUtils.isNullOrEmpty(country)) {
			country = "global";
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject pmCountry = data.optJSONObject("pm_country");

			JSONObject countryObject = pmCountry.optJSONObject(country);
			if (countryObject != null) {
				String popularPms = countryObject.optString("popular");
				String morePms = countryObject.optString("more");

				// Joining both lists with "|" before a single split keeps the popular codes first.
				// Example: popular "a|b" and more "c" give [a, b, c]. A missing popular list gives
				// "|c", which splits to ["", "c"].
				String pms = popularPms + "|" + morePms;
				String[] pmslist = pms.split("\\|");
				if (pmslist.length > 0) {
					ArrayList<PopularPayment> popularPayments = new ArrayList<PopularPayment>();

					JSONObject pmList = data.optJSONObject("pm_list");
					for (String pm : pmslist) {
						// Codes absent from pm_list are dropped without notice, so the result can
						// be shorter than the code list.
						if(pmList.has(pm)) {
							JSONObject pmInfo = pmList.optJSONObject(pm);
							PopularPayment popularPayment = parsePopularPayment(pmInfo);
							popularPayment.setPMId(pm);

							popularPayments.add(popularPayment);
						}
					}

					return popularPayments;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Keeps the caller's order of codes, with no country or "global" fallback. A code given twice
	 * yields two entries, and unknown codes are dropped.
	 */
	public static ArrayList<PopularPayment> getPaymentsByCodes(Context context, String[] codes) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject pmList = data.optJSONObject("pm_list");
			
			ArrayList<PopularPayment> popularPayments = new ArrayList<PopularPayment>();
			for (String pm : codes) {
				if(pmList.has(pm)) {
					JSONObject pmInfo = pmList.optJSONObject(pm);
					PopularPayment popularPayment =  parsePopularPayment(pmInfo);
					popularPayment.setPMId(pm);
					
					popularPayments.add(popularPayment);
				}
			}	
						
			return popularPayments;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns null when nothing is cached, when the code is absent from pm_list, and when parsing
	 * fails.
	 */
	public static PopularPayment getPayment(Context context, String pmCode) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject pmList = data.optJSONObject("pm_list");
			JSONObject pmInfo = pmList.optJSONObject(pmCode);
			if (pmInfo == null){
				return null;
			}
			PopularPayment popularPayment =  parsePopularPayment(pmInfo);
			popularPayment.setPMId(pmCode);

			return popularPayment;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the list from the country's popular codes followed by up to three of the most used
	 * codes. The "more" list is not consulted here.
	 */
	public static ArrayList<PopularPayment> getRecommendedPayments(Context context, String country) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}
		
		if (SdkUtils.isNullOrEmpty(country)) {
			country = "global";
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject countryObject = data.optJSONObject("pm_country").optJSONObject(country);
			if (countryObject != null) {				
				// Used codes come from a separate preference and are appended without any country
				// filter. Only their presence in pm_list decides whether they appear.
				String[] usedPMs = getUsedPaymentCodes(context);
				String[] pmslist;
				if (usedPMs != null && usedPMs.length > 0) {
					String popularPms = countryObject.optString("popular");
					String[] popularCodes = popularPms.split("\\|");
					
					pmslist = concatArrays(popularCodes, usedPMs);
				} else {
					String popularPms = countryObject.optString("popular");
					pmslist = popularPms.split("\\|");
				}
								
				if (pmslist.length > 0) {
					ArrayList<PopularPayment> popularPayments = new ArrayList<PopularPayment>();
				
					JSONObject pmList = data.optJSONObject("pm_list");
					for (String pm : pmslist) {
						if(pmList.has(pm)) {
							JSONObject pmInfo = pmList.optJSONObject(pm);
							PopularPayment popularPayment = parsePopularPayment(pmInfo);
							popularPayment.setPMId(pm);
							
							popularPayments.add(popularPayment);
						}
					}	
					
					return popularPayments;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}
	
	/**
	 * The result array takes the runtime component type of a, so every element of b must be
	 * storable in it, or System.arraycopy throws ArrayStoreException. Example: [x, y] and [z] give
	 * [x, y, z].
	 */
	public static <T> T[] concatArrays(T[] a, T[] b) {
		final int alen = a.length;
		final int blen = b.length;
	
		@SuppressWarnings("unchecked")
		final T[] result = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), alen + blen);
		System.arraycopy(a, 0, result, 0, alen);
		System.arraycopy(b, 0, result, alen, blen);
		
		return result;
	}
	
	/**
	 * Counts each code in the "|"-separated history under BRIVETOR_USED_PM and returns at most the
	 * three most frequent. Example: "a|b|a|c|a|b|d" counts a=3, b=2, c=1 and d=1, and returns a,
	 * b, then c or d.
	 */
	public static String[] getUsedPaymentCodes(Context context) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String usedPms = preferenceStore.getString("BRIVETOR_USED_PM");
		if (StringUtils.isEmpty(usedPms)) {
			return null;
		}
				
		String[] pms = usedPms.split("\\|");
		
		Map<String,Integer> map = new HashMap<String,Integer>();
		Integer val = null;
	    for(String s : pms)
	    {
	        // val holds the previous count. The boxed Integer is incremented into a new object and
	        // put back under the same key.
	        if((val = map.get(s)) == null)
	        {
	            map.put(s, 1);
	        }
	        else
	        {
	        	val++;
	            map.put(s, val);
	        }
	    }
	    
	    // Most used first
	    List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
	    // This compares second to first and sorts most used first. Ties keep HashMap order, which
	    // is unspecified.
	    Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> first, Map.Entry<String, Integer> second) {
	            return second.getValue().compareTo(first.getValue());
			}
	    });
	    
	    StringBuilder sb = new StringBuilder();
	    // max caps the result at three codes. Fewer distinct codes give a shorter array.
	    int max = 3;
	    for (int i = 0; i < list.size() && i < max; i++) {
    	    String key = list.get(i).getKey();
    	    sb.append(key).append("|");
	    }
	    
	    // The "|" appended after the last key leaves a trailing empty piece, which String.split
	    // discards.
	    return sb.toString().split("\\|");
	}

	/**
	 * Follows the same steps as getPopularPayments but covers only the "more" codes, with the same
	 * "global" fallback.
	 */
	public static ArrayList<PopularPayment> getMorePayments(Context context, String country) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		if (SdkUtils.isNullOrEmpty(country)) {
			country = "global";
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject pmCountry = data.optJSONObject("pm_country");

			JSONObject countryObject = pmCountry.optJSONObject(country);
			if (countryObject != null) {
				String morePms = countryObject.optString("more");

				String pms = morePms;
				String[] pmslist = pms.split("\\|");
				if (pmslist.length > 0) {
					ArrayList<PopularPayment> popularPayments = new ArrayList<PopularPayment>();

					JSONObject pmList = data.optJSONObject("pm_list");
					for (String pm : pmslist) {
						if(pmList.has(pm)) {
							JSONObject pmInfo = pmList.optJSONObject(pm);
							PopularPayment popularPayment = parsePopularPayment(pmInfo);
							popularPayment.setPMId(pm);

							popularPayments.add(popularPayment);
						}
					}

					return popularPayments;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Unlike most lookups, this returns an empty list rather than null when nothing is cached, so
	 * the result can be iterated without a null check.
	 */
	public static ArrayList<FormField> getPaymentForm(Context context, String pm) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return new ArrayList<FormField>();
		}

		try {
			JSONObject pmList = new JSONObject(pmDetails).optJSONObject("pm_list");
			JSONObject pmInfo = pmList.optJSONObject(pm);
			JSONObject pmForm = pmInfo.optJSONObject("form");
			if (pmForm != null) {
				return parseFormFields(pmForm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<FormField>();
	}

	/**
	 * Returns null when nothing is cached, but "" for an unknown code or a parse error. A known
	 * code without "name" also gives "", because optString defaults to the empty string.
	 */
	public static String getPaymentName(Context context, String pm) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		try {
			JSONObject pmList = new JSONObject(pmDetails).optJSONObject("pm_list");
			JSONObject pmInfo = pmList.optJSONObject(pm);
			if (pmInfo == null) {
				return "";
			}
			return pmInfo.optString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns null when nothing is cached, when the code is unknown, when it has no pay_tips
	 * object, or when parsing fails.
	 */
	public static PayTips getPayTips(Context context, String pm) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return null;
		}

		try {
			JSONObject pmList = new JSONObject(pmDetails).optJSONObject("pm_list");
			JSONObject pmInfo = pmList.optJSONObject(pm);
			if (pmInfo == null){
				return null;
			}
			JSONObject pmTips = pmInfo.optJSONObject("pay_tips");
			if (pmTips == null){
				return null;
			}
			return parseTips(pmTips);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Looks up the exact country key and applies no "global" fallback, unlike the list lookups.
	 */
	public static boolean hasCountryPayments(Context context, String country) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		String pmDetails = preferenceStore.getString("BRIVETOR_sp_pm_key");
		if (StringUtils.isEmpty(pmDetails)) {
			return false;
		}

		try {
			JSONObject data = new JSONObject(pmDetails);
			JSONObject pmCountry = data.optJSONObject("pm_country");
			JSONObject countryObject = pmCountry.optJSONObject(country);
			if (countryObject != null) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Name and logo come from optString, so missing fields become empty strings. Tips are attached
	 * only when pay_tips is an object. Callers set the code afterwards with setPMId.
	 */
	private static PopularPayment parsePopularPayment(JSONObject data) {
		PopularPayment popularPayment = new PopularPayment();
		popularPayment.setName(data.optString("name"));
		popularPayment.setLogo(data.optString("logo"));
		JSONObject payTips = data.optJSONObject("pay_tips");
		if (payTips != null) {
			PayTips tips = parseTips(payTips);
			popularPayment.setTips(tips);
		}
		
		return popularPayment;
	}

	/**
	 * Fields come out in the order of the "|"-separated show_order string. Keys listed there
	 * without an object in the form are skipped, so a missing show_order, read as "", yields an
	 * empty list.
	 */
	private static ArrayList<FormField> parseFormFields(JSONObject pmForm) {
		ArrayList<FormField> fields = null;
		
		String fieldKeys = pmForm.optString("show_order");
		if (null != fieldKeys) {
			String[] keys = fieldKeys.split("\\|");
			fields = new ArrayList<FormField>();
			for (String key : keys) {
				JSONObject fieldData = pmForm.optJSONObject(key);
				if (null != fieldData) {
					FormField formField = new FormField();
					formField.key = fieldData.optString("key");
					formField.parseType(fieldData.optString("type"));
					formField.tips = fieldData.optString("tips");
					formField.errmsg = fieldData.optString("errmsg");
					formField.regex = fieldData.optString("regex");
					formField.mask = fieldData.optString("mask");
					formField.rememberable= fieldData.optBoolean("rememberable");
					
					// Each entry of a "value" object becomes a KeyValue pair. Values are read with
					// optString, so values that are not strings are stored in their string form.
					JSONObject fieldValues = fieldData.optJSONObject("value");
					if (null != fieldValues) {
						Iterator<String> valueKeys = fieldValues.keys();
						ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>(); 
						while (valueKeys.hasNext()) {
							KeyValue keyValue = new KeyValue();
							keyValue.key = valueKeys.next();
							keyValue.value = fieldValues.optString(keyValue.key);
							
							keyValues.add(keyValue);
						}
						formField.value = keyValues;
					}
					
					fields.add(formField);
				}
			}
		}
		
		return fields;
	}

	/**
	 * title and description default to empty strings. pay_steps becomes KeyValue pairs only when
	 * it is an object; otherwise tips.value is left as a new PayTips holds it.
	 */
	private static PayTips parseTips(JSONObject data) {
		PayTips tips = new PayTips();
		tips.title = data.optString("title");
		tips.description = data.optString("description");

		JSONObject steps = data.optJSONObject("pay_steps");
		if (null != steps) {
			Iterator<String> keys = steps.keys();
			ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();
			while (keys.hasNext()) {
				KeyValue keyValue = new KeyValue();
				keyValue.key = keys.next();
				keyValue.value = steps.optString(keyValue.key);
				
				keyValues.add(keyValue);
			}
			tips.value = keyValues;
		}
		
		return tips;
	}

}
