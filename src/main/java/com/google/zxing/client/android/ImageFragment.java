/*
 * Loads a picked picture, tries to read a QR code from all of it, and either shows the result or
 * passes the picture on for cropping. onCreateView must run first: it decodes the file into
 * mBitmap, which onActivityCreated then hands to decode.
 */
package com.google.zxing.client.android;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

/**
 * Shows a picked picture (argument "data" its path, "uri" its Uri) and decodes the whole of it.
 * When it holds no readable code, ScanImgActivity lets the user crop around the code.
 */
public class ImageFragment extends Fragment {

	private Bitmap mBitmap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// decodeFile gives null when the path cannot be read as an image; decode then returns null
		// as well, so the crop screen opens.
		mBitmap = BitmapFactory.decodeFile(getArguments().getString("data"));
		ImageView view = new ImageView(getActivity());
		view.setImageBitmap(mBitmap);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Result result = decode(mBitmap);
		if (result != null) {
			((MainActivity) getActivity()).showResult(ResultFragment.newInstance(getActivity(), result));
			return;
		}
		Intent intent = new Intent(getActivity(), ScanImgActivity.class);
		intent.setData((Uri) getArguments().getParcelable("uri"));
		intent.putExtra("data", getArguments().getString("data"));
		startActivity(intent);
	}

	private static Result decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, row after row with a stride equal to the width, so a 100 by 80
		// picture fills 8000 entries.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		// Tells the QR reader which character set to use for byte-mode text.
		hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (ReaderException e) {
			// ReaderException covers not found, checksum and format failures alike; each counts as
			// no code here.
			return null;
		}
	}
}
