/*
 * Lets the user choose a region of an image, decodes a QR code from it and passes the result to
 * ResultActivity. When the crop view reports the image loaded, the whole bitmap is decoded once.
 * After that, a one-second task started in onResume copies the current crop rectangle into x, y,
 * width and height and decodes only that region until a result appears. scanningImage fills
 * mResult from the shared bitmap and region fields, and done forwards a non-null mResult and
 * finishes the activity; onPause removes the task.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.AdManager;
import com.google.zxing.App;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.history.HistoryActivity;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.isseiaoki.simplecropview.CropImageView;

import ads.support.ImageLoadListener;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Map;

public class ScanImgActivity extends Activity{
	
	private CropImageView mImageView = null;
	/**
	 * Bitmap taken from the crop view once loading succeeds; while it is null every decode attempt
	 * returns null, so the polling task simply keeps retrying.
	 */
	private Bitmap scanBitmap = null;
	/**
	 * Region to decode, treated as bitmap pixel coordinates; x and y stay 0 until the polling task
	 * copies a crop rectangle, so the first decode after loading covers the whole image.
	 */
	private int x=0;
	private int y=0;
	private int width;
	private int height;
	/**
	 * First decoded result; once it is set the polling task skips decoding and only calls done
	 * again.
	 */
	private Result mResult = null;
	private AdRequest adRequest = null;
	private AdView mAdView;
	/**
	 * Runs on the main thread through mHandler and re-posts itself every 1000 ms; the rectangle's
	 * float edges are truncated, e.g. a left edge of 12.7 becomes x 12.
	 */
	private Runnable mRunnable = new Runnable(){
		@Override
		public void run() {
			RectF rect = mImageView.getActualCropRect();
			if(mResult==null){
				
				x=(int)rect.left;
				y=(int)rect.top;
				width=(int)rect.width();
				height=(int)rect.height();
				mResult = scanningImage();
				done();	
			}else{
				done();
			}
			mHandler.postDelayed(mRunnable, 1000);
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdView.destroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the activity is not in the foreground; onResume queues the same
		// runnable again one second later.
		mHandler.removeCallbacks(mRunnable);
		mAdView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.postDelayed(mRunnable, 1000);
		mAdView.resume();
	}
	Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_img_layout);
		mImageView = (CropImageView) findViewById(R.id.cropImageView);
		mImageView.setCropMode(CropImageView.CropMode.FREE);
		// Passed on unchanged to ResultActivity as the data extra; stays the empty string when the
		// intent carries none.
		if(getIntent().hasExtra("data")){
			photo_path = getIntent().getStringExtra("data");
		}
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The intent's data URI is handed to the crop view; onSuccess decodes the full bitmap at
		// once, while onError leaves scanBitmap null so every polling attempt returns null.
		mImageView.a(getIntent().getData(), new ImageLoadListener() {
			@Override
			public void onSuccess() {
				scanBitmap = mImageView.getImageBitmap();
				width = scanBitmap.getWidth();
				height = scanBitmap.getHeight();
				mResult = scanningImage();
				done();	
			
			}
			@Override
			public void onError() {
			}
		});
		
		findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ScanImgActivity.this,HistoryActivity.class);
			startActivity(i);
			
			
		}
		});
		mAdView = (AdView) this.findViewById(R.id.adView);
		adRequest = new AdRequest.Builder()
		.addTestDevice("86D5AFA5633A5555287450196FA9EC09")
		.addTestDevice("E5DEBD6EF1F615CFEB0D84D2745D4A4C")
		.addTestDevice("48C6D5DE524A438038F8567AFCECB9CB")
		.addTestDevice("72585D5F90414815DF5173D4A355DF17")
		.addTestDevice("C5E97FC52B89D7E5534B0188EBC062D5")
		.addTestDevice("7C04C2F81F858037D2C44AC1C3CB21AE")
		.addTestDevice("8FB4C6929089412942609245ECFAEB53")
		.addTestDevice("BE0C21DB5DD1869CBA35F948ADA94BEB")
		.build();
		// The banner loads only when ads are enabled globally and this context's ad settings
		// enable ScanBanner; the listed devices are registered as test devices on the request.
		if(App.isAdEnable&&AdManager.getInstance().getAdBean(this).ScanBanner)
			mAdView.loadAd(adRequest);

	}
	/**
	 * Metadata keys whose values appear on the result screen; any other entries in the result's
	 * metadata map are dropped.
	 */
	private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES;
	static {
		DISPLAYABLE_METADATA_TYPES = EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
				ResultMetadataType.SUGGESTED_PRICE,
				ResultMetadataType.ERROR_CORRECTION_LEVEL,
				ResultMetadataType.POSSIBLE_COUNTRY);
	}
	private String photo_path = "";
	/**
	 * Does nothing until mResult is set; then it stores the result handler in the DataManager
	 * singleton, packs format, type, the short date and time of the result timestamp, metadata and
	 * contents into extras, starts ResultActivity and finishes.
	 */
	private void done() {
		if(null != mResult ){
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(ScanImgActivity.this, mResult);
		CharSequence displayContents = resultHandler.getDisplayContents();
		DataManager.getInstance().setHandler(resultHandler);		
		
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Intent i = new Intent(ScanImgActivity.this, ResultActivity.class);
		String format_text = mResult.getBarcodeFormat().toString();
		i.putExtra("format_text", format_text);
		i.putExtra("type_text", resultHandler.getType().toString());
		String formattedTime = formatter.format(new Date(mResult.getTimestamp()));
		i.putExtra("time_text", formattedTime);
		String meta_text = "";
		Map<ResultMetadataType,Object> metadata = mResult.getResultMetadata();
		if (metadata != null) {
			StringBuilder metadataText = new StringBuilder(20);
			for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) {
				if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
					metadataText.append(entry.getValue()).append('\n');
				}
			}
			// Drops the trailing newline, e.g. a single value M is appended as M plus a newline
			// and trimmed back to M; with no displayable entries the meta_text extra is left out.
			if (metadataText.length() > 0) {
				metadataText.setLength(metadataText.length() - 1);
				meta_text = metadataText.toString();
				i.putExtra("meta_text", meta_text);
			}
		}
		i.putExtra("contents_text", displayContents.toString());
		i.putExtra("data", photo_path);
		startActivity(i);
		mHandler.removeCallbacks(mRunnable);
		finish();
		}
	}
	

	/**
	 * Decodes a QR code from the x, y, width, height region of scanBitmap through a hybrid
	 * binarizer with the UTF8 character-set hint; it returns null when there is no bitmap or when
	 * decoding fails with a not-found, checksum or format error.
	 */
	public Result scanningImage() {
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); //设置二维码内容的编码
		if(scanBitmap==null){
			return null;
		}
		int[] pixels =new int[width*height];
		// Reads the region only when it lies inside the bitmap, packed with a row stride of width.
		// On an 800x600 bitmap a rect at x 100 with width 300 ends at 400 and is read as is. One
		// at x 100 with width 750 ends at 850, so the whole bitmap is read instead. The fallback
		// overwrites width and height but leaves x and y.
		if(y+height<=scanBitmap.getHeight()&&x+width<=scanBitmap.getWidth())
			scanBitmap.getPixels(pixels, 0, width, x, y, width, height);
		else {
			width = scanBitmap.getWidth();
			height = scanBitmap.getHeight();
			pixels = new int[width*height];
			scanBitmap.getPixels(pixels, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(),scanBitmap.getHeight());
		}
		
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		try {
			return reader.decode(binaryBitmap,hints);
		} 
		catch (NotFoundException e) {
			e.printStackTrace();
		} catch (ChecksumException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		}
		return null;
	}
}
