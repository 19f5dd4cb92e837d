package com.fenlazo.encryptionutil;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;

/** Encrypts a field for the card service: SM4 (ECB, PKCS7) under a key given in hex, as hex. */
public class CryptUtil {
	public static String encrypt(String key, String plain) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
		cipher.init(true, new KeyParameter(Hex.decode(key)));
		byte[] in = plain.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int length = cipher.processBytes(in, 0, in.length, out, 0);
		length += cipher.doFinal(out, length);
		return Hex.toHexString(out, 0, length);
	}
}
