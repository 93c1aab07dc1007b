/*
 * Stand-in for the ads SDK's banner view. The ad service is not rebuilt here: once loaded, the
 * view shows a plain placeholder banner, a solid bar with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public static final String TAG = "AdView";

	private String mAdUnitId;
	private AdSize mAdSize = AdSize.SMART_BANNER;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void loadAd(AdRequest request) {
		float density = getResources().getDisplayMetrics().density;
		int width = mAdSize.widthDp == AdSize.FULL_WIDTH
				? getResources().getDisplayMetrics().widthPixels : (int) (mAdSize.widthDp * density);
		setMinWidth(width);
		setMinHeight((int) (mAdSize.heightDp * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 193, 7));
		setTextColor(Color.BLACK);
		setText("Ad");
		Log.i(TAG, "loaded " + mAdUnitId);
	}

	public void pause() {
		Log.i(TAG, "paused " + mAdUnitId);
	}

	public void resume() {
		Log.i(TAG, "resumed " + mAdUnitId);
	}

	public void destroy() {
		setText(null);
		setBackground(null);
		Log.i(TAG, "destroyed " + mAdUnitId);
	}
}
