package com.fenlazo.utils;

import android.os.SystemClock;

/** Guards buttons that start a screen against a second tap in quick succession. */
public class FastClickUtils {
	private static final long INTERVAL = 1000;
	/** No click yet. */
	private static long lastClickTime = -INTERVAL;

	/** True when the last click that counted was less than a second ago; such a click is ignored. */
	public static synchronized boolean isFastClick() {
		long time = SystemClock.elapsedRealtime();
		long sinceLast = time - lastClickTime;
		if (sinceLast < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
