/*
 * Stores each scan as one row and reads the rows back as HistoryItems. Each method opens the
 * database through the helper and closes it before returning. Rows are ordered by the
 * autoincrement id, newest first, so list positions count from the latest scan.
 */
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

/** Keeps the scans (text, format, time) in an SQLite table; the lists show them newest first. */
public final class HistoryManager {

	public static final int MAX_ITEMS = 500;
	private static final String TABLE = "history";
	private static final String[] COLUMNS = { "text", "format", "timestamp" };

	private final SQLiteOpenHelper helper;

	public HistoryManager(Activity activity) {
		helper = new DBHelper(activity);
	}

	public void addHistoryItem(Result result) {
		ContentValues values = new ContentValues();
		values.put("text", result.getText());
		values.put("format", result.getBarcodeFormat().toString());
		values.put("timestamp", result.getTimestamp());
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.insert(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	/** Every scan, newest first. */
	public List<HistoryItem> buildHistoryItems() {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Sorting by id rather than timestamp keeps insertion order even when two scans share a
		// time.
		Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "id DESC");
		try {
			while (cursor.moveToNext()) {
				// Raw bytes and points are not stored, so a rebuilt Result carries null for both
				// and no metadata; its format is parsed back with valueOf from the stored name.
				items.add(new HistoryItem(new Result(cursor.getString(0), null, null,
						BarcodeFormat.valueOf(cursor.getString(1)), cursor.getLong(2))));
			}
		} finally {
			cursor.close();
			db.close();
		}
		return items;
	}

	/** The scan at this place in the newest-first order, or null where there is none. */
	public HistoryItem buildHistoryItem(int number) {
		List<HistoryItem> items = buildHistoryItems();
		// With three scans, number 2 is the oldest and 3 gives null.
		return number < items.size() ? items.get(number) : null;
	}

	/** Keeps only the newest MAX_ITEMS scans. */
	public void trimHistory() {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// The subquery picks the ids of the newest MAX_ITEMS rows and every other row is
			// deleted; with 502 rows, the two oldest go.
			db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE
					+ " ORDER BY id DESC LIMIT ?)", new Object[] { MAX_ITEMS });
		} finally {
			db.close();
		}
	}

	private static final class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, "history.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, format TEXT, timestamp INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
