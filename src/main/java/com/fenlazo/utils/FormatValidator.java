package com.fenlazo.utils;

import java.util.regex.Pattern;

/** Format checks of what the user types: e-mail address and mainland mobile number. */
public class FormatValidator {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isEmail(String text) {
		return EMAIL.matcher(text).matches();
	}

	public static boolean isPhone(String text) {
		return PHONE.matcher(text).matches();
	}
}
