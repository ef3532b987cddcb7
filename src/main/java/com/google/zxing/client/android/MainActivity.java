/*
 * Hosts a barcode scanner's four bottom tabs (scan, album image, history, settings) and swaps the
 * matching fragment into one container as tabs are tapped. onClick and onActivityResult pick the
 * next fragment, and SetFragmentColor highlights its tab. mLastFragment and resultFragment record
 * which tab a shown result came from so onKeyDown can go back to it. Banner and other ad calls
 * through Plugins follow the activity lifecycle and the chosen tab, and the camera manager is kept
 * in a static field for the activity's lifetime.
 */
package com.google.zxing.client.android;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.camera.CameraManager;
import com.smartads.Plugins;
import com.smartads.ads.AdBannerType;
import com.umeng.analytics.game.UMGameAgent;

public class MainActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Request code for the album picker; onActivityResult only handles results carrying this code.
	 */
	private final int CHOOSE_SMALL_PICTURE = 0;// 选择小图片
	private String photo_path = "";
	/**
	 * Static, so it is reachable through the class rather than an activity instance; it holds the
	 * manager built in onCreate until onDestroy sets it back to null.
	 */
	public static CameraManager cameraManager;
	
	private PreferencesFragment mPreferenceFragment = null;
	private ScanFragment mScanFragment = null;
	private ResultFragment resultFragment=null;
	private HistoryFragment mHistoryFragment = null;
	private ImageFragment mImageFragment = null;

	private Button mScanRadioBtn = null;
	private Button mImageRadioBtn = null;
	private Button mHistoryRadioBtn = null;
	private Button mSetRadioBtn = null;
	private ColorFilter mNormalColorFilter = null;
	private ColorFilter mPressColorFilter = null;
	private int mNormalColor = 0;
	private int mPressColor = 0;
	
	private boolean mAlbumAdShown=false;
	private boolean mScanResultAdShown=false;
	
	Intent intent=null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature must run before setContentView, or the platform throws an exception.
        window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);
		cameraManager=new CameraManager(this);
		// MULTIPLY tints each tab's top icon with the tab colour; the raw colours below tint the
		// tab text.
		mNormalColorFilter = new PorterDuffColorFilter(getResources()
				.getColor(R.color.tab_normal_color),
				PorterDuff.Mode.MULTIPLY);
		mPressColorFilter = new PorterDuffColorFilter(getResources().getColor(
				R.color.tab_press_color), PorterDuff.Mode.MULTIPLY);
		mNormalColor = getResources().getColor(R.color.tab_normal_color);
		mPressColor = getResources().getColor(R.color.tab_press_color);

		mScanRadioBtn = (Button) findViewById(R.id.scan_radiobtn);
		mImageRadioBtn = (Button) findViewById(R.id.img_radiobtn);
		mHistoryRadioBtn = (Button) findViewById(R.id.history_radiobtn);
		mSetRadioBtn = (Button) findViewById(R.id.set_radiobtn);
		
		mScanRadioBtn.setOnClickListener(this);
		mImageRadioBtn.setOnClickListener(this);
		mHistoryRadioBtn.setOnClickListener(this);
		mSetRadioBtn.setOnClickListener(this);

		mPreferenceFragment = new PreferencesFragment();
		mScanFragment = new ScanFragment();
		mHistoryFragment = new HistoryFragment();
		mImageFragment = new ImageFragment();
		// Only the type of mLastFragment is checked later, so it still works after the delayed
		// runnable replaces mScanFragment with a new instance.
		mLastFragment = mScanFragment;
		// The scan fragment is committed 500 ms after onCreate instead of at once;
		// commitAllowingStateLoss avoids an exception if the activity state was already saved by
		// then.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// 延迟打开扫描界面
				Bundle bundle = new Bundle();
				mScanFragment = new ScanFragment();
				mScanFragment.setArguments(bundle);
				SetFragmentColor(mScanFragment);
				getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, mScanFragment)
				.commitAllowingStateLoss();
				mScanFragment.OnWindowsFocus();
			}
		}, 500);
		
		Plugins.onCreate(this);
		Plugins.adRequestBanner(this, AdBannerType.CENTER_BOTTOM);
		//广告条显示在底部靠上一些
		getWindow().getDecorView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				WindowManager wm = getWindowManager();
				int height = wm.getDefaultDisplay().getHeight();//获取屏幕高
				int decorViewHeight = getWindow().getDecorView().getHeight();
				RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// The margin adds any gap between display and decor heights to 60 dp; with a 1920
				// px display, a 1794 px decor view and density 3.0 it gives 126 + 180 = 306 px.
				param.bottomMargin = Math.abs(height-decorViewHeight)+(int)(60*getResources().getDisplayMetrics().density);
				Plugins.setBannerPosition(MainActivity.this, param);
			}
		}, 1000);
	}

	/**
	 * Resets all four tabs to the normal colours, then highlights the one matching the fragment's
	 * type; a null or unknown fragment leaves every tab normal. Index 1 of getCompoundDrawables is
	 * the top drawable, so each tab button needs a top icon.
	 */
	private void SetFragmentColor(Fragment fragment) {
		mHistoryRadioBtn.setTextColor(mNormalColor);
		mScanRadioBtn.setTextColor(mNormalColor);
		mImageRadioBtn.setTextColor(mNormalColor);
		mSetRadioBtn.setTextColor(mNormalColor);
		mHistoryRadioBtn.getCompoundDrawables()[1]
				.setColorFilter(mNormalColorFilter);
		mScanRadioBtn.getCompoundDrawables()[1]
				.setColorFilter(mNormalColorFilter);
		mImageRadioBtn.getCompoundDrawables()[1]
				.setColorFilter(mNormalColorFilter);
		mSetRadioBtn.getCompoundDrawables()[1]
				.setColorFilter(mNormalColorFilter);
		if (fragment instanceof ScanFragment) {
			mScanRadioBtn.setTextColor(mPressColor);
			mScanRadioBtn.getCompoundDrawables()[1]
					.setColorFilter(mPressColorFilter);
		} else if (fragment instanceof HistoryFragment) {
			mHistoryRadioBtn.setTextColor(mPressColor);
			mHistoryRadioBtn.getCompoundDrawables()[1]
					.setColorFilter(mPressColorFilter);
		} else if (fragment instanceof ImageFragment) {
			mImageRadioBtn.setTextColor(mPressColor);
			mImageRadioBtn.getCompoundDrawables()[1]
					.setColorFilter(mPressColorFilter);
		} else if (fragment instanceof PreferencesFragment) {
			mSetRadioBtn.setTextColor(mPressColor);
			mSetRadioBtn.getCompoundDrawables()[1]
					.setColorFilter(mPressColorFilter);
		}
	}

	/**
	 * Tab to go back to when Back is pressed over a result; onKeyDown sets it to null after
	 * restoring it, so a second Back goes to the default handling.
	 */
	private Fragment mLastFragment = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only while a result fragment is visible and a previous tab is known; otherwise Back
		// is passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && mLastFragment != null&&resultFragment!=null&&resultFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
			if (mLastFragment instanceof ScanFragment) {
				mScanFragment = new ScanFragment();
				getFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, mScanFragment)
						.commitAllowingStateLoss();
				mLastFragment = null;
				SetFragmentColor(mScanFragment);
				mScanFragment.OnWindowsFocus();
				// Returning without calling super keeps the default Back handling from starting
				// for this press.
				return false;
			} else if (mLastFragment instanceof HistoryFragment) {
				mHistoryFragment = new HistoryFragment();
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container, mHistoryFragment)
						.commitAllowingStateLoss();
				mLastFragment = null;
				SetFragmentColor(mHistoryFragment);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		Plugins.onResume(this,"MainActivity");
		super.onResume();
	}
	@Override
	protected void onPause() {
		Plugins.onPause(this,"MainActivity");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Plugins is told about the destroy before super.onDestroy runs.
		Plugins.onDestroy(MainActivity.this);
		super.onDestroy();
		cameraManager=null;
		// UMGameAgent is notified before killProcess because killProcess ends the process and
		// nothing after it runs.
		UMGameAgent.onKillProcess(this);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onClick(View mView) {

		// Any result fragment on screen is removed first, so each tab starts from its own content.
		if (resultFragment != null && resultFragment.getActivity() != null) {
			resultFragment.getActivity().getSupportFragmentManager()
					.beginTransaction().remove(resultFragment)
					.commitAllowingStateLoss();
		}
		Bundle bundle = new Bundle();
		switch (mView.getId()) {
		case R.id.scan_radiobtn:
			// SetFragmentColor checks only the type, so passing the old instance before it is
			// replaced gives the same highlight.
			SetFragmentColor(mScanFragment);
			mScanFragment = new ScanFragment();
			mScanFragment.setArguments(bundle);
			getFragmentManager()
			.beginTransaction()
					.replace(R.id.fragment_container, mScanFragment)
					.commitAllowingStateLoss();
			mLastFragment = mScanFragment;
			mScanFragment.OnWindowsFocus();
			Plugins.hideBanner(this);
			break;
		// The image tab does not swap fragments here; it opens the system picker, and
		// onActivityResult decides what the container shows.
		case R.id.img_radiobtn:
			Plugins.hideBanner(this);
			SetFragmentColor(mImageFragment);
			try {

				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK,
						Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(openAlbumIntent, CHOOSE_SMALL_PICTURE);
				// mAlbumAdShown limits these ads to the first album open in this activity. The history
				// tab shows them on every visit.
				if(!mAlbumAdShown)
				{
					mAlbumAdShown=true;
					Plugins.showGameAd(MainActivity.this, 0);
					Plugins.showGameAd(MainActivity.this, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.scan_img_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.history_radiobtn:
			// The banner is shown on the history and settings tabs and hidden on the scan and
			// image tabs.
			Plugins.showBanner(this);
			// Unlike the scan tab, history and settings reuse the instances made in onCreate.
			SetFragmentColor(mHistoryFragment);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, mHistoryFragment)
					.commitAllowingStateLoss();
			mLastFragment = mHistoryFragment;
			Plugins.showGameAd(MainActivity.this, 0);
			Plugins.showGameAd(MainActivity.this, 1);
			break;
		case R.id.set_radiobtn:
			Plugins.showBanner(this);
			SetFragmentColor(mPreferenceFragment);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, mPreferenceFragment)
					.commitAllowingStateLoss();
			mLastFragment = mPreferenceFragment;
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a picker Uri into a file path: null Uri gives null, a Uri without a scheme or with the
	 * file scheme gives its path, a content Uri gives the DATA column of the first row found, and
	 * any other scheme gives null.
	 */
	public String getRealFilePath(Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null) {
			return uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = this.getContentResolver().query(uri,
					new String[] { Images.ImageColumns.DATA }, null, null,
					null);
			// A null cursor, an empty result or a missing DATA column all leave data null; the
			// cursor is closed whenever it is non-null.
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
			return data;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_SMALL_PICTURE) {
			// A null intent arrives when the picker returns nothing, for example when it is
			// cancelled, so the scan tab is restored and highlighted.
			if (null == data) {

				SetFragmentColor(mScanFragment);
				Bundle bundle = new Bundle();
				mScanFragment = new ScanFragment();
				mScanFragment.setArguments(bundle);
				getFragmentManager()
				.beginTransaction()
						.replace(R.id.fragment_container, mScanFragment)
						.commitAllowingStateLoss();
				mLastFragment = mScanFragment;
				mScanFragment.OnWindowsFocus();
				return;
			}
			photo_path = getRealFilePath(data.getData());
			// A null or empty path shows a toast and leaves the container unchanged.
			if (null != photo_path && photo_path.length() != 0) {
				mImageFragment = new ImageFragment();
				Bundle bundle = new Bundle();
				// ImageFragment gets both the resolved path under "data" and the original Uri
				// under "uri".
				bundle.putString("data", photo_path);
				bundle.putParcelable("uri", data.getData());
				mImageFragment.setArguments(bundle);
				// Set to the scan tab, so Back over a result from an album image goes back to
				// scanning.
				mLastFragment = mScanFragment;
				getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, mImageFragment)
				.commitAllowingStateLoss();
			} else {
				Toast.makeText(this, R.string.select_img_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Keeps the result fragment so onKeyDown and onClick can remove it later; it is placed through
	 * the support fragment manager.
	 */
	public void showResult(ResultFragment mResultFragment)
	{
		resultFragment=mResultFragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mResultFragment).commitAllowingStateLoss();
	}
	
	/**
	 * This once-only flag is separate from mAlbumAdShown, so the album ads and scan-result ads can
	 * each be shown once in the same activity instance.
	 */
	public void showScanResultAd()
	{
		// mScanResultAdShown shows the scan-result ads only once per activity instance.
		if(!mScanResultAdShown)
		{
			mScanResultAdShown=true;
			Plugins.showGameAd(MainActivity.this, 0);
			Plugins.showGameAd(MainActivity.this, 1);
		}
	}
}
