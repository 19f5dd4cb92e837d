package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/** Encodes raw bytes (a binary ride code) as a QR code: each byte is one byte of the code's data. */
public class QrEncoder {
	public BitMatrix encode(byte[] content, BarcodeFormat format, int width, int height,
			Hashtable<EncodeHintType, Object> hints) throws WriterException {
		Hashtable<EncodeHintType, Object> byteHints = new Hashtable<>(hints);
		// ISO-8859-1 is the QR default: one char per byte, with no charset marker in the code
		byteHints.remove(EncodeHintType.CHARACTER_SET);
		return new QRCodeWriter().encode(new String(content, StandardCharsets.ISO_8859_1), format, width, height,
				byteHints);
	}
}
