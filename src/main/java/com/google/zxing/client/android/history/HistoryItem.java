package com.google.zxing.client.android.history;

import com.google.zxing.Result;

/** One scan kept in history. */
public final class HistoryItem {

	private final Result result;

	/**
	 * Made only from within the history package.
	 */
	HistoryItem(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	/** The history lists show the scanned text. */
	@Override
	public String toString() {
		return result.getText();
	}
}
