package com.avast.web.util;

public class StringUtils {

	/**
	 * True when the string is not null and holds a character other than whitespace.
	 */
	public static boolean hasText(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
