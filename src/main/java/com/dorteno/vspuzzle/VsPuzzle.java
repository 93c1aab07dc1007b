/*
 * Hosts the Cocos2d-x game as an Android activity and offers Java-side helpers for ad display,
 * social posting, localized strings, network and device-id checks, web links and a localized exit
 * dialog. onCreate fits a 480x800 design area into the real screen. The ratios and offsets it
 * computes are reused later to place the exit dialog. View work is sent as message codes to
 * androidUIHandler: 100 shows the banner, 101 hides it, 201 shows the interstitial and 0 is the
 * waiting-dialog timeout. Posting goes through apFacebookLink, which logs in if needed and reports
 * progress in the static facebookStatus field.
 */
package com.dorteno.vspuzzle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorteno.facebook.FacebookApp;
import com.dorteno.facebook.FacebookAppListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The lint suppression covers the anonymous Handler created in onCreate, which holds a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class VsPuzzle extends Cocos2dxActivity {
	/**
	 * Static reference set in onCreate; getActivityContext, deviceNetworkAvailable and webLink all
	 * go through it, so they depend on onCreate having run.
	 */
	public static Context mContext;
	public final static String TAG = "VsPuzzle";
	/**
	 * Loads the native library named game when the class is initialized, before any activity
	 * instance exists.
	 */
	static
    {
        System.loadLibrary("game");
    }
	/**
	 * Static handler created in onCreate; advertisementControl, displayInterstitial,
	 * showWaitingDialog and removeWaitingDialog all send to it, so it is null until onCreate has
	 * run.
	 */
	private static Handler androidUIHandler;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * When set to 1, getAndroidDeviceId shows a picker of fixed IDs instead of reading hardware
	 * identifiers.
	 */
	public static int SUPPORT_ROBOT_RESERVATION = 0;
	
	public static final String OPTION_SPEAKER = "OptionSpeaker";
	
	private String currLang;
	
	private boolean mSpeakerOff = false;
	
	public static int FACEBOOK_STATUS_PENDING = 0;
	public static int FACEBOOK_STATUS_WAITING = 1;
	public static int FACEBOOK_STATUS_FAIL = 2;
	public static int FACEBOOK_STATUS_SUCCESS = 3;
	
	/**
	 * Shared result of the latest posting request. apFacebookLink resets it to pending, the
	 * listener callbacks or the waiting-dialog timeout set success or fail, and
	 * getFacebookLinkResult reads it back.
	 */
	public static int facebookStatus = FACEBOOK_STATUS_PENDING;
	
	public static int FACEBOOK_ACTION_POST_SINGLE_TEXT = 0;
	public static int FACEBOOK_ACTION_POST_VS_WIN_TEXT = 1;
	public static int FACEBOOK_ACTION_POST_VS_LOSE_TEXT = 2;
	public static int FACEBOOK_ACTION_POST_SINGLE_HELL_TEXT = 3;
	public static int FACEBOOK_ACTION_POST_VS_UPGRADE = 4;
	public static int FACEBOOK_ACTION_POST_SINGLE_ADVANCE = 5;
	/**
	 * processPost drops any action code other than this one and 0 to 5 without posting.
	 */
	public static int FACEBOOK_ACTION_POST_PHOTO = 50;
	
	public ProgressDialog mProgressDialog;
	
	private FacebookApp mFbApp;
	/**
	 * Physical screen size in pixels, then the largest area with 480x800 proportions that fits
	 * inside it, and that area's offsets from the top-left corner.
	 */
	public int mScreenWidth;
	public int mScreenHeight;
	public int mGameScreenWidth;
	public int mGameScreenHeight;
	public int mGameScreenXOffset;
	public int mGameScreenYOffset;
	
	/**
	 * Pixels per design unit. After onCreate both hold the same value, the smaller of the two axis
	 * ratios, so design coordinates scale uniformly.
	 */
	public float mScreenWidthRatio;
	public float mScreenHeightRatio;
	
	/**
	 * Cached by onCreate and getDeviceID; it may remain null when no identifier can be read.
	 */
	public String myDeviceId = null; 
    
    public AdView adView;
    public InterstitialAd interstitial;
    /**
     * Gate for all ad work. adView and interstitial are created only when it is true, and onResume
     * and onPause call adView without a null check.
     */
    private boolean supportADBanner = true;
	FrameLayout.LayoutParams adsParams[];
	
	public static Context getActivityContext() {
		return mContext;
	}
	
	/**
	 * Queues code 100 (show banner) or 101 (hide banner) so the visibility change happens on the
	 * UI thread; does nothing when banners are off.
	 */
	public void advertisementControl(boolean flashDisplay) {
		if(supportADBanner) {
			if(flashDisplay) {
				androidUIHandler.sendEmptyMessage(100);
			}
			else {
				androidUIHandler.sendEmptyMessage(101);
			}	
		}
	}
	/**
	 * Queues code 201; the handler shows the interstitial only if one has finished loading,
	 * otherwise the request is dropped.
	 */
	public void displayInterstitial() {
		androidUIHandler.sendEmptyMessage(201);
	}
	
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize is available from API 13; older devices fall back to the width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
        }
        else {
        	size.x = display.getWidth();
        	size.y = display.getHeight();
        }
        mScreenWidth = size.x;
        mScreenHeight = size.y;
        mScreenWidthRatio = mScreenWidth / 480.0f;
        mScreenHeightRatio = mScreenHeight / 800.0f;
        // Screen taller than the design: the game area takes the full width and is letterboxed
        // vertically. For 1080x1920, the ratios are 2.25 and 2.4, so the area is 1080x1800 with a
        // 60-pixel top offset, and the height ratio drops to 2.25.
        if(mScreenHeightRatio > mScreenWidthRatio) {
        	mGameScreenWidth = mScreenWidth;
        	mGameScreenHeight = (int)(800.0f * mScreenWidthRatio);
        	mGameScreenXOffset = 0;
        	mGameScreenYOffset = (mScreenHeight - mGameScreenHeight) / 2;
        	mScreenHeightRatio = mScreenWidthRatio;
        }
        else {
        	// Screen wider than the design: the game area takes the full height and is
        	// pillarboxed. For 1200x1920, the ratios are 2.5 and 2.4, so the area is 1152x1920
        	// with a 24-pixel left offset, and the width ratio becomes 2.4.
        	mGameScreenHeight = mScreenHeight;
        	mGameScreenWidth = (int)(480.0f * mScreenHeightRatio);
        	mGameScreenXOffset = (mScreenWidth - mGameScreenWidth) / 2;
        	mGameScreenYOffset = 0;
        	mScreenWidthRatio = mScreenHeightRatio;
        }
        // With SUPPORT_ROBOT_RESERVATION set to 1, this call opens the ID picker dialog during
        // onCreate.
        myDeviceId = getAndroidDeviceId(mContext);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFbApp = new FacebookApp(APP_ID, mContext);
        
	    // Created here on the main thread, so every message sent to it is handled on the UI thread
	    // whichever thread sends it.
	    androidUIHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 100:
					if(supportADBanner && adView != null) {
						adView.setVisibility(View.VISIBLE);
					}
					break;
				case 101:
					if(supportADBanner && adView != null) {
						adView.setVisibility(View.GONE);
					}
					break;
				case 201:
					// After showing, a fresh interstitial is created and loaded at once; the next
					// code 201 can show it only after it finishes loading.
					if(supportADBanner && interstitial.isLoaded()) {
						interstitial.show();
						interstitial = new InterstitialAd(mContext);
				        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
				        AdRequest adRequest = new AdRequest.Builder().build();
				        interstitial.loadAd(adRequest);
					}
					
					break;
				// One-minute timeout queued by showWaitingDialog: if the dialog is still up, it is
				// closed and the post is marked as failed.
				case 0:
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
						facebookStatus = FACEBOOK_STATUS_FAIL;	
					}
					break;
				}
			}
        };
        
        // The language code read here picks the image folder for the exit dialog in onKeyDown.
        currLang = Cocos2dxHelper.getCurrentLanguage();
        if(supportADBanner) {
        	adView = new AdView(this);
	        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	        adView.setAdSize(AdSize.SMART_BANNER);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	        // The banner is anchored bottom-centre over the game view and is added only when the
	        // Cocos2dx framelayout exists.
	        FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	        adsParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	        if(framelayout != null)
	        	framelayout.addView(adView, adsParams);
	        
	        // The first interstitial is preloaded now so a later displayInterstitial has something
	        // to show.
	        interstitial = new InterstitialAd(this);
	        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
	        interstitial.loadAd(interstitialAdRequest);
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preloads the two sound effects the exit dialog plays, so the first press sounds without
		// a load delay.
		Cocos2dxHelper.preloadEffect("sound_back.mp3");
		Cocos2dxHelper.preloadEffect("sound_ok_yes_no.mp3");
		if(supportADBanner)
			adView.resume();
	}

	@Override
	protected void onPause() {
		if(supportADBanner) {
			adView.pause();
		}
		
		super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if(supportADBanner && adView != null) {
			adView.destroy();
		}
		// mFbApp is released after the ad view is destroyed and before the superclass teardown.
		mFbApp.release();
		super.onDestroy();
	}
	
	/**
	 * Repeated calls while a dialog is already showing do nothing, and they queue no second
	 * timeout.
	 */
	public void showWaitingDialog() {
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(VsPuzzle.this);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgressDialog.setMessage(getResources().getString(R.string.uploading_str));
	        mProgressDialog.setCanceledOnTouchOutside(false);
	        // Returning true consumes every key, including Back, so the dialog closes only through
	        // removeWaitingDialog or the timeout.
	        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
					return true;
				}
	        });    
	        mProgressDialog.show();
	        mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	        // Give up waiting after one minute
	        androidUIHandler.sendEmptyMessageDelayed(0, 60000);
		}
	}
	
	/**
	 * The listener callbacks call this when posting ends; it does nothing if no dialog is showing.
	 */
	public  void removeWaitingDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// Its timeout goes with it, so it can't close a later dialog.
			androidUIHandler.removeMessages(0);
		}
	}
	
	/**
	 * Callers poll this after apFacebookLink to see the status move from pending to success or
	 * fail.
	 */
	public int getFacebookLinkResult() {
		return facebookStatus;
	}
	
	public void setFacebookStatus(int status) {
		facebookStatus = status;
	}
	
	/**
	 * Builds and sends a post and expects mFbApp to be connected already. The waiting dialog stays
	 * up until a listener callback or the timeout removes it.
	 */
	private void processPost(String money, String points, String imageFile, int action) {
		showWaitingDialog();
		if(action == FACEBOOK_ACTION_POST_PHOTO) {
			// The image path is imageFile taken relative to the parent of the app files directory.
			File fileDir = mContext.getFilesDir();
			String filePath = fileDir.getParent() + File.separator + imageFile;
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			// If the file cannot be decoded, the code falls back first to a bundled asset image,
			// then to the app icon resource.
			if(bmp == null) {
				InputStream in = null;
				try {
					in = getResources().getAssets().open("news_title_background.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(in != null){
					bmp = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
				}
			}
			String message = String.format("I got money %s, points %s ", money, points);
			mFbApp.uploadPhoto(message, bmp);
			bmp.recycle();
		}
		else {
			String message ="";
			// Each text action fills a localized template with points, money or both; every text
			// post uses the same link text.
			String linkMessage = getResources().getString(R.string.fb_text_6);
			if(action == FACEBOOK_ACTION_POST_SINGLE_TEXT) {
	            message = String.format("%s %s %s", getResources().getString(R.string.fb_text_1),
	            		points, getResources().getString(R.string.fb_text_2));
	        }
			else if(action == FACEBOOK_ACTION_POST_SINGLE_HELL_TEXT) {
				message = String.format("%s %s %s", getResources().getString(R.string.fb_text_7),
	            		points, getResources().getString(R.string.fb_text_8));
			}
	        else if(action == FACEBOOK_ACTION_POST_VS_WIN_TEXT) {
	        	message = String.format("%s %s %s %s", getResources().getString(R.string.fb_text_3),
		            		money, getResources().getString(R.string.fb_text_4), points);
	        }
	        else if(action == FACEBOOK_ACTION_POST_VS_LOSE_TEXT) {
	        	message = String.format("%s", getResources().getString(R.string.fb_text_5));
	        }
	        else if(action == FACEBOOK_ACTION_POST_VS_UPGRADE) {
	        	message = String.format("%s %s %s", getResources().getString(R.string.fb_text_9),
	            		money, getResources().getString(R.string.fb_text_10));
	        }
	        else if(action == FACEBOOK_ACTION_POST_SINGLE_ADVANCE) {
	        	message = String.format("%s\n%s %s %s", getResources().getString(R.string.app_name), 
	        			getResources().getString(R.string.fb_text_11),
	            		points, getResources().getString(R.string.fb_text_12));
	        }
	        else {
	        	// An unknown action code returns here without posting. The waiting dialog shown
	        	// above then stays until its one-minute timeout marks the status as failed.
	        	return;
	        }
	        // Posts the fixed link text, a fixed picture URL, the built message and the store URL;
	        // the null arguments are passed through to mFbApp.
	        mFbApp.post(linkMessage, null, "http://www.vendor.example/icon/2048.png", 
	        		message,  
	        		"https://play.google.com/store/apps/details?id=com.dorteno.vspuzzle", null, null);
	        
		}
	}
	
	/**
	 * Moves the work to the UI thread and resets the status to pending. It then posts at once, or
	 * logs in first and lets onIdFetched start the post.
	 */
	public void apFacebookLink(String money, String points, String imageFile, int action) {
		// The anonymous Runnable cannot take constructor arguments, so init copies the four
		// parameters into its fields and returns itself for runOnUiThread.
		runOnUiThread(new Runnable() {
			private String money;
			private String points;
			private String imageFile;
			private int action;
			@Override
			public void run() {
				setFacebookStatus(FACEBOOK_STATUS_PENDING);
				// The listener is replaced on every call, so callbacks from an earlier request
				// report into the current one.
				mFbApp.setAppListener(new FacebookAppListener() {
						
					@Override
					public void onAuthSucceed() {
						// After login succeeds, the spinner appears while the user id is fetched;
						// the post itself starts in onIdFetched.
						showWaitingDialog();
					}
						
					@Override
					public void onAuthFail(String error) {
						facebookStatus = FACEBOOK_STATUS_FAIL;
						removeWaitingDialog();
					}
					
					@Override
					public void onIdFetched(String id, String firstName, String email) {
						
						processPost(money, points, imageFile, action);
					}

					@Override
					public void onIdFetchError(Throwable e) {
						facebookStatus = FACEBOOK_STATUS_FAIL;
						removeWaitingDialog();
					}
						
					// The cancel, login-error and logout paths set FAIL but do not call
					// removeWaitingDialog.
					@Override
					public void onLoginCancel() {
						facebookStatus = FACEBOOK_STATUS_FAIL;
					}
						
					@Override
					public void onLoginError(Throwable error) {
						facebookStatus = FACEBOOK_STATUS_FAIL;
					}
						
					@Override
					public void onLogout() {
						facebookStatus = FACEBOOK_STATUS_FAIL;
					}
					
					@Override
					public void onWallPosted(String postId) {
						facebookStatus = FACEBOOK_STATUS_SUCCESS;
						removeWaitingDialog();
					}
					
					@Override
					public void onWallPostError(Throwable error) {
						facebookStatus = FACEBOOK_STATUS_FAIL;
						removeWaitingDialog();
					}
						
					@Override
					public void onPhotoUploaded(String objectId, String graphPath) {
						facebookStatus = FACEBOOK_STATUS_SUCCESS;
						removeWaitingDialog();
					}
						
					@Override
					public void onPhotoUploadError(Throwable error) {
						facebookStatus = FACEBOOK_STATUS_FAIL;
						removeWaitingDialog();
					}
				});
				
				// If already connected, the post is sent now; otherwise login runs and the
				// listener continues the flow.
				if (mFbApp.isConnected()) {
					//连接上了
					processPost(money, points, imageFile, action);
				}
				else {
					mFbApp.login(VsPuzzle.this);
				}
			}
			private Runnable init(String money, String points, String imageFile, int action){
				this.money = money;
				this.points = points;
				this.imageFile = imageFile;
				this.action = action;
				return this;
			}
		}.init(money, points, imageFile, action));
	}
	
	/**
	 * Maps 0 to 15 to the matching localized cache string; any other index, including negatives,
	 * returns cache_str_0.
	 */
	public String getCacheString(int index) {
		String result = "";
		switch(index) {
		case 0:
			result = getResources().getString(R.string.cache_str_0);
			break;
		case 1:
			result = getResources().getString(R.string.cache_str_1);
			break;
		case 2:
			result = getResources().getString(R.string.cache_str_2);
			break;
		case 3:
			result = getResources().getString(R.string.cache_str_3);
			break;
		case 4:
			result = getResources().getString(R.string.cache_str_4);
			break;
		case 5:
			result = getResources().getString(R.string.cache_str_5);
			break;
		case 6:
			result = getResources().getString(R.string.cache_str_6);
			break;
		case 7:
			result = getResources().getString(R.string.cache_str_7);
			break;
		case 8:
			result = getResources().getString(R.string.cache_str_8);
			break;
		case 9:
			result = getResources().getString(R.string.cache_str_9);
			break;
		case 10:
			result = getResources().getString(R.string.cache_str_10);
			break;
		case 11:
			result = getResources().getString(R.string.cache_str_11);
			break;
		case 12:
			result = getResources().getString(R.string.cache_str_12);
			break;
		case 13:
			result = getResources().getString(R.string.cache_str_13);
			break;
		case 14:
			result = getResources().getString(R.string.cache_str_14);
			break;
		case 15:
			result = getResources().getString(R.string.cache_str_15);
			break;
			default:
			result = getResources().getString(R.string.cache_str_0);
			break;
		}
		return result;
	}
	
	/**
	 * True as soon as any network the system reports is connected; false when none is connected or
	 * mContext is still null.
	 */
	public boolean deviceNetworkAvailable() {
		boolean outcome = false;
		if(mContext != null) {
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			for(NetworkInfo tempNetworkInfo: networkInfos) {
				if(tempNetworkInfo.isConnected()) {
					outcome = true;
					break;
				}
			}
		}
		return outcome;
	}
	
	/**
	 * Computes the ID lazily if onCreate's attempt left it null, so a null result means no
	 * identifier could be read.
	 */
	public String getDeviceID() {
		if(myDeviceId == null) {
			myDeviceId = getAndroidDeviceId(mContext);
		}	
		return myDeviceId;
	}
	
	/**
	 * Builds an ID from hardware identifiers: "01" plus the telephony device ID, else "m" plus the
	 * Wi-Fi MAC with colons stripped, else null. For example, the MAC "aa:bb:cc:dd:ee:ff" gives
	 * "maabbccddeeff".
	 */
	public String getAndroidDeviceId(Context ctx) {
		String res = null;
		if(SUPPORT_ROBOT_RESERVATION == 1) {
			// Picker entries are zero-padded to ten characters: index 0 is "0000000001", index 9
			// is "0000000010" and index 34 is "0000000035".
			final String listStrings[] = new String[35]; 
			for(int i=0;i<35;i++) {
				if(i<9) {
					listStrings[i] = "000000000" + (i+1);
				}
				else {
					listStrings[i] = "00000000" + (i+1);
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
            builder.setCancelable(true); 
            builder.setNegativeButton("Cancel", null);
            builder.setItems(listStrings, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                    dialog.dismiss();
                    myDeviceId = listStrings[which] ;
                } 
                }); 
            builder.setTitle("ID");
            builder.create().show(); 
			// The dialog does not block, so the first entry is returned now. A later pick only
			// overwrites myDeviceId, which getDeviceID then returns.
			myDeviceId = listStrings[0];
			return myDeviceId;
		}
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String wifiMacAddress = info.getMacAddress();
		if (wifiMacAddress != null) {
		  wifiMacAddress = wifiMacAddress.replace(":", "");
		}
		if(tmDevice != null) {
			res = "01" + tmDevice;
		}
		else if(wifiMacAddress != null) {
			res = "m" + wifiMacAddress;
		}
		return res;
	}
	
	/**
	 * Opens url in whatever app handles ACTION_VIEW, started through mContext.
	 */
	public void webLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
		mContext.startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a custom exit dialog instead of finishing the activity; the return of true
		// below consumes the key so the default back handling is skipped.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.exit_dialog);
			
			// The speaker option is re-read on every press so a change made in the game takes
			// effect immediately.
			mSpeakerOff = Cocos2dxHelper.getBoolForKey(VsPuzzle.OPTION_SPEAKER, false);
			if(!mSpeakerOff) {
				Cocos2dxHelper.playEffect("sound_back.mp3", false);
			}
			
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			FrameLayout exitDialogBG = dialog.findViewById(R.id.exit_dialog_bg);
			// The dialog is placed from the top in design units scaled to the screen: with ratio
			// 2.25 and top offset 60, y is 60 + 522 = 582 pixels.
			params.gravity = Gravity.TOP;
			params.y = mGameScreenYOffset + (int)(232.0f * mScreenHeightRatio);
			
			InputStream in = null;
			Drawable drawable  = null;
			try {				
				// Asset folder by language: ja and ko use their own folders, both Chinese variants
				// share the zh_tw images, and every other language uses en.
				if(currLang.equals("ja") || currLang.equals("ko")) {
					in = getAssets().open(currLang + "/exit_bg_" + currLang + ".png");
				}
				else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
					in = getAssets().open("zh_tw/exit_bg_zh_tw.png");
				}
				else {
					in = getAssets().open("en/exit_bg.png");
				}
		        drawable = Drawable.createFromStream(in, null);
		        exitDialogBG.setBackgroundDrawable(drawable);
		        // The background is sized to 300x238 design units, which is 675x535 pixels at
		        // ratio 2.25.
		        FrameLayout.LayoutParams exitParams = new FrameLayout.LayoutParams(
		        		(int)(300.0f * mScreenWidthRatio),
		        		(int)(238.0f * mScreenHeightRatio));
		        exitDialogBG.setLayoutParams(exitParams);
		        in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			dialog.setCancelable(true);
			final Button buttonYes = dialog.findViewById(R.id.exitYes);
			// Both buttons are 106x60 design units at top 142; Yes starts at left 31 and No at
			// left 163.
			FrameLayout.LayoutParams yesParams = new FrameLayout.LayoutParams((int)(106.0f * mScreenWidthRatio), (int)(60.0f * mScreenHeightRatio));
			yesParams.leftMargin = (int)(31.0f * mScreenWidthRatio);
			yesParams.topMargin = (int)(142.0f * mScreenHeightRatio);
			yesParams.gravity = Gravity.TOP;
			buttonYes.setLayoutParams(yesParams);
			
			in = null;
        	drawable  = null;
			try {				
				if(currLang.equals("ja") || currLang.equals("ko")) {
					in = getAssets().open(currLang + "/box_yes_0_" + currLang + ".png");
				}
				else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
					in = getAssets().open("zh_tw/box_yes_0_zh_tw.png");
				}
				else {
					in = getAssets().open("en/box_yes_0.png");
				}
		        drawable = Drawable.createFromStream(in, null);
		        buttonYes.setBackgroundDrawable(drawable);
		        in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Yes ends the engine side first, then closes the dialog and the activity.
			buttonYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View param) {
					Cocos2dxHelper.endGame();
					dialog.dismiss();
					finish();
				}
			});
			// Swaps to the pressed image (_1) on touch down and back to the normal image (_0) on
			// touch up. Returning false lets the click listener still receive the tap.
			buttonYes.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    		mSpeakerOff = Cocos2dxHelper.getBoolForKey(VsPuzzle.OPTION_SPEAKER, false);
						if(!mSpeakerOff) {
							Cocos2dxHelper.playEffect("sound_ok_yes_no.mp3", false);
						}
						InputStream in = null;
			        	Drawable drawable  = null;
						try {				
							if(currLang.equals("ja") || currLang.equals("ko")) {
								in = getAssets().open(currLang + "/box_yes_1_" + currLang + ".png");
							}
							else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
								in = getAssets().open("zh_tw/box_yes_1_zh_tw.png");
							}
							else {
								in = getAssets().open("en/box_yes_1.png");
							}
					        drawable = Drawable.createFromStream(in, null);
					        buttonYes.setBackgroundDrawable(drawable);
					        in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    }
			    	if(event.getAction() == MotionEvent.ACTION_UP) {
			    		InputStream in = null;
			        	Drawable drawable  = null;
						try {				
							if(currLang.equals("ja") || currLang.equals("ko")) {
								in = getAssets().open(currLang + "/box_yes_0_" + currLang + ".png");
							}
							else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
								in = getAssets().open("zh_tw/box_yes_0_zh_tw.png");
							}
							else {
								in = getAssets().open("en/box_yes_0.png");
							}
					        drawable = Drawable.createFromStream(in, null);
					        buttonYes.setBackgroundDrawable(drawable);
					        in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    	}
			    	return false;
			    }
			});
		
			final Button buttonNo = dialog.findViewById(R.id.exitNo);
			
			FrameLayout.LayoutParams noParams = new FrameLayout.LayoutParams((int)(106.0f * mScreenWidthRatio), (int)(60.0f * mScreenHeightRatio));
			noParams.leftMargin = (int)(163.0f * mScreenWidthRatio);
			noParams.topMargin = (int)(142.0f * mScreenHeightRatio);
			noParams.gravity = Gravity.TOP;
			buttonNo.setLayoutParams(noParams);
			
			in = null;
        	drawable  = null;
			try {				
				if(currLang.equals("ja") || currLang.equals("ko")) {
					in = getAssets().open(currLang + "/box_no_0_" + currLang + ".png");
				}
				else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
					in = getAssets().open("zh_tw/box_no_0_zh_tw.png");
				}
				else {
					in = getAssets().open("en/box_no_0.png");
				}
				drawable = Drawable.createFromStream(in, null);
		        buttonNo.setBackgroundDrawable(drawable);
		        in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// No only closes the dialog, and the game carries on.
			buttonNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View param) {
					dialog.dismiss();
				}
			});
			// Same pressed and normal image swap and press sound as the Yes button, using the
			// box_no images.
			buttonNo.setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    		mSpeakerOff = Cocos2dxHelper.getBoolForKey(VsPuzzle.OPTION_SPEAKER, false);
						if(!mSpeakerOff) {
							Cocos2dxHelper.playEffect("sound_ok_yes_no.mp3", false);
						}
						InputStream in = null;
			        	Drawable drawable  = null;
						try {				
							if(currLang.equals("ja") || currLang.equals("ko")) {
								in = getAssets().open(currLang + "/box_no_1_" + currLang + ".png");
							}
							else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
								in = getAssets().open("zh_tw/box_no_1_zh_tw.png");
							}
							else {
								in = getAssets().open("en/box_no_1.png");
							}
							drawable = Drawable.createFromStream(in, null);
					        buttonNo.setBackgroundDrawable(drawable);
					        in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    	}
			    	if(event.getAction() == MotionEvent.ACTION_UP) {
			    		InputStream in = null;
			        	Drawable drawable  = null;
						try {				
							if(currLang.equals("ja") || currLang.equals("ko")) {
								in = getAssets().open(currLang + "/box_no_0_" + currLang + ".png");
							}
							else if(currLang.equals("zh_tw") || currLang.equals("zh_cn")) {
								in = getAssets().open("zh_tw/box_no_0_zh_tw.png");
							}
							else {
								in = getAssets().open("en/box_no_0.png");
							}
							drawable = Drawable.createFromStream(in, null);
					        buttonNo.setBackgroundDrawable(drawable);
					        in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    	}
			    	return false;
			    }
			});
			dialog.show();		
			return true;
		}
		
		// Every other key goes to the default activity handling.
		return super.onKeyDown(keyCode, event);
	}
}
