/*
 * Checks ResultActivity's screen, reached as ScanImgActivity opens it. The open helper writes a
 * one-code picture, lets ScanImgActivity decode it, and builds ResultActivity from the intent it
 * started. The menu helper taps menu_btn, then an entry in the latest popup window. The test
 * covers the share button, the about dialog, the rate, contact and scan entries, and the back
 * button.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The result screen as ScanImgActivity opens it for a picture that reads whole. */
	private ResultActivity open() throws Exception {
		File file = Codes.png(folder.getRoot(), new int[] { 200 }, "some words");
		Intent crop = new Intent().setData(Uri.fromFile(file)).putExtra("data", file.getPath());
		ScanImgActivity scan = Robolectric.buildActivity(ScanImgActivity.class, crop).setup().get();
		// Reusing the started intent keeps the extras exactly as ScanImgActivity set them.
		return Robolectric.buildActivity(ResultActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
	}

	/** Opens the popup menu and taps one of its entries. */
	private static void menu(ResultActivity activity, int entry) {
		activity.findViewById(R.id.menu_btn).performClick();
		// The popup is found through the application shadow, since its window is not among the
		// activity's views.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	@Test
	public void resultScreenActions() throws Exception {
		ResultActivity activity = open();
		assertEquals("some words", ((TextView) activity.findViewById(R.id.result_code)).getText().toString());
		String message = ((TextView) activity.findViewById(R.id.result_message)).getText().toString();
		// Time varies between runs, so the pattern accepts any non-empty text on that line.
		assertTrue(message, message.matches("Format: QR_CODE\nType: TEXT\nTime: .+\nMetadata: L\n"));

		activity.findViewById(R.id.share_btn).performClick();
		// Sharing goes through a chooser, so the ACTION_SEND intent sits inside EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("some words", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(activity, R.id.about_btn);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.close_btn).performClick();
		// The close button dismisses the about dialog.
		assertFalse(about.isShowing());

		menu(activity, R.id.rate_btn);
		assertEquals("http://play.google.com/store/apps/details?id=com.google.zxing.client.android",
				shadowOf(activity).getNextStartedActivity().getDataString());
		menu(activity, R.id.contact_btn);
		assertEquals("mailto:feedback@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
		// The scan entry closes the result screen.
		menu(activity, R.id.scan_btn);
		assertTrue(activity.isFinishing());

		// A fresh screen, because the previous one is already finishing.
		activity = open();
		activity.findViewById(R.id.back_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
