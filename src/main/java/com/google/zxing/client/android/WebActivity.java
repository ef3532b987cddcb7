/*
 * Shows the page for a URL from the intent in a WebView, optionally after checking it with the
 * Safe Browsing threatMatches:find endpoint. When the openUrl extra is true and a url is present,
 * RequestUrlSafe posts a JSON request on a background thread and also schedules a 5-second
 * fallback on mHandler. The thread posts its response back to the same handler, which cancels the
 * fallback and shows either the warning layout or the page. Without that extra the page loads at
 * once behind a spinner removed after 2.3 seconds. The url field follows in-page navigation and
 * feeds the share, external-browser and continue buttons.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class WebActivity extends FragmentActivity  implements View.OnClickListener{
	private final String TAG = this.getClass().getSimpleName();

	private RotateAnimation mAnim = null;
	private WebView mWebView = null;
	private ImageButton mShareBtn = null;
	private ImageButton mChromeBtn = null;
	private ImageButton mCloseBtn = null;
	private String url;
	private Button mSafeBackBtn = null;
	private Button mSafeGoonBtn = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Title of the current page, set by the chrome client; while it is null, sharing sends only
	 * the url.
	 */
	private String mTitle = null;
	private TextView mDangerSummary = null;
	private final String GOOGLE_API = "YOUR_GOOGLE_API_KEY";
	/**
	 * Safe Browsing v4 lookup endpoint with the API key appended as the key query parameter.
	 */
	private String google_api_url = "https://safebrowsing.googleapis.com/v4/threatMatches:find?key="+GOOGLE_API;
	private ImageView mSafeImg = null;
	private View mProgressLayout = null;
	private View mWebViewLayout = null;
	private View mDangerLayout = null;
	
	/**
	 * Returns true only when an active network exists and is marked available; a null active
	 * network counts as offline.
	 */
	private 	boolean isNetworkAvailable(){
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(WebActivity.CONNECTIVITY_SERVICE);
		if(connectivity.getActiveNetworkInfo()!=null)
			return connectivity.getActiveNetworkInfo().isAvailable();
		return false;
	}
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		// Without a network the activity closes before any view is wired, so nothing below runs.
		if(!isNetworkAvailable()){
			Toast.makeText(getApplicationContext(), R.string.not_network, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mDangerSummary = (TextView) findViewById(R.id.danger_summary);
		// LinkMovementMethod is what routes taps on this text to the ClickableSpan set below.
		mDangerSummary.setMovementMethod(LinkMovementMethod.getInstance());
		String summaryText = getString(R.string.danger_summary);
		
		// The whole summary is white, then the phrase visit this unsafe site becomes a yellow
		// underlined link that hides the warning and loads url. The string resource must contain
		// that exact phrase, because otherwise indexOf returns -1 and setSpan rejects the range.
		SpannableString summarySpan = new SpannableString(summaryText);  
		summarySpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0 , summaryText.length(), 
		        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		summarySpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				mDangerLayout.setVisibility(View.GONE);
				mWebViewLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.GONE);
				mWebView.loadUrl(url);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(Color.YELLOW);
				ds.setUnderlineText(true);
			}
		}, summaryText.indexOf("visit this unsafe site"), summaryText.indexOf("visit this unsafe site")+"visit this unsafe site".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mDangerSummary.setText(summarySpan);
		mSafeBackBtn = (Button) findViewById(R.id.safe_back_btn);
		mSafeGoonBtn = (Button) findViewById(R.id.safe_goon_btn);
		mSafeBackBtn.setOnClickListener(this);
		mSafeGoonBtn.setOnClickListener(this);
		mDangerLayout = findViewById(R.id.danger_layout);
		mWebViewLayout = findViewById(R.id.web_layout);
		mSafeImg = (ImageView) findViewById(R.id.safe_anim_img);
		mProgressLayout = findViewById(R.id.progress_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setMax(100);
		// Multiplying by and adding the same header colour tints the progress drawable toward that
		// colour.
		LightingColorFilter lightingColorFilter = new LightingColorFilter(getResources().getColor(R.color.head_background),getResources().getColor(R.color.head_background));
		mProgressBar.getProgressDrawable().setColorFilter(lightingColorFilter);
		mWebView = (WebView) findViewById(R.id.webview);
		
		 WebSettings ws = mWebView.getSettings();
		 // JavaScript is enabled, and cached copies are used whenever present, even expired ones,
		 // before going to the network.
		 ws.setJavaScriptEnabled(true);
		 ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
		 ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		 ws.setLoadWithOverviewMode(true);
		 ws.setSupportZoom(true);
		 // Downloads are not handled in the WebView: the URL goes to whatever app handles
		 // ACTION_VIEW and this activity finishes; if starting that app throws, the exception is
		 // printed and the page stays.
		 mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				   try{ 
		                Uri uri = Uri.parse(url); 
		                    Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		                    startActivity(intent); 
		                finish();
		                }catch(Exception e){ 
		                    e.printStackTrace(); 
		                } 
				
			}
			 
		 });
		 // Every link loads in this WebView and is recorded in url, so share, browser and continue
		 // act on the latest page; returning true marks the load as handled here.
		 mWebView.setWebViewClient(new WebViewClient(){
				@Override  
                public boolean shouldOverrideUrlLoading(WebView view,  
                        String url) {  
                    view.loadUrl(url);  
                   WebActivity.this.url = url;
                    return true;  
                }  
				
                 
            });  
			 mWebView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if(newProgress==100){
						mProgressBar.setVisibility(View.GONE);
					}else{
						mProgressBar.setProgress(newProgress);
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					mTitle = title;
				}
			 });
		mShareBtn = (ImageButton) findViewById(R.id.share_btn);
		mChromeBtn = (ImageButton) findViewById(R.id.chrome_btn);
		mCloseBtn = (ImageButton) findViewById(R.id.close_btn);
		mShareBtn.setOnClickListener(this);
		mChromeBtn.setOnClickListener(this);
		mCloseBtn.setOnClickListener(this);
		// url stays null when the extra is missing.
		if(getIntent().hasExtra("url"))
			url = getIntent().getStringExtra("url");	
		// Spins the safety icon a full turn about its centre every 1.5 s at constant speed until
		// clearAnimation is called.
		mAnim = new RotateAnimation(0, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAnim.setDuration(1500);
		mAnim.setRepeatCount(Animation.INFINITE);
		mAnim.setInterpolator(new LinearInterpolator());
		// isUrlSafe holds the openUrl extra, defaulting to false; when it is true and url is set,
		// the page waits for the safety check.
		boolean isUrlSafe = false;
		if(getIntent().hasExtra("openUrl")){
			isUrlSafe = getIntent().getBooleanExtra("openUrl",false);
		}
		mDangerLayout.setVisibility(View.GONE);
		// On the check path the page stays hidden behind the spinner; the handler message or the
		// 5-second fallback reveals it later.
		if(url!=null&&isUrlSafe){
			RequestUrlSafe();
			mWebViewLayout.setVisibility(View.GONE);
			mProgressLayout.setVisibility(View.VISIBLE);
			mSafeImg.startAnimation(mAnim);
			return;
		}

		// Without a check the page starts loading at once but stays invisible; after 2300 ms the
		// spinner is removed and the WebView shown, whatever its load progress.
		mSafeImg.startAnimation(mAnim);
		mProgressLayout.setVisibility(View.VISIBLE);
		mWebViewLayout.setVisibility(View.INVISIBLE);
		mWebView.loadUrl(url);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSafeImg.clearAnimation();
				mProgressLayout.setVisibility(View.GONE);
				mWebViewLayout.setVisibility(View.VISIBLE);
			}
		}, 2300);
	}
	/**
	 * Connection shared by the request thread and the main-thread fallback; it is never reset to
	 * null, so once opened the fallback treats the request as started.
	 */
	private HttpURLConnection httpURLConnection = null;
	/**
	 * Whichever finishes first decides the display: a handler message, which also cancels the
	 * fallback, or the fallback after 5000 ms, which disconnects and loads the page.
	 */
	public void RequestUrlSafe(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// While the connection is still null the fallback does nothing and leaves the
				// display to the thread's message.
				if(httpURLConnection!=null){
					try{
						
						httpURLConnection.disconnect();
					}catch(Exception e){
						e.printStackTrace();
					}
					mSafeImg.clearAnimation();
					mProgressLayout.setVisibility(View.GONE);
					mDangerLayout.setVisibility(View.GONE);
					mWebViewLayout.setVisibility(View.VISIBLE);
					mWebView.loadUrl(url);
				}
			}
		}, 5000);
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					URL url = new URL(google_api_url);
					httpURLConnection = (HttpURLConnection)url.openConnection();
					httpURLConnection.setConnectTimeout(5000);
					httpURLConnection.setReadTimeout(5000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestProperty("Content-Type", "application/json");
					byte[] data = getPostRequestData();
					// Content-Length is the byte count of the encoded body, not the character
					// count of the JSON string.
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(data);
					int response = httpURLConnection.getResponseCode();            //获得服务器的响应码
					// Only a 200 response sends a message; any other status sends nothing, so the
					// page then appears through the 5-second fallback.
					if(response == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = httpURLConnection.getInputStream();
						String result = dealResponseResult(inputStream);                     //处理服务器的响应结果
						Log.v(TAG, result);
						Message msg = mHandler.obtainMessage();
						msg.obj = result;
						mHandler.sendMessage(msg);
						inputStream.close();
					}
					outputStream.close();
					if(httpURLConnection!=null)
						httpURLConnection.disconnect();
				} catch (ProtocolException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = "{}";
					mHandler.sendMessage(msg);
					Log.e(TAG, e.getMessage());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = "{}";
					mHandler.sendMessage(msg);
					Log.e(TAG, e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = "{}";
					mHandler.sendMessage(msg);
					Log.e(TAG, e.getMessage());
				} finally {
					if(httpURLConnection!=null)
						httpURLConnection.disconnect();
				}
			}
		}.start();
	}
	/**
	 * Created on the main thread, so the request thread's messages and all posted runnables run
	 * there; removeCallbacksAndMessages also drops the 2300 ms reveal if one is queued.
	 */
	Handler mHandler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// the check has answered, so the pending timeout must not override its verdict
			removeCallbacksAndMessages(null);
			String result = (String)msg.obj;
			mProgressLayout.setVisibility(View.GONE);
			mSafeImg.clearAnimation();
			// Bodies longer than five characters count as a threat match: an empty JSON object {}
			// is 2 characters and shows the page, while a body listing matches shows the warning
			// layout.
			if(result.length()>5){
				mDangerLayout.setVisibility(View.VISIBLE);
				mWebViewLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);
			}else{
				mDangerLayout.setVisibility(View.GONE);
				mWebViewLayout.setVisibility(View.VISIBLE);
				mWebView.loadUrl(url);
			}
		};
	};
	/**
	 * Reads the stream in 1024-byte chunks until end of stream and decodes the bytes with the
	 * platform default charset; an IOException mid-read returns whatever was collected before it.
	 */
	public String dealResponseResult(InputStream inputStream) {
		String resultData = null;     
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();   
		byte[] data = new byte[1024];      
		int len = 0;    
		try {        
			while((len = inputStream.read(data)) != -1) {           
				byteArrayOutputStream.write(data, 0, len);        
			}    
		} catch (IOException e) {        
			e.printStackTrace();    
		}   

		resultData = new String(byteArrayOutputStream.toByteArray());    
		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultData;
	}
	/**
	 * Builds the threatMatches:find JSON body, asking about four threat types on any platform for
	 * the single url entry.
	 */
	private byte[] getPostRequestData() {
		// escape the URL so it cannot break out of its JSON string
		String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"");
		String data = String.format(
				" {\n" +
						"    \"client\": {\n" +
						"      \"clientId\":      \"yourcompanyname\",\n" +
						"      \"clientVersion\": \"1.5.2\"\n" +
						"    },\n" +
						"    \"threatInfo\": {\n" +
						"      \"threatTypes\":      [\"MALWARE\", \"SOCIAL_ENGINEERING\",\"POTENTIALLY_HARMFUL_APPLICATION\",\"UNWANTED_SOFTWARE\"],\n" +
						"      \"platformTypes\":    [\"ANY_PLATFORM\"],\n" +
						"      \"threatEntryTypes\": [\"URL\"],\n" +
						"      \"threatEntries\": [\n" +
						"        {\"url\": \"%s\"}\n" +
						"      ]\n" +
						"    }\n" +
						"  }",safeUrl);
		// getBytes encodes with the platform default charset, and that byte array's length is what
		// Content-Length reports.
		return(data.getBytes());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean ret;
	        if ((keyCode == KeyEvent.KEYCODE_BACK)&&mWebView.canGoBack()){  
	        	mWebView.goBack(); //goBack()表示返回webView的上一页面  
	            ret = false;  
	        } else {
	            ret = super.onKeyDown(keyCode, event);
	        }  
	        return ret;  
	}
	/**
	 * Opens a chooser, titled with the subject, for apps that accept plain-text ACTION_SEND.
	 */
	public void shareText(String subject,String body) {
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);      
		startActivity(Intent.createChooser(intent, subject));
	}
	@Override
	public void onClick(View v) {
		Analytics mAnalytics;
		switch (v.getId()) {
		case R.id.share_btn:
			// Share text is the page title if known, then three spaces, then url; with no title it
			// starts with the three spaces.
			String tmp_url = "";
			if(mTitle!=null){
				tmp_url += mTitle;
			}
			tmp_url += "   " + url;
			shareText("Share", tmp_url);
			mAnalytics = Analytics.getInstance(v.getContext());
			mAnalytics._sendEvent(
					"InApp",
					"WebButtonclick",
					"Share");
			
			break;
		case R.id.chrome_btn:
			// Hands url to another app through ACTION_VIEW; a failure to start one is ignored and
			// the event is still recorded.
			Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try{
				startActivity(intent);
			}catch(Exception e){
	      		   
	        }
			mAnalytics = Analytics.getInstance(v.getContext());
			mAnalytics._sendEvent(
					"InApp",
					"WebButtonclick",
					"Chrome");
			break;
			
		case R.id.close_btn:
			mAnalytics = Analytics.getInstance(v.getContext());
			mAnalytics._sendEvent(
					"InApp",
					"WebButtonclick",
					"Close");
			finish();
			break;
		case R.id.safe_back_btn:
			mAnalytics = Analytics.getInstance(v.getContext());
			mAnalytics._sendEvent(
					"InApp",
					"WebButtonclick",
					"SafeBack");
			finish();
			break;
		case R.id.safe_goon_btn:
			// Continuing past the warning hides it and loads url whatever the check reported.
			mDangerLayout.setVisibility(View.GONE);
			mWebViewLayout.setVisibility(View.VISIBLE);
			mProgressLayout.setVisibility(View.GONE);
			mWebView.loadUrl(url);
			mAnalytics = Analytics.getInstance(v.getContext());
			mAnalytics._sendEvent(
					"InApp",
					"WebButtonclick",
					"SafeGoon");
			break;
		default:
			break;
		}
	}
}
