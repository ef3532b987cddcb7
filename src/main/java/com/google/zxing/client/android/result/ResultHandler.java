package com.google.zxing.client.android.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.WebActivity;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * The actions offered for one parsed result. Each subclass names its buttons with string
 * resources and performs them in handleButtonPress.
 */
public abstract class ResultHandler {

	private final Activity activity;
	private final ParsedResult result;
	/**
	 * String resource ids, one per button in button order; their count decides which row is shown.
	 */
	private final int[] buttons;

	/**
	 * Package-private: handlers are made through ResultHandlerFactory in this package.
	 */
	ResultHandler(Activity activity, ParsedResult result, int... buttons) {
		this.activity = activity;
		this.result = result;
		this.buttons = buttons;
	}

	final ParsedResult getResult() {
		return result;
	}

	public ParsedResultType getType() {
		return result.getType();
	}

	public CharSequence getDisplayContents() {
		return result.getDisplayResult();
	}

	public int getButtonCount() {
		return buttons.length;
	}

	/** The string resource that names the button at this index. */
	public int getButtonText(int index) {
		// The index must be below getButtonCount.
		return buttons[index];
	}

	public abstract void handleButtonPress(int index);

	/** Offers the contents to any app that takes text. */
	public final void shareContents() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Shares the display text, the same text shown on screen.
		intent.putExtra(Intent.EXTRA_TEXT, getDisplayContents().toString());
		// The chooser title is the literal "Share", not a resource.
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}

	/** Opens the URL in WebActivity, which checks it first when asked to. */
	final void openUrl(String url, boolean checkFirst) {
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("url", url);
		// WebActivity reads the check flag under the key openUrl.
		intent.putExtra("openUrl", checkFirst);
		activity.startActivity(intent);
	}
}
