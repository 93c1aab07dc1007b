/*
 * Stand-in for the Facebook SDK's asynchronous runner: each request runs on a new background
 * thread and hands the service's answer, or its error, to the listener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(mFacebook.request(graphPath, parameters, httpMethod), state);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
				}
			}
		}.start();
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				listener.onComplete(mFacebook.logout(context), null);
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
