/*
 * Writes info log lines under the "fenlazo" tag or a given one, and a null message logs as "null".
 */
package com.fenlazo.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "fenlazo";

	public static void i(String message) {
		i(TAG, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}
}
