package com.brivetor.android.sdk.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtils {

	/**
	 * The color the context's theme gives the attribute, or 0 when the theme has none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
