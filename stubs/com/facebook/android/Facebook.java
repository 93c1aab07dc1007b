/*
 * Stand-in for the Facebook SDK's session object and for the Facebook service, which is not
 * rebuilt here. Login is a plain dialog naming the account. Requests are answered from a small
 * account read from a JSON file, its path in the system property facebook.graph (by default
 * stubs/facebook-graph.json); posts and photos are kept in memory for as long as the process runs.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static final String GRAPH_PROPERTY = "facebook.graph";
	public static final String DEFAULT_GRAPH = "stubs/facebook-graph.json";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final long TOKEN_MILLIS = 60 * DAY_MILLIS;

	/** The posts on the user's wall, oldest first: the service's own data. */
	private static final JSONArray sFeed = new JSONArray();

	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private FbDialogInjectCallback mInject;

	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** A token counts while it has not expired; an expiry of 0 never expires. */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public boolean shouldExtendAccessToken() {
		return isSessionValid() && mAccessExpires != 0 && mAccessExpires - System.currentTimeMillis() < DAY_MILLIS;
	}

	/** Renews the token for 60 days; FacebookApp passes no listener. */
	public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
		mAccessExpires = System.currentTimeMillis() + TOKEN_MILLIS;
		return true;
	}

	public void setInject(FbDialogInjectCallback callback) {
		mInject = callback;
	}

	/**
	 * Shows the login dialog: Log in makes a new token and calls onComplete; Cancel or Back calls
	 * onCancel. An account that can't be read gives onError.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		JSONObject account;
		try {
			account = readAccount();
		} catch (FacebookError e) {
			listener.onError(new DialogError(e.getMessage()));
			return;
		}
		Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage("Log in as " + account.optString("name") + "?\n" + String.join(", ", permissions))
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAccessToken = UUID.randomUUID().toString();
						extendAccessToken(null, null);
						listener.onComplete(tokenValues());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.create();
		if (mInject != null) {
			mInject.onDialogCreated(dialog);
		}
		dialog.show();
	}

	/** No login of the stand-in waits for an activity result. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/**
	 * Answers a Graph request as the service does: the profile, the friends, the feed, a new post
	 * or photo (an image that decodes), else an "error" object.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		if (!isSessionValid()) {
			throw new FacebookError("An active access token is needed for " + graphPath);
		}
		JSONObject account = readAccount();
		String request = httpMethod + " " + graphPath;
		try {
			if (request.equals("GET me")) {
				JSONObject me = new JSONObject().put("id", account.getString("id")).put("name", account.getString("name"));
				return me.putOpt("email", account.optString("email", null)).toString();
			}
			if (request.equals("GET me/friends")) {
				JSONArray friends = account.optJSONArray("friends");
				return new JSONObject().put("data", friends == null ? new JSONArray() : friends).toString();
			}
			if (request.equals("GET me/feed")) {
				synchronized (sFeed) {
					return new JSONObject().put("data", sFeed).toString();
				}
			}
			if (request.equals("POST me/feed") && (params.containsKey("message") || params.containsKey("link"))) {
				JSONObject post = new JSONObject();
				for (String key : params.keySet()) {
					post.put(key, params.getString(key));
				}
				return new JSONObject().put("id", addPost(account, post)).toString();
			}
			byte[] source = params.getByteArray("source");
			Bitmap photo = source == null ? null : BitmapFactory.decodeByteArray(source, 0, source.length);
			if (request.equals("POST me/photos") && photo != null) {
				JSONObject post = new JSONObject().putOpt("message", params.getString("message"));
				String postId = addPost(account, post.put("width", photo.getWidth()).put("height", photo.getHeight()));
				return new JSONObject().put("id", "photo_" + postId).put("post_id", postId).toString();
			}
			JSONObject error = new JSONObject().put("message", "Cannot answer " + request).put("type", "GraphMethodException");
			return new JSONObject().put("error", error).toString();
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
	}

	private static String addPost(JSONObject account, JSONObject post) throws JSONException {
		synchronized (sFeed) {
			String id = account.getString("id") + "_" + (sFeed.length() + 1);
			sFeed.put(post.put("id", id));
			return id;
		}
	}

	private static JSONObject readAccount() {
		String path = System.getProperty(GRAPH_PROPERTY, DEFAULT_GRAPH);
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new FacebookError("Cannot read the account " + path + ": " + e);
		}
	}

	private Bundle tokenValues() {
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf((mAccessExpires - System.currentTimeMillis()) / 1000));
		return values;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The type of extendAccessToken's listener, which FacebookApp leaves null. */
	public interface ServiceListener {
	}

	/** Lets the app add to the login dialog before it shows. */
	public interface FbDialogInjectCallback {
		void onDialogCreated(Dialog dialog);
	}
}
