package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws QR codes for the tests: as a camera preview frame, or side by side in a PNG file. */
final class Codes {

	private Codes() {
	}

	static BitMatrix qr(String text, int size) throws WriterException {
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
	}

	/** An NV21 frame of the given size: white, with the code in its top left corner. */
	static byte[] frame(String text, int width, int height) throws WriterException {
		// NV21 size is a luminance plane plus half as much chroma: 640 by 480 gives 460,800 bytes.
		byte[] data = new byte[width * height * 3 / 2];
		// Luminance 255 is white; the chroma bytes stay 255 as well.
		java.util.Arrays.fill(data, (byte) 255);
		if (text != null) {
			// The code fits the shorter side and is drawn only into the luminance plane, whose row
			// stride is width.
			BitMatrix code = qr(text, Math.min(width, height));
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						// Dark modules get luminance 0.
						data[y * width + x] = 0;
					}
				}
			}
		}
		return data;
	}

	/** A PNG file holding the codes side by side, top aligned, each as many pixels square as its size. */
	static File png(File dir, int[] sizes, String... texts) throws WriterException, IOException {
		int width = 0;
		int height = 0;
		for (int i = 0; i < texts.length; i++) {
			// Widths add and the height is the tallest: sizes 100 and 150 give 250 by 150.
			width += sizes[i];
			height = Math.max(height, sizes[i]);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// left moves past each code after it is drawn.
		for (int i = 0, left = 0; i < texts.length; left += sizes[i], i++) {
			BitMatrix code = qr(texts[i], sizes[i]);
			for (int y = 0; y < sizes[i]; y++) {
				for (int x = 0; x < sizes[i]; x++) {
					bitmap.setPixel(left + x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
		}
		File file = new File(dir, "codes.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality value; the file is always codes.png, so a second call
			// replaces it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
