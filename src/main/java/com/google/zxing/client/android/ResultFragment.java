/*
 * Builds a result screen in two stages. newInstance parses the Result into a handler, stores that
 * handler in DataManager and writes the display texts into the arguments. Later, onCreateView
 * reads those texts back and takes its buttons from whatever handler DataManager holds by then. A
 * newer newInstance call therefore replaces the handler that an earlier fragment's views use.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.result.ResultButtonListener;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

/**
 * Shows one result in the main screen, as ResultActivity does: its text, a summary of format,
 * type, time and metadata, and the buttons of the handler held by DataManager.
 */
public class ResultFragment extends Fragment implements View.OnClickListener {

	/**
	 * Metadata keys outside this set, such as orientation, are left out of the summary.
	 */
	private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(
			ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE,
			ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);
	/**
	 * Parallel to SUMMARY_LABELS: the label at index i goes before the argument stored under key
	 * i, so both arrays must keep the same order and length.
	 */
	private static final String[] SUMMARY_KEYS = { "format_text", "type_text", "time_text", "meta_text" };
	private static final int[] SUMMARY_LABELS = { R.string.msg_default_format, R.string.msg_default_type,
			R.string.msg_default_time, R.string.msg_default_meta };
	/**
	 * Rows for two, three and four buttons, in that order, so n buttons map to index n - 2.
	 */
	private static final int[] BUTTON_ROWS = { R.id.button_2_layout, R.id.button_3_layout, R.id.button_4_layout };

	/** Makes the result's handler, hands it to DataManager and puts the texts in the arguments. */
	public static ResultFragment newInstance(Activity activity, Result result) {
		ResultHandler handler = ResultHandlerFactory.makeResultHandler(activity, result);
		DataManager.getInstance().setHandler(handler);
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Bundle args = new Bundle();
		args.putString("format_text", result.getBarcodeFormat().toString());
		args.putString("type_text", handler.getType().toString());
		args.putString("time_text", formatter.format(new Date(result.getTimestamp())));
		Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
		// meta_text is stored only when at least one displayable entry exists; otherwise the key
		// is absent and onCreateView skips that line.
		if (metadata != null) {
			StringBuilder metadataText = new StringBuilder(20);
			for (Map.Entry<ResultMetadataType, Object> entry : metadata.entrySet()) {
				if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
					metadataText.append(entry.getValue()).append('\n');
				}
			}
			if (metadataText.length() > 0) {
				// Drops the trailing newline, so the two values Q and US become "Q\nUS".
				metadataText.setLength(metadataText.length() - 1);
				args.putString("meta_text", metadataText.toString());
			}
		}
		args.putString("contents_text", handler.getDisplayContents().toString());
		ResultFragment fragment = new ResultFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.result_layout, container, false);
		Bundle args = getArguments();
		((ImageView) view.findViewById(R.id.result_img)).setImageResource(R.drawable.launcher_icon);
		((TextView) view.findViewById(R.id.result_code)).setText(args.getString("contents_text"));
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < SUMMARY_KEYS.length; i++) {
			// Absent keys are skipped, so a result with no displayable metadata gets three lines:
			// format, type and time.
			if (args.containsKey(SUMMARY_KEYS[i])) {
				message.append(getString(SUMMARY_LABELS[i])).append(' ').append(args.getString(SUMMARY_KEYS[i])).append('\n');
			}
		}
		((TextView) view.findViewById(R.id.result_message)).setText(message);

		// The row with as many buttons as the handler has actions; any other count uses the first.
		ResultHandler handler = DataManager.getInstance().getHandler();
		int count = handler.getButtonCount();
		for (int row : BUTTON_ROWS) {
			view.findViewById(row).setVisibility(View.GONE);
		}
		// A URI handler has 2 actions and gets button_2_layout; a count of 3 would pick index 1,
		// button_3_layout.
		ViewGroup row = (ViewGroup) view.findViewById(count == 3 || count == 4 ? BUTTON_ROWS[count - 2] : BUTTON_ROWS[0]);
		row.setVisibility(View.VISIBLE);
		// The i < 4 bound stops at the four children of the widest row.
		for (int i = 0; i < count && i < 4; i++) {
			TextView button = (TextView) row.getChildAt(i);
			button.setVisibility(View.VISIBLE);
			button.setText(handler.getButtonText(i));
			button.setOnClickListener(new ResultButtonListener(handler, i));
		}

		view.findViewById(R.id.menu_btn).setVisibility(View.GONE);
		view.findViewById(R.id.share_btn).setOnClickListener(this);
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_btn) {
			// The handler is looked up in DataManager at click time.
			DataManager.getInstance().getHandler().shareContents();
		} else {
			// The back button does what the Back key does in the main screen.
			getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}
}
