/*
 * Runs the camera scan loop. startScanning opens the shared MainActivity.cameraManager only when
 * the tab has been told it has focus, the preview surface exists and the fragment is resumed.
 * OnWindowsFocus, onResume and surfaceCreated each retry it, so whichever of them comes last
 * starts the camera. Frames are asked for one at a time: a frame with no code asks for the next,
 * and a decoded frame ends the loop. It then vibrates, saves the scan to history as the settings
 * allow, and shows the result. onPause releases the camera.
 */
package com.google.zxing.client.android;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The Scan tab: shows the camera preview and decodes its frames one at a time until one holds a
 * code, then shows that code's result.
 */
public class ScanFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceHolder mHolder = null;
	/**
	 * Never reset once set; only the surface and the resumed state come and go.
	 */
	private boolean mFocused = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scan_layout, container, false);
		((SurfaceView) view.findViewById(R.id.preview_view)).getHolder().addCallback(this);
		return view;
	}

	/** Called as soon as the tab is committed, before it is attached: scanning may begin. */
	public void OnWindowsFocus() {
		mFocused = true;
		startScanning();
	}

	@Override
	public void onResume() {
		super.onResume();
		startScanning();
	}

	@Override
	public void onPause() {
		// stopPreview clears the one-shot callback before the camera is released, so no frame is
		// delivered after the pause.
		MainActivity.cameraManager.stopPreview();
		MainActivity.cameraManager.closeDriver();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startScanning();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}

	private void startScanning() {
		if (!mFocused || mHolder == null || !isResumed()) {
			return;
		}
		try {
			MainActivity.cameraManager.openDriver(mHolder);
			MainActivity.cameraManager.startPreview();
			MainActivity.cameraManager.requestPreviewFrame(this);
		} catch (IOException e) {
			Log.e("ScanFragment", "Camera could not be opened", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					MainActivity.cameraManager.buildLuminanceSource(data))));
		} catch (NotFoundException e) {
			// No code in this frame: the one-shot callback is set again. Without this the preview
			// keeps running but no further frame is decoded.
			MainActivity.cameraManager.requestPreviewFrame(this);
			return;
		}
		MainActivity activity = (MainActivity) getActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Both settings are read with true as the default, the state a fresh install starts in.
		if (prefs.getBoolean(PreferencesFragment.KEY_VIBRATE, true)) {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
		}
		if (prefs.getBoolean(PreferencesFragment.KEY_HISTORY, true)) {
			new HistoryManager(activity).addHistoryItem(result);
		}
		activity.showScanResultAd();
		activity.showResult(ResultFragment.newInstance(activity, result));
	}
}
