/*
 * Static text checks and helpers with no shared state; null input counts as empty, blank or
 * invalid instead of throwing.
 */
package com.cysano.foxutils.data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/** Null, or a value whose text is "" (callers pass Strings and numbers). */
	public static boolean isEmpty(Object value) {
		// Goes by toString(), so the number 0 gives "0" and is not empty; only null and "" count.
		return value == null || value.toString().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** Text worth sending or keeping as a draft: anything but whitespace. */
	public static boolean isValidInput(String str) {
		return !isBlank(str);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isPhone(String str) {
		// The text is trimmed first, so surrounding spaces still match; inner spaces or a "+"
		// prefix fail.
		return str != null && PHONE.matcher(str.trim()).matches();
	}

	/** A school id is valid when it is a number greater than 0. */
	public static boolean verfySchoolId(String schoolId) {
		if (isBlank(schoolId)) {
			return false;
		}
		try {
			// Leading zeros and a leading "+" parse, so "007" is valid; a value past
			// Long.MAX_VALUE throws and gives false.
			return Long.parseLong(schoolId.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** True when the text parses as a JSON object or array. */
	public static boolean isJson(String str) {
		if (isBlank(str)) {
			return false;
		}
		try {
			// nextValue reads only the first value, so "{} tail" still counts as JSON; a bare
			// string or number is parsed but rejected below.
			Object value = new JSONTokener(str).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String concat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/** Keeps the first maxLength characters and marks a cut with "...". */
	public static String cutString(String str, int maxLength) {
		if (str == null || str.length() <= maxLength) {
			return str;
		}
		// The result is maxLength + 3 characters long, e.g. "abcdef" with 4 gives "abcd...".
		return str.substring(0, maxLength) + "...";
	}
}
