/*
 * Drives MainActivity's Image tab and ScanImgActivity under Robolectric, using PNGs that Codes.png
 * writes into a temporary folder. The pick helper clicks the tab, answers the gallery request it
 * started with RESULT_OK and the given intent, then idles the main looper. A one-code picture goes
 * straight to ResultFragment. A two-code picture is handed to ScanImgActivity, where a drag over
 * one code sends that code's text to ResultActivity. The launch, idle, shown and text helpers are
 * shared with MainActivityTest.
 */
package com.google.zxing.client.android;

import static com.google.zxing.client.android.MainActivityTest.idle;
import static com.google.zxing.client.android.MainActivityTest.launch;
import static com.google.zxing.client.android.MainActivityTest.shown;
import static com.google.zxing.client.android.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.zxing.client.android.history.HistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {

	/**
	 * Each test gets a fresh directory for its generated pictures, deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Picks the picture through the Image tab, as the gallery answers. */
	private static void pick(MainActivity activity, Intent answer) {
		activity.findViewById(R.id.img_radiobtn).performClick();
		// receiveResult finds the request code by matching the intent the click started, so the
		// answer reaches the pending request.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		// Runs pending main-looper work so the screen switch has happened before the caller
		// asserts.
		idle();
	}

	@Test
	public void pickedPictureShowsItsResult() throws Exception {
		File file = Codes.png(folder.getRoot(), new int[] { 200 }, "picked code");
		MainActivity activity = launch();
		pick(activity, new Intent().setData(Uri.fromFile(file)));
		ResultFragment result = (ResultFragment) shown(activity);
		assertEquals("picked code", text(result.getView(), R.id.result_code));
		// Back from the result returns to the scan tab.
		result.getView().findViewById(R.id.back_btn).performClick();
		idle();
		assertTrue(shown(activity) instanceof ScanFragment);

		// RESULT_OK with no intent stays on the scan tab and tints its button.
		pick(activity, null);
		assertTrue(shown(activity) instanceof ScanFragment);
		MainActivityTest.assertTinted(activity, R.id.scan_radiobtn);

		// A content Uri that cannot be opened ends in a toast rather than a result screen.
		pick(activity, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("The picture could not be opened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureThatDoesNotReadWholeIsCropped() throws Exception {
		File file = Codes.png(folder.getRoot(), new int[] { 120, 140 }, "left code", "right code");
		MainActivity activity = launch();
		pick(activity, new Intent().setData(Uri.fromFile(file)));
		// Instead of a result, MainActivity starts the crop screen.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanImgActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), crop.getData());
		// The crop screen receives both the Uri and the file path under "data".
		assertEquals(file.getPath(), crop.getStringExtra("data"));

		// Builds the crop screen from the very intent MainActivity fired.
		ScanImgActivity scan = Robolectric.buildActivity(ScanImgActivity.class, crop).setup().get();
		idle();
		ImageView view = (ImageView) scan.findViewById(R.id.cropImageView);
		assertNotNull(view.getDrawable());

		// Drag the frame over the left code.
		float[] frame = { 0, 0, 120, 120 };
		// The frame is in picture pixels. mapPoints turns it into view coordinates, since touches
		// arrive in view space and CropImageView maps them back through the inverted image matrix.
		view.getImageMatrix().mapPoints(frame);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, frame[0], frame[1], 0));
		// Only DOWN and UP are needed. Any non-DOWN event sets the crop rect, here spanning
		// picture pixels 0..120 on both axes.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, frame[2], frame[3], 0));
		// Runs main-looper work that falls due within the next second, so work posted by the drag
		// has run before the result is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent result = shadowOf(scan).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("left code", result.getStringExtra("contents_text"));
		assertEquals("QR_CODE", result.getStringExtra("format_text"));
		assertEquals("TEXT", result.getStringExtra("type_text"));
		assertNotNull(result.getStringExtra("time_text"));
		// The crop screen finishes once it has handed off the result.
		assertTrue(scan.isFinishing());
	}

	@Test
	public void cropScreenRules() throws Exception {
		File file = Codes.png(folder.getRoot(), new int[] { 200 }, "whole code");
		Intent crop = new Intent().setData(Uri.fromFile(file)).putExtra("data", file.getPath());
		ScanImgActivity scan = Robolectric.buildActivity(ScanImgActivity.class, crop).setup().get();
		// A picture that reads whole skips the frame: ScanImgActivity starts the result at once
		// and finishes.
		assertEquals("whole code", shadowOf(scan).getNextStartedActivity().getStringExtra("contents_text"));
		assertTrue(scan.isFinishing());

		// setData changes the same intent, so "data" still holds the earlier path while the Uri
		// points at no file. The toolbar buttons must work even though the picture fails to load.
		scan = Robolectric.buildActivity(ScanImgActivity.class, crop.setData(Uri.fromFile(new File("missing.png")))).setup().get();
		scan.findViewById(R.id.history_btn).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		scan.findViewById(R.id.back_btn).performClick();
		assertTrue(scan.isFinishing());
	}
}
