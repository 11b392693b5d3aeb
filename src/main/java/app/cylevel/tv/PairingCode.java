/*
 * Builds a pairing URL from a base URL and a device ID, then encodes it as a QR code with ZXing,
 * either as a module matrix or as a square bitmap.
 */
package app.cylevel.tv;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;
import java.util.Locale;

public final class PairingCode {
	public static String url(String beamerUrl, String deviceId) {
		// Accepts exactly six colon-separated pairs of hex digits, such as "a1:b2:c3:d4:e5:f6",
		// which becomes "A1:B2:C3:D4:E5:F6" in the URL.
		if (!deviceId.matches("[A-Fa-f0-9]{2}(:[A-Fa-f0-9]{2}){5}"))
			throw new IllegalArgumentException("Invalid device ID");
		return beamerUrl + "/#portal?device=" + deviceId.toUpperCase(Locale.ROOT);
	}

	public static BitMatrix matrix(String value, int size) throws WriterException {
		// Width and height are both size, and the margin hint asks for a quiet border of 4 modules
		// around the code.
		return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size,
			Collections.singletonMap(EncodeHintType.MARGIN, 4));
	}

	public static Bitmap bitmap(String value, int size) throws WriterException {
		BitMatrix matrix = matrix(value, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++)
				pixels[y * size + x] = matrix.get(x, y) ? 0xff101014 : 0xffffffff;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		return bitmap;
	}
}
