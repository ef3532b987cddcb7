/*
 * Shows the history as a plain list and opens ResultActivity with the index of the tapped row
 * rather than the scan itself.
 */
package com.google.zxing.client.android.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.zxing.client.android.ResultActivity;

/** Lists the scans newest first; a tap opens ResultActivity on that place in the list. */
public class HistoryActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<HistoryItem>(this, android.R.layout.simple_list_item_1,
				new HistoryManager(this).buildHistoryItems()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ResultActivity.class);
		// The position is an index into the newest-first order that buildHistoryItems and
		// buildHistoryItem share.
		intent.putExtra("ITEM_NUMBER", position);
		startActivity(intent);
	}
}
