/*
 * Each reader catches what org.json would throw, so a null json also gives null or the default.
 */
package com.norrelio.json;

import org.json.JSONObject;

/**
 * Null-safe reads of JSONObject fields: an absent, null or unconvertible field gives null or the
 * given default instead of an exception.
 */
public class JSONUtil {

	public static String getString(JSONObject json, String name) {
		Object value = (json == null) ? null : json.opt(name);
		// Any non-null value is turned into text, so a number 5 gives "5"; an explicit JSON null
		// gives null.
		return (value == null || value == JSONObject.NULL) ? null : value.toString();
	}

	public static Integer getInteger(JSONObject json, String name) {
		try {
			// getInt converts numeric strings and truncates fractions, so "7" gives 7 and 1.9
			// gives 1.
			return json.getInt(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean getBoolean(JSONObject json, String name, boolean defValue) {
		try {
			return json.getBoolean(name);
		} catch (Exception e) {
			return defValue;
		}
	}
}
