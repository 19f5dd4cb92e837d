package com.fenlazo.encryptionutil;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;

/** Signs a card-service request: HMAC-SM3 under the sign key of the bytes given in hex, as hex. */
public class SignUtil {
	public static String sign(String key, String hexData) {
		HMac mac = new HMac(new SM3Digest());
		mac.init(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
		byte[] data = Hex.decode(hexData);
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return Hex.toHexString(out);
	}
}
