/*
 * Stand-in for the cocos2d-x engine's helper. There is no sound device here, so effects and the
 * end of the game are logged; the engine's settings are kept in the app's SharedPreferences.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class Cocos2dxHelper {
	public static final String TAG = "Cocos2dxHelper";
	public static final String PREFS_NAME = "Cocos2dxSettings";

	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	/**
	 * The device's language: "zh_tw" for Chinese in Taiwan, "zh_cn" for other Chinese, else the
	 * language code, such as "ja" or "en".
	 */
	public static String getCurrentLanguage() {
		Locale locale = sActivity.getResources().getConfiguration().getLocales().get(0);
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			return locale.getCountry().equals("TW") ? "zh_tw" : "zh_cn";
		}
		return language;
	}

	public static boolean getBoolForKey(String key, boolean defaultValue) {
		return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void preloadEffect(String path) {
		Log.i(TAG, "preloadEffect " + path);
	}

	public static void playEffect(String path, boolean isLoop) {
		Log.i(TAG, "playEffect " + path);
	}

	public static void endGame() {
		Log.i(TAG, "endGame");
	}
}
