/*
 * Treats null, empty, whitespace-only and the literal "null" as empty.
 */
package com.draralor.maqiu.util;

public class StringUtil {
	
	public static boolean isEmptyOrNull(String str) {
		return null == str || str.length() == 0 || str.contentEquals("null") || str.trim().equals("");
	}

}
