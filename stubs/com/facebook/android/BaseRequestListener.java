/*
 * Stand-in for the Facebook SDK's request listener base: errors are logged, subclasses write
 * onComplete.
 */
package com.facebook.android;

import android.util.Log;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public static final String TAG = "BaseRequestListener";

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, e.getMessage(), e);
	}
}
