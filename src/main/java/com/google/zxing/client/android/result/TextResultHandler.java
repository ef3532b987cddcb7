package com.google.zxing.client.android.result;

import android.app.Activity;
import android.net.Uri;

import com.google.zxing.client.android.R;
import com.google.zxing.client.result.ParsedResult;

/** Every type but a URI: share the contents or search the web for them. */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.button_share, R.string.button_search);
	}

	@Override
	public void handleButtonPress(int index) {
		// Index 0 shares and any other index searches, in the order of the resources above.
		if (index == 0) {
			shareContents();
		} else {
			// The contents are percent-encoded as one query value and opened without the check.
			openUrl("https://www.google.com/search?q=" + Uri.encode(getDisplayContents().toString()), false);
		}
	}
}
