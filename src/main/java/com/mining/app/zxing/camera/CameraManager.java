package com.mining.app.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera (old Camera API) on the preview surface, keeps the framing rectangle
 * sized to the screen, starts and stops the preview and hands single preview frames to a Handler.
 * The screen is portrait and the camera landscape: the preview is turned by 90 degrees and frames
 * are turned the same way before decoding (see DecodeHandler).
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Camera.Size previewSize;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;

	/** Gives a frame once to the Handler set by requestPreviewFrame: arg1 width, arg2 height, obj the data. */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewSize.width, previewSize.height, data)
						.sendToTarget();
				previewHandler = null;
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context.getApplicationContext());
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/** Opens the camera and shows its preview on the holder's surface. */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			previewSize = bestPreviewSize(parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			camera.setParameters(parameters);
			camera.setDisplayOrientation(90);
			framingRect = null;
			framingRectInPreview = null;
		}
	}

	/** Releases the camera. */
	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/** The next preview frame goes to the handler as the message what. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** The square on the screen where the code is to be held, 3/4 of the screen's width; null while no camera is open. */
	public Rect getFramingRect() {
		if (framingRect == null && camera != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int side = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
			int left = (dm.widthPixels - side) / 2;
			int top = (dm.heightPixels - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/** The framing rectangle in the turned (portrait) preview frame's pixels. */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null && getFramingRect() != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			Rect rect = new Rect(framingRect);
			rect.left = rect.left * previewSize.height / dm.widthPixels;
			rect.right = rect.right * previewSize.height / dm.widthPixels;
			rect.top = rect.top * previewSize.width / dm.heightPixels;
			rect.bottom = rect.bottom * previewSize.width / dm.heightPixels;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/** The part of a turned frame (width x height) inside the framing rectangle. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
				rect.width(), rect.height(), false);
	}

	/** The supported size nearest to the screen's shape, the larger one when two are as near. */
	private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screenRatio = (float) Math.max(dm.widthPixels, dm.heightPixels)
				/ Math.min(dm.widthPixels, dm.heightPixels);
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			float diff = Math.abs((float) size.width / size.height - screenRatio);
			if (best == null || diff < bestDiff - 0.01f
					|| (diff < bestDiff + 0.01f && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}
}
