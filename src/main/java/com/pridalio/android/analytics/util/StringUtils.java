package com.pridalio.android.analytics.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * String checks and the analytics event body encoding.
 */
public final class StringUtils {

	/**
	 * Both null and the zero-length string count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Base64 (no line breaks) of the UTF-8 bytes.
	 */
	public static String encode(String str) {
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
