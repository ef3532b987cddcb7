/*
 * Button 0 opens the parsed URI in WebActivity with checking asked for, and any other index shares
 * the contents; this order must match the labels passed to super.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.client.android.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

/** A URI: open it, after the safety check, or share it. */
public final class URIResultHandler extends ResultHandler {

	public URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.button_open, R.string.button_share);
	}

	@Override
	public void handleButtonPress(int index) {
		if (index == 0) {
			openUrl(((URIParsedResult) getResult()).getURI(), true);
		} else {
			shareContents();
		}
	}
}
