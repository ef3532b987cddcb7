/*
 * Robolectric tests of the two ways into history: the History tab inside MainActivity and the
 * standalone HistoryActivity. Scans are written straight through HistoryManager rather than the
 * camera. The tests then check the newest-first order, that a tapped row shows its own scan, where
 * Back returns to, and what an index past the end does.
 */
package com.google.zxing.client.android;

import static com.google.zxing.client.android.MainActivityTest.idle;
import static com.google.zxing.client.android.MainActivityTest.launch;
import static com.google.zxing.client.android.MainActivityTest.shown;
import static com.google.zxing.client.android.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryActivity;
import com.google.zxing.client.android.history.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Writes a QR_CODE scan straight into the table, skipping the camera and the settings.
	 */
	private static void scan(Activity activity, String text) {
		new HistoryManager(activity).addHistoryItem(new Result(text, null, null, BarcodeFormat.QR_CODE));
	}

	/**
	 * Joins the toString values of the adapter items, each followed by a semicolon, so two rows
	 * read "newer;older;".
	 */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(list.getAdapter().getItem(i)).append(';');
		}
		return rows.toString();
	}

	@Test
	public void historyTabListsScansNewestFirst() {
		MainActivity activity = launch();
		activity.findViewById(R.id.history_radiobtn).performClick();
		idle();
		ListView list = ((HistoryFragment) shown(activity)).getListView();
		assertEquals("The history is empty", ((TextView) list.getEmptyView()).getText().toString());

		// The tab's list is built only when its fragment is created, so the scans are added while
		// another tab is shown and History is opened again to see them.
		activity.findViewById(R.id.scan_radiobtn).performClick();
		idle();
		scan(activity, "older");
		scan(activity, "newer");
		activity.findViewById(R.id.history_radiobtn).performClick();
		idle();
		list = ((HistoryFragment) shown(activity)).getListView();
		assertEquals("newer;older;", rows(list));

		// Position 1 is the second newest scan, "older".
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("older", text(((ResultFragment) shown(activity)).getView(), R.id.result_code));
		// Back from a result opened from history returns to the History tab, tinted as the
		// selected one.
		MainActivityTest.pressBack(activity);
		assertTrue(shown(activity) instanceof HistoryFragment);
		MainActivityTest.assertTinted(activity, R.id.history_radiobtn);
	}

	@Test
	public void historyActivityOpensTheTappedScan() {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		scan(history, "older");
		scan(history, "http://example.com");
		// A second HistoryActivity is built because the first one built its list before the scans
		// existed.
		history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals("http://example.com;older;", rows(history.getListView()));

		history.getListView().performItemClick(null, 1, 1);
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("ITEM_NUMBER", -1));
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, open).setup().get();
		assertEquals("older", ((TextView) result.findViewById(R.id.result_code)).getText().toString());
		String message = ((TextView) result.findViewById(R.id.result_message)).getText().toString();
		assertTrue(message, message.startsWith("Format: QR_CODE\nType: TEXT\nTime: "));
		assertEquals("Share Search", MainActivityTest.buttons(result.getWindow().getDecorView()));

		// Index 2 is past the two stored scans, where buildHistoryItem gives null; the result
		// screen then finishes at once.
		open.putExtra("ITEM_NUMBER", 2);
		assertTrue(Robolectric.buildActivity(ResultActivity.class, open).setup().get().isFinishing());
	}
}
