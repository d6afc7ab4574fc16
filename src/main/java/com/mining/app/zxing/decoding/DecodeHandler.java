package com.mining.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrora.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mining.app.zxing.camera.CameraManager;

import java.util.Map;

/**
 * Decodes preview frames on the decode thread's looper. A found code goes to the result handler as
 * R.id.decode_succeeded (obj = Object[]{Result, Bitmap of the framed part}), else R.id.decode_failed.
 */
final class DecodeHandler extends Handler {

	private final Handler resultHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	DecodeHandler(Looper looper, Handler resultHandler, Map<DecodeHintType, Object> hints) {
		super(looper);
		this.resultHandler = resultHandler;
		reader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		}
	}

	/** Turns the landscape frame upright, then looks for a code inside the framing rectangle. */
	private void decode(byte[] data, int width, int height) {
		byte[] upright = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				upright[x * height + height - 1 - y] = data[y * width + x];
			}
		}
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(upright, height, width);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		if (result == null) {
			resultHandler.sendEmptyMessage(R.id.decode_failed);
			return;
		}
		byte[] grey = source.getMatrix();
		int[] pixels = new int[grey.length];
		for (int i = 0; i < grey.length; i++) {
			pixels[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		resultHandler.obtainMessage(R.id.decode_succeeded, new Object[] { result, bitmap }).sendToTarget();
	}
}
