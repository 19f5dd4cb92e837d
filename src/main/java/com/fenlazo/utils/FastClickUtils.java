package com.fenlazo.utils;

/** Guards buttons that start a screen against a second tap in quick succession. */
public class FastClickUtils {
	private static final long INTERVAL = 1000;
	private static long lastClickTime;

	/** True when the last click that counted was less than a second ago; such a click is ignored. */
	public static synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		long sinceLast = time - lastClickTime;
		if (0 < sinceLast && sinceLast < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
