/*
 * Stand-in for the ads SDK's interstitial. The ad service is not rebuilt here: a load finishes
 * once the main looper runs it, and show puts up a plain full-screen placeholder with the word
 * "Ad", which uses the ad up.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mLoaded = true;
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		TextView ad = new TextView(mContext);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(Color.rgb(255, 193, 7));
		ad.setTextColor(Color.BLACK);
		ad.setText("Ad");
		ad.setContentDescription(mAdUnitId);
		Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(ad);
		dialog.show();
	}
}
