package com.brivetor.android.sdk.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True when at least one value is null or "".
	 */
	public static boolean isAnyEmpty(String[] values) {
		if (values == null) {
			return true;
		}
		for (String value : values) {
			if (isEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every value is null or only whitespace.
	 */
	public static boolean isAllBlank(String... values) {
		if (values != null) {
			for (String value : values) {
				if (value != null && value.trim().length() > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Joins the values with the separator; a null value counts as "".
	 */
	public static String join(String separator, String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			if (values[i] != null) {
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * The api_sig digest: Base64 of the SHA-256 of the UTF-8 bytes.
	 */
	public static String hash(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return new String(Base64.encode(digest.digest(value.getBytes("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
