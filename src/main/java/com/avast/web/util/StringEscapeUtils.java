package com.avast.web.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringEscapeUtils {
	// escape quotes for java.text.MessageFormat
	private static final Pattern PATTERN_MIDDLE = Pattern.compile("([^']{1})'(?=[^'])");
	private static final Pattern PATTERN_BEGINNING = Pattern.compile("^'([^']{1})");
	private static final Pattern PATTERN_END = Pattern.compile("([^']{1})'$");

	public static String escapeQuotesForMessageFormat(String source) {
		Matcher matcher = PATTERN_MIDDLE.matcher(source);
		// The character after the quote is only looked at, so in "a'b'c" both quotes are doubled.
		String result = matcher.replaceAll("$1''");

		// The middle pattern needs a character before the quote, so a quote at the very start or
		// end is handled separately.
		matcher = PATTERN_BEGINNING.matcher(result);
		result = matcher.replaceAll("''$1");

		matcher = PATTERN_END.matcher(result);
		result = matcher.replaceAll("$1''");

		return result;
	}

	public static String escapeJs(String value) {
		return org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(value);
	}

}
