package com.fenlazo.encryptionutil;

import android.util.Base64;

/** Base64 text for the encrypted request fields. */
public class BASE64 {
	public static byte[] decoderByte(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	public static String encoder(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
