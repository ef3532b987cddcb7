package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/** Opens the back camera on a surface, runs its preview and hands out single preview frames. */
public final class CameraManager {

	/**
	 * Null while closed. startPreview, requestPreviewFrame and buildLuminanceSource expect it
	 * open, while stopPreview and closeDriver accept it closed.
	 */
	private Camera camera = null;

	public CameraManager(Context context) {
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Opens the first back-facing camera; a second openDriver reuses it and only moves the
			// display.
			camera = Camera.open();
		}
		camera.setPreviewDisplay(holder);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		camera.startPreview();
	}

	public synchronized void stopPreview() {
		if (camera != null) {
			// Clears the pending one-shot callback so that no frame is delivered after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
	}

	/** The next preview frame goes to the callback, once. */
	public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
		camera.setOneShotPreviewCallback(callback);
	}

	/** Wraps a preview frame (NV21: its luminance comes first) at the camera's preview size. */
	public synchronized PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
		// At 640 by 480 the first 307,200 bytes are luminance; the whole frame is used, not
		// mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		return new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width,
				size.height, false);
	}
}
