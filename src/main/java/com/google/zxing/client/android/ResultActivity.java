/*
 * Shows the screen for one decoded barcode: its image, its content text, a summary of format,
 * type, time and selected metadata, and action buttons. setData fills the views from intent extras
 * but takes the buttons from the ResultHandler held by DataManager, so whoever calls it must store
 * that handler first. onCreate calls setData with the launching intent. onResume may rebuild an
 * intent from a stored history item, store a new handler and call setData again. The ad banner
 * follows the activity lifecycle, and one onClick serves both the toolbar and the popup menu built
 * by ShowMenu.
 */
package com.google.zxing.client.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.AdManager;
import com.google.zxing.App;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.client.android.result.ResultButtonListener;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

public class ResultActivity
  extends FragmentActivity
	implements View.OnClickListener
{
	  /**
	   * Only these metadata kinds are copied into meta_text in onResume; every other entry of a
	   * result's metadata map is dropped.
	   */
	  private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE, ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);
	  private TextView mResultCode = null;
	  private ImageView mResultImg = null;
	  private TextView mResultMessage = null;
    private AdView mAdView2;
    private AdRequest adRequest2 = null;
    /**
     * A new popup is created on each ShowMenu call; the menu cases in onClick dismiss it, so they
     * depend on the menu having been shown first.
     */
    private PopupWindow mPopWindow = null;
	  		
    /**
     * A missing text extra leaves its line out, and a missing contents_text keeps whatever text
     * the view already had.
     */
    private void setData(Intent intent)
    {
      ResultHandler resultHandler;
      if (intent.hasExtra("barcode"))
      {
        mResultImg.setImageBitmap((Bitmap)intent.getParcelableExtra("barcode"));
      }
      else
      {
        mResultImg.setImageResource(R.drawable.launcher_icon);
      }
      if (intent.hasExtra("contents_text")) {
        mResultCode.setText(intent.getStringExtra("contents_text"));
      }
      // Each extra that is present adds one "label value" line ending in a newline, in the order
      // format, type, time, meta; with none present the summary is empty.
      StringBuffer summary = new StringBuffer();
      if (intent.hasExtra("format_text")) {
        summary.append(getString(R.string.msg_default_format) + " " + intent.getStringExtra("format_text") + "\n");
      }
      if (intent.hasExtra("type_text")) {
        summary.append(getString(R.string.msg_default_type) + " " + intent.getStringExtra("type_text") + "\n");
      }
      if (intent.hasExtra("time_text")) {
        summary.append(getString(R.string.msg_default_time) + " " + intent.getStringExtra("time_text") + "\n");
      }
      if (intent.hasExtra("meta_text")) {
    	  summary.append(getString(R.string.msg_default_meta) + " " + intent.getStringExtra("meta_text") + "\n");
      }
      mResultMessage.setText(summary);
      // The buttons come from DataManager rather than from the intent, and with no stored handler
      // no button row is changed.
      resultHandler = DataManager.getInstance().getHandler();
      if (resultHandler != null)
      {
        ViewGroup twoButtonLayout = (ViewGroup)findViewById(R.id.button_2_layout);
        ViewGroup threeButtonLayout = (ViewGroup)findViewById(R.id.button_3_layout);
        ViewGroup fourButtonLayout = (ViewGroup)findViewById(R.id.button_4_layout);
        // All three rows are hidden first so that only the chosen row shows.
        twoButtonLayout.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);
        fourButtonLayout.setVisibility(View.GONE);
        int buttonCount = resultHandler.getButtonCount();
        // Pick the button row matching the number of actions
        ViewGroup buttonLayout;
      // Any count other than 3 or 4, including 0, 1 or more than 4, falls to the two-button row.
      switch (buttonCount)
      {
      default: 
          buttonLayout = twoButtonLayout;
        break;
      case 2: 
          buttonLayout = twoButtonLayout;
        break;
      case 3: 
          buttonLayout = threeButtonLayout;
        break;
      case 4:
          buttonLayout = fourButtonLayout;
        break;    
        }
        buttonLayout.setVisibility(View.VISIBLE);
        int index = 0;
        // All four child slots are visited whatever the row. Only the first buttonCount slots are
        // made visible and given text and a listener whose index tells the handler which action
        // was tapped. With a count of 3, slots 0 to 2 are filled and slot 3 keeps its current
        // visibility.
        while (index < 4)
        {
          TextView buttonView = (TextView)buttonLayout.getChildAt(index);
          if (index < buttonCount)
          {
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setText(resultHandler.getButtonText(index));
            buttonView.setOnClickListener(new ResultButtonListener(resultHandler, index));
          }
          index++;
        }
      }
    }
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The result code is set up front, so every later finish, from back or scan, returns 100
	    // to the caller.
	    setResult(100);
	    // The window feature has to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.result_layout);
	    mResultCode = (TextView) findViewById(R.id.result_code);	    
	    mResultImg = (ImageView) findViewById(R.id.result_img);
	    mResultMessage = (TextView) findViewById(R.id.result_message);
		  mAdView2 = (AdView) findViewById(R.id.adView2);
	    adRequest2 = new AdRequest.Builder()
	    .addTestDevice("86D5AFA5633A5555287450196FA9EC09")
	    .addTestDevice("E5DEBD6EF1F615CFEB0D84D2745D4A4C")
	    .addTestDevice("48C6D5DE524A438038F8567AFCECB9CB")
	    .addTestDevice("72585D5F90414815DF5173D4A355DF17")
	    .addTestDevice("C5E97FC52B89D7E5534B0188EBC062D5")
	    .addTestDevice("7C04C2F81F858037D2C44AC1C3CB21AE")
	    .addTestDevice("8FB4C6929089412942609245ECFAEB53")
	    .addTestDevice("BE0C21DB5DD1869CBA35F948ADA94BEB")
	    .build();
	    
	    // The second if is the body of the first, so the banner loads only when ads are enabled,
	    // the current time is past App.mAdtime and the ad config turns on the result banner;
	    // otherwise the view stays empty.
	    if(App.isAdEnable && System.currentTimeMillis() > App.mAdtime)
	    if(AdManager.getInstance().getAdBean(this).ResultBanner)
	    	mAdView2.loadAd(adRequest2);
	    
    	// setData runs after the views above are found, because it writes into them.
    	setData(getIntent());	    
	    findViewById(R.id.share_btn).setOnClickListener(this);	    
	    findViewById(R.id.back_btn).setOnClickListener(this);
	    findViewById(R.id.menu_btn).setOnClickListener(this);
	  }

	private void ShowMenu(View anchor) 
	{
		View menuView = LayoutInflater.from(this).inflate( R.layout.menu_layout, null);
		// Setting a background and outside touchability lets a touch outside the popup close it.
		mPopWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setFocusable(true);
		menuView.setFocusable(true);
		menuView.setFocusableInTouchMode(true);
		// Back dismisses the popup; returning false lets the key event carry on to other handlers.
		menuView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (mPopWindow != null))
					mPopWindow.dismiss();
				return false;
			}
		});
		mPopWindow.setAnimationStyle(R.style.dialog_anim);
		menuView.findViewById(R.id.scan_btn).setOnClickListener(this);
		menuView.findViewById(R.id.share_btn).setOnClickListener(this);
		menuView.findViewById(R.id.rate_btn).setOnClickListener(this);
		menuView.findViewById(R.id.about_btn).setOnClickListener(this);
		menuView.findViewById(R.id.contact_btn).setOnClickListener(this);
		menuView.findViewById(R.id.history_btn).setOnClickListener(this);
		try
		{
			final float scale = this.getResources().getDisplayMetrics().density;
			// The offsets are in dp and are scaled to pixels, so a density of 2.0 gives 220 px to
			// the left and 6 px down. Any exception is only printed, and the menu is then not
			// shown.
			mPopWindow.showAsDropDown(anchor, (int) (-110 * scale), (int) (3 * scale));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Reads compressed image bytes stored under barcode_bitmap in the message's data bundle,
	 * decodes them and shows a mutable ARGB_8888 copy. Without those bytes the current image
	 * stays.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			if (bundle != null)
			{
				byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
	              Bitmap bitmap = null;
	              if (compressedBitmap != null) {
		                bitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
		                // Mutable copy:
		                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		              }
	            if (bitmap != null)
	            	mResultImg.setImageBitmap(bitmap);		
			}
		}
	};
	
	  @Override
	  protected void onResume() 
	  {
	    super.onResume();
	    mAdView2.resume();
	    // History is trimmed on every resume, before any item is looked up by number.
	    HistoryManager manager = new HistoryManager(this);
	    manager.trimHistory();
	    // A negative or missing number is ignored; a number with no stored item ends the activity.
	    if (getIntent().hasExtra("ITEM_NUMBER")) 
	    {
	        int itemnumber = getIntent().getIntExtra("ITEM_NUMBER", -1);
	        if (itemnumber >= 0)
	        {
	          HistoryItem hitem = manager.buildHistoryItem(itemnumber);
	          if (hitem == null)
	          {
	        	  finish();
	        	  return;
	          }
	          
	      	  Message bmessage =  Message.obtain(mHandler, R.id.decode_succeeded, hitem.getResult());	  
        	  mHandler.sendMessage(bmessage);	          

		      DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		      Result rawResult = hitem.getResult();
		      // The handler is stored in DataManager before setData runs, because setData reads
		      // the buttons from there and not from the intent.
		      ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		      DataManager.getInstance().setHandler(resultHandler);
			      
		      Intent mintent = new Intent();
		      mintent.putExtra("format_text", rawResult.getBarcodeFormat().toString());
		      mintent.putExtra("type_text", resultHandler.getType().toString());			      
		      mintent.putExtra("time_text", formatter.format(new Date(rawResult.getTimestamp())));
		
		      Map<ResultMetadataType,Object> metadata = rawResult.getResultMetadata();
		      if (metadata != null) 
	          {
		        StringBuilder metadataText = new StringBuilder(20);
		        // Values of displayable kinds are joined with newlines. The trailing newline is
		        // then cut, so values A and B give "A\nB", and no match leaves meta_text unset.
		        for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) 
		        {
		             if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) 
		             {
		                metadataText.append(entry.getValue()).append('\n');
		             }
		       	}
		       	if (metadataText.length() > 0) 
		       	{
		       		metadataText.setLength(metadataText.length() - 1);
		            mintent.putExtra("meta_text", metadataText.toString());				       		
		        }
		      }
		      mintent.putExtra("contents_text",resultHandler.getDisplayContents().toString());
			      
		      setData(mintent);	
	          
	        }
	     }
	     
	     // The data extra is treated as an image file path; the decoded file replaces whatever
	     // image setData showed.
	     if (getIntent().hasExtra("data")) 
	     {
	    	 String data = getIntent().getStringExtra("data");
	    	 if(data != null && data.length() > 0)
	    	 {
             	  Bitmap bitmapSource = BitmapFactory.decodeFile(data);
                  mResultImg.setImageBitmap(bitmapSource);
	    	 }
	     }	    
	  }

	  @Override
		protected void onPause()
		{
			super.onPause();
			// The ad view is paused, resumed and destroyed in step with the activity.
			mAdView2.pause();
		}


		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			mAdView2.destroy();
		}

	/**
	 * Opens a chooser for sending the given text as plain text, with "Share" as subject and
	 * chooser title.
	 */
	private void shareContent(String tContent) 
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, tContent);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		 this.startActivity(Intent.createChooser(intent, "Share"));
	}
		
	@Override
	public void onClick(View v)
	{
		// share_btn exists both on the screen and in the popup, and one case serves both; that
		// case shares the current contents text without dismissing the menu. Scan just finishes,
		// so the caller receives result 100.
		switch (v.getId())
		{
			case R.id.back_btn:
			{
				finish();
			}
			break;
			case R.id.menu_btn:
			{
				ShowMenu(v);
			}
			break;
			case R.id.scan_btn:
			{	
				finish();
			}
			break;
			case R.id.history_btn:
			{
				mPopWindow.dismiss();
			}
			break;
			case R.id.share_btn:
			{
				String mResult = mResultCode.getText().toString();
				shareContent(mResult);
			}
			break;
			case R.id.rate_btn:
			{
				mPopWindow.dismiss();
				Context context = v.getContext();
				// The store page is addressed by this app's own package name.
				Intent marketintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
				context.startActivity(marketintent);
			}
			break;
			case R.id.about_btn:
			{
				mPopWindow.dismiss();
				ShowAboutDialog();
			}
			break;
			case R.id.contact_btn:
			{
				mPopWindow.dismiss();
				try
				{
					Intent intent1 = new Intent(android.content.Intent.ACTION_SENDTO);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// If no app handles the mailto intent, startActivity throws and the catch
					// opens the store page instead.
					intent1.setData(Uri.parse("mailto:feedback@example.com"));
					v.getContext().startActivity(intent1);
				}
				catch (Exception e)
				{
					Context context = v.getContext();
					Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
					context.startActivity(intent1);
				}
			}
			break;
		}
	}

	/**
	 * Builds an about dialog sized to the display's full width and height, with the app version
	 * formatted into the version string; it closes on its button, on back or on an outside touch.
	 */
	private void ShowAboutDialog()
	 {
    	 final Dialog dialog = new Dialog(this, R.style.dialog);  
	     View view = LayoutInflater.from(this).inflate(R.layout.about_layout, null);
		 TextView textVersion = (TextView)view.findViewById(R.id.version);
	     textVersion.setText(String.format(getString(R.string.version), getAppVersionName()));
	     view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() 
	   	 {
	
		     @Override
	         public void onClick(View v) 
		     {
		    	dialog.dismiss();
	         }
	        
	     });
	    
	     dialog.setContentView(view);
	     dialog.setCancelable(true);
	     dialog.setCanceledOnTouchOutside(true);
	        
	     Window dialogWindow = dialog.getWindow(); 
	     WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
	     Display d = m.getDefaultDisplay();   
	     dialogWindow.setLayout(d.getWidth() ,d.getHeight());
	     dialogWindow.setWindowAnimations(R.style.dialog_anim); 
	     dialog.show();
	}
    
	    /**
	     * Returns the installed version name, or an empty string when the lookup throws or the
	     * name is null or empty.
	     */
	    public String getAppVersionName()   
	    {  
	        String versionName = "";  
	        try   
	        {  
	            PackageManager pm = getPackageManager();  
	            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  
	            versionName = pi.versionName;  
	            
	            if (versionName == null || versionName.length() <= 0) {  
	                return "";  
	            }                 
	        } catch (Exception e)   
	        {                 
	            Log.e("VersionInfo", "Exception", e);  
	        }   
	          
	        return versionName;  
	    }  	
}
