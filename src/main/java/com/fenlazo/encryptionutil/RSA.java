/*
 * Turns an X.509-encoded public key into an RSA key and encrypts UTF-8 text under it with PKCS#1
 * v1.5 padding, giving Base64 with no line breaks.
 */
package com.fenlazo.encryptionutil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** Encrypts a request's AES key with the server's RSA public key. */
public class RSA {
	public static RSAPublicKey getPublikKey(byte[] x509) throws Exception {
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	public static String encode(String plain, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS#1 padding caps the input at the key size in bytes minus 11, for example 245 bytes
		// for a 2048-bit key.
		return BASE64.encoder(cipher.doFinal(plain.getBytes("UTF-8")));
	}
}
