/*
 * Encodes text as a QR code of the given pixel size, fills a bitmap with black and white pixels,
 * and may draw a logo over the centre. It saves the result as JPEG to filePath and reports success
 * as a boolean.
 */
package com.dalrora.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QRCodeUtil {
	/**
	 * 生成带 logo 的二维码并以 JPEG 写入 filePath
	 *
	 * @return 是否写成功
	 */
	public static boolean createQRImage(String content, int width, int height, Bitmap logo, String filePath) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 高纠错级别，中间盖上 logo 仍可识别
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// The quiet zone is 2 modules wide instead of ZXing's default of 4.
			hints.put(EncodeHintType.MARGIN, 2);
			// The matrix is scaled to width by height, and encoding failures land in the catch
			// below.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are stored row by row, so (x=3, y=2) in a 100-wide image sits at
					// index 203.
					pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null) {
				// logo 占二维码宽高的 1/5，居中
				int w = width / 5, h = height / 5;
				new Canvas(bitmap).drawBitmap(logo, null,
						new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
			}
			FileOutputStream out = new FileOutputStream(filePath);
			// JPEG has no alpha, and quality 100 keeps the module edges as sharp as JPEG allows.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
