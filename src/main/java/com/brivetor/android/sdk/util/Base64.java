/*
 * Encodes bytes as standard Base64 text using '+', '/' and '=' padding. The alphabet and a reverse
 * table from ASCII character to 6-bit index, with -1 for characters outside the alphabet, are
 * built once in the static initializer.
 */
package com.brivetor.android.sdk.util;

public class Base64 {
	
	private static char[] ALPHABET = new char[64];
			
	private static byte[] DECODE_TABLE;
	
	static {
		int pos = 0;
		for (char c='A'; c<='Z'; c++) {
			ALPHABET[pos++] = c;
		}
		for (char c='a'; c<='z'; c++) {
			ALPHABET[pos++] = c;
		}
		for (char c='0'; c<='9'; c++) {
			ALPHABET[pos++] = c;
		}
		ALPHABET[pos++] = '+';
		ALPHABET[pos++] = '/';
		
		DECODE_TABLE = new byte[128];
		for (int i=0; i<DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}
		for (int i=0; i<64; i++) {
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
		}
	}
	
	public static char[] encode(byte[] bytes) {
		return encodeWithLength(bytes, bytes.length);
	}

	public static char[] encodeWithLength(byte[] bytes, int len) {
		// lenEncoded counts the characters that carry data, and any output slot at or past it
		// becomes '='. Example: len 2 gives lenEncoded 3 and a 4-char output, so only the last
		// char is '='. Len 1 gives lenEncoded 2, so the output ends with two '='.
		int lenEncoded = (len * 4 + 2) / 3;
		int lenDivByThree = (len + 2) / 3;
		
		char[] res = new char[lenDivByThree * 4];
		
		int pos = 0;	// Get through the original data
		int pos2 = 0;	// Add to result
		while (pos < len) {
			// Read 3 
			int bte1 = bytes[pos++] & 0xff;
			// Missing trailing bytes read as 0, so a short last group still splits into four 6-bit
			// values.
			int bte2 = pos < len ? bytes[pos++] & 0xff : 0;
			int bte3 = pos < len ? bytes[pos++] & 0xff : 0;
			
			// Store next 4
			int c1 = bte1 >>> 2;
			int c2 = ((bte1 & 0x3) << 4) | (bte2 >>> 4);
			int c3 = ((bte2 & 0xf) << 2) | (bte3 >>> 6);
			int c4 = bte3 & 0x3f;
			
			res[pos2++] = ALPHABET[c1];
			res[pos2++] = ALPHABET[c2];
			res[pos2] = pos2 < lenEncoded ? ALPHABET[c3] : '=';
			pos2++;
			res[pos2] = pos2 < lenEncoded ? ALPHABET[c4] : '=';
			pos2++;
		}
		
		return res;
	}
	
}
