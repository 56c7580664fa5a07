package com.brivetor.android.sdk.util;

public class BitUtils {
	
	/**
	 * Check if a number contains flag.
	 * @param targetNum source number.
	 * @param flagNum flag number.
	 * @return true if test number contains flag number, false otherwise.
	 */
	public static boolean hasFlag(int targetNum, int flagNum) {
		// True if any bit of flagNum is set, not all of them. For example, 0b0110 and 0b0011 give
		// true, and flagNum 0 always gives false.
		return (0 != (targetNum & flagNum));
	}
	
}
