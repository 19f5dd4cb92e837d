package com.fenlazo.encryptionutil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts a request's data with a 16-character key (AES/CBC, the key as IV, Base64 text). */
public class AES {
	public static String encrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] raw = key.getBytes("UTF-8");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
		return BASE64.encoder(cipher.doFinal(plain.getBytes("UTF-8")));
	}
}
