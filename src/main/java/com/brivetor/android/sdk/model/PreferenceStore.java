/*
 * Wraps the app's default SharedPreferences. getInstance creates a single shared instance from the
 * first Context it receives and ignores the contexts passed on later calls. Reads return "" or
 * false for missing keys. Writes throw NullPointerException on a null key or null string value,
 * then save through apply, which writes to disk in the background.
 */
package com.brivetor.android.sdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 
 * 封装 SharedPreferences
 * 
 */
@SuppressLint("NewApi")
public class PreferenceStore {
	private SharedPreferences prefs;
	private String fallback = "";
	private static PreferenceStore instance = null;

	public static PreferenceStore getInstance( Context context )
	{
		if( null == instance ){
			instance = new PreferenceStore( context );
		}
		
		return instance;
	}
	
	/**
	 * A public constructor, so callers can also make separate instances; all of them use the same
	 * default preferences file.
	 */
	public PreferenceStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key) {
		// A missing key and a stored empty string both come back as "".
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void putString(String key, String value) {
		requireKey(key);
		requireValue(value);
		prefs.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		requireKey(key);
		prefs.edit().putBoolean(key, value).apply();
	}

	public void requireKey(String key) {
		if (key == null) {
			throw new NullPointerException(); // NoPMD
		}
	}

	public void requireValue(String value) {
		if (value == null) {
			throw new NullPointerException(); // NoPMD
		}
	}
}
