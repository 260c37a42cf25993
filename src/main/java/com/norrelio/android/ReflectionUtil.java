/*
 * Both methods look android.os.SystemProperties up by name on every call and invoke its static get
 * or set reflectively. Any failure is logged under ReflectionUtil and swallowed.
 */
package com.norrelio.android;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the hidden android.os.SystemProperties through reflection.
 */
public class ReflectionUtil {
	private static final String TAG = "ReflectionUtil";

	/**
	 * Returns "" for an unset property or when the call fails.
	 */
	public static String getSystemProperty(String name) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			return (String) get.invoke(null, name);
		} catch (Exception e) {
			Log.e(TAG, "get " + name + " failed", e);
			// Callers therefore cannot tell an unset property from a failed lookup.
			return "";
		}
	}

	public static void setSystemProperty(String name, String value) {
		try {
			Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
			set.invoke(null, name, value);
		} catch (Exception e) {
			// The caller is not told; a failed set shows only in the log.
			Log.e(TAG, "set " + name + " failed", e);
		}
	}
}
