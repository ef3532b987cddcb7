/*
 * Robolectric tests of the main screen, plus the helpers the history tests reuse. The helpers
 * drive the main looper, find whichever fragment fills the container, and play the camera's part:
 * they fire the surface callback and feed a drawn NV21 frame to the one-shot preview callback. The
 * tests cover the tab bar and its tinting, each tab's screen, a URL scan and a plain-text scan
 * from end to end, and the vibrate and history settings.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.client.android.history.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The four tab buttons in bar order; assertTinted checks every one of them.
	 */
	private static final int[] TABS = { R.id.scan_radiobtn, R.id.img_radiobtn, R.id.history_radiobtn, R.id.set_radiobtn };

	/** Launches the main screen as the launcher does and lets its 500 ms delay pass. */
	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		// idleFor moves the clock of the paused main looper forward, running tasks posted up to
		// 500 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return activity;
	}

	static void idle() {
		// Runs tasks already due, such as pending fragment transactions, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object shown(MainActivity activity) {
		// Result fragments live in the support manager and the tabs in the platform one; the
		// support manager is checked first, so a result wins while both hold a fragment.
		Object result = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return result != null ? result : activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Only the given tab has the pressed color, on its word and its icon. */
	static void assertTinted(MainActivity activity, int tab) {
		for (int id : TABS) {
			int color = activity.getResources().getColor(id == tab ? R.color.tab_press_color : R.color.tab_normal_color);
			Button button = (Button) activity.findViewById(id);
			assertEquals(color, button.getCurrentTextColor());
			// Index 1 of getCompoundDrawables is the top drawable, the tab icon, which must carry
			// a MULTIPLY filter in the same color as the text.
			assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY), button.getCompoundDrawables()[1].getColorFilter());
		}
	}

	/**
	 * Sends a DOWN then an UP event, as a real key press does, then idles so the fragment change
	 * is done before the caller checks.
	 */
	static void pressBack(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The button row on screen, as its words. */
	static String buttons(View view) {
		StringBuilder words = new StringBuilder();
		for (int row : new int[] { R.id.button_2_layout, R.id.button_3_layout, R.id.button_4_layout }) {
			ViewGroup group = (ViewGroup) view.findViewById(row);
			// A hidden row adds nothing, and inside the shown row only visible children count, so
			// a two-button result reads "Open Share".
			for (int i = 0; group.getVisibility() == View.VISIBLE && i < group.getChildCount(); i++) {
				if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
					words.append(((TextView) group.getChildAt(i)).getText()).append(' ');
				}
			}
		}
		return words.toString().trim();
	}

	/** Gives the scan tab its surface, so that it opens the camera. */
	static Camera openCamera(MainActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Calling surfaceCreated on each registered callback lets startScanning in
			// ScanFragment pass its surface check and open the camera.
			callback.surfaceCreated(holder);
		}
		// Reads the private camera field, so the test drives the same Camera object the app
		// opened.
		return ReflectionHelpers.getField(MainActivity.cameraManager, "camera");
	}

	static void showFrame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is drawn at the preview size because buildLuminanceSource reads that size;
		// invokePreviewCallback fires the one-shot callback the scan tab set.
		shadowOf(camera).invokePreviewCallback(Codes.frame(text, size.width, size.height));
		idle();
	}

	@Test
	public void startShowsTheScanTab() {
		MainActivity activity = launch();
		assertEquals("Scan Image History Settings", ((Button) activity.findViewById(R.id.scan_radiobtn)).getText() + " "
				+ ((Button) activity.findViewById(R.id.img_radiobtn)).getText() + " "
				+ ((Button) activity.findViewById(R.id.history_radiobtn)).getText() + " "
				+ ((Button) activity.findViewById(R.id.set_radiobtn)).getText());
		assertTrue(shown(activity) instanceof ScanFragment);
		assertTinted(activity, R.id.scan_radiobtn);
	}

	@Test
	public void tabsShowTheirScreens() {
		MainActivity activity = launch();
		activity.findViewById(R.id.history_radiobtn).performClick();
		idle();
		assertTrue(shown(activity) instanceof HistoryFragment);
		assertTinted(activity, R.id.history_radiobtn);

		activity.findViewById(R.id.set_radiobtn).performClick();
		idle();
		PreferenceScreen settings = ((PreferencesFragment) shown(activity)).getPreferenceScreen();
		assertEquals(2, settings.getPreferenceCount());
		assertTrue(((CheckBoxPreference) settings.getPreference(0)).isChecked());
		assertTrue(((CheckBoxPreference) settings.getPreference(1)).isChecked());
		assertTinted(activity, R.id.set_radiobtn);

		activity.findViewById(R.id.img_radiobtn).performClick();
		// The Image tab starts a pick of an external image instead of showing a fragment.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		assertTinted(activity, R.id.img_radiobtn);
	}

	@Test
	public void scanningAUrlShowsItsResult() throws Exception {
		MainActivity activity = launch();
		showFrame(openCamera(activity), "http://example.com/page");

		View result = ((ResultFragment) shown(activity)).getView();
		assertEquals("http://example.com/page", text(result, R.id.result_code));
		String message = text(result, R.id.result_message);
		assertTrue(message, message.startsWith("Format: QR_CODE\nType: URI\nTime: "));
		assertEquals("Open Share", buttons(result));
		assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
		// Index 0 is the newest scan, so the URL just scanned comes first in history.
		assertEquals("http://example.com/page", new HistoryManager(activity).buildHistoryItem(0).getResult().getText());

		ViewGroup row = (ViewGroup) result.findViewById(R.id.button_2_layout);
		// Child 0 of the two-button row is Open; clicking it starts WebActivity with the URL and
		// the check flag set.
		row.getChildAt(0).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://example.com/page", open.getStringExtra("url"));
		assertTrue(open.getBooleanExtra("openUrl", false));

		pressBack(activity);
		// After Back no support fragment remains, so the scan tab is on screen again.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		assertTrue(shown(activity) instanceof ScanFragment);
		assertTinted(activity, R.id.scan_radiobtn);
	}

	@Test
	public void scanningRules() throws Exception {
		MainActivity activity = launch();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(PreferencesFragment.KEY_VIBRATE, false).putBoolean(PreferencesFragment.KEY_HISTORY, false).commit();
		Camera camera = openCamera(activity);

		// A frame with no code asks for the next one.
		Camera.PreviewCallback scanTab = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		camera.setOneShotPreviewCallback(null);
		Camera.Size size = camera.getParameters().getPreviewSize();
		scanTab.onPreviewFrame(Codes.frame(null, size.width, size.height), camera);
		assertNotNull(ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
		assertTrue(shown(activity) instanceof ScanFragment);

		showFrame(camera, "plain words");
		View result = ((ResultFragment) shown(activity)).getView();
		assertTrue(text(result, R.id.result_message).contains("Type: TEXT"));
		assertEquals("Share Search", buttons(result));
		// With both settings off, nothing vibrates and the history table stays empty.
		assertFalse(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
		assertNull(new HistoryManager(activity).buildHistoryItem(0));
	}
}
