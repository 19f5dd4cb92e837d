package com.fenlazo.buscommon.buscode.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Checks of the identity data the real-name and card forms send. */
public class EncryptUtils {
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CHARS = "10X98765432";

	/** An 18-character resident ID number: area digits, a real birth date, and the right check character. */
	public static boolean isIDNumber(String idNumber) {
		if (!idNumber.matches("[1-9]\\d{16}[0-9Xx]")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			Date birth = format.parse(idNumber.substring(6, 14));
			if (birth.after(new Date())) {
				return false;
			}
		} catch (ParseException e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
		}
		return CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(idNumber.charAt(17));
	}
}
