/*
 * Builds the list once, from the history table, when the tab's activity is created. A tap turns
 * the stored Result of that row into a ResultFragment, which MainActivity.showResult puts on
 * screen.
 */
package com.google.zxing.client.android;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;

/** The History tab: the scans' texts, newest first; a tap shows that scan's result. */
public class HistoryFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.history_empty));
		setListAdapter(new ArrayAdapter<HistoryItem>(getActivity(), android.R.layout.simple_list_item_1,
				new HistoryManager(getActivity()).buildHistoryItems()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter holds HistoryItem objects, so the item at the tapped position casts straight
		// back to one.
		HistoryItem item = (HistoryItem) l.getItemAtPosition(position);
		((MainActivity) getActivity()).showResult(ResultFragment.newInstance(getActivity(), item.getResult()));
	}
}
