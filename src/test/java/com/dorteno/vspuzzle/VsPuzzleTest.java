/*
 * Tests the VsPuzzle activity under Robolectric: the letterboxed game area on two screens, the
 * banner and interstitial ads, the Facebook share flow with its status codes, photo upload, cache
 * strings, network and device id checks, robot reservation, the web link and the localised exit
 * dialog. The share tests reuse FacebookAppTest's helpers for the login dialog, request threads
 * and wall feed. Sound and ad activity is checked through the lines logged under the
 * Cocos2dxHelper and AdView tags. tearDown resets the static values a test may change, so later
 * tests start clean.
 */
package com.dorteno.vspuzzle;

import static com.dorteno.facebook.FacebookAppTest.awaitRequests;
import static com.dorteno.facebook.FacebookAppTest.clickLogin;
import static com.dorteno.facebook.FacebookAppTest.lastPost;
import static com.dorteno.facebook.FacebookAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** On a 720x1280 screen, so the 480x800 design area is scaled by 1.5 with 40 px bars above and below. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VsPuzzleTest {
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.dorteno.vspuzzle";

	@After
	public void tearDown() {
		// A static field lasts past this test, so a reservation test would otherwise leak into the
		// next one.
		VsPuzzle.SUPPORT_ROBOT_RESERVATION = 0;
		System.clearProperty(Facebook.GRAPH_PROPERTY);
	}

	private static VsPuzzle start() {
		return Robolectric.buildActivity(VsPuzzle.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static int colour(View view) {
		return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(1, 1);
	}

	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	private static void awaitStatus(final VsPuzzle game, final int status) {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return game.getFacebookLinkResult() == status;
			}
		});
	}

	@Test
	public void startLetterboxesTheGameAndRunsTheBanner() {
		ActivityController<VsPuzzle> controller = Robolectric.buildActivity(VsPuzzle.class).setup();
		VsPuzzle game = controller.get();
		// The static context must be the activity just built.
		assertSame(game, VsPuzzle.getActivityContext());
		assertEquals(720, game.mGameScreenWidth);
		assertEquals(1200, game.mGameScreenHeight);
		assertEquals(0, game.mGameScreenXOffset);
		assertEquals(40, game.mGameScreenYOffset);
		assertEquals(1.5f, game.mScreenHeightRatio, 0f);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) game.adView.getLayoutParams()).gravity);
		// The banner sits two levels under the content view, not in a separate window.
		assertEquals(android.R.id.content, ((View) game.adView.getParent().getParent()).getId());
		assertTrue(game.interstitial.isLoaded());
		// Start-up must preload exactly these two effects, in this order.
		assertEquals(List.of("preloadEffect sound_back.mp3", "preloadEffect sound_ok_yes_no.mp3"), logged("Cocos2dxHelper"));
		controller.pause().stop().destroy();
		assertEquals(List.of("loaded", "resumed", "paused", "destroyed"),
				logged("AdView").stream().map(m -> m.split(" ")[0]).toList());

		// 600x640 px at mdpi: 640/800 gives 0.8, 480 times 0.8 is 384, and (600 - 384) / 2 puts
		// bars of 108 px left and right.
		RuntimeEnvironment.setQualifiers("w600dp-h640dp-mdpi");
		VsPuzzle wide = start();
		assertEquals(384, wide.mGameScreenWidth);
		assertEquals(640, wide.mGameScreenHeight);
		assertEquals(108, wide.mGameScreenXOffset);
		assertEquals(0, wide.mGameScreenYOffset);
		assertEquals(0.8f, wide.mScreenWidthRatio, 0f);
	}

	@Test
	public void advertisementControlHidesAndShowsTheBanner() {
		VsPuzzle game = start();
		game.advertisementControl(false);
		// The visibility change lands only after the main looper runs, hence the idle before each
		// check.
		idle();
		assertEquals(View.GONE, game.adView.getVisibility());
		game.advertisementControl(true);
		idle();
		assertEquals(View.VISIBLE, game.adView.getVisibility());
	}

	@Test
	public void displayInterstitialShowsALoadedOneAndLoadsTheNext() {
		VsPuzzle game = start();
		InterstitialAd first = game.interstitial;
		game.displayInterstitial();
		// A second call before the looper runs must not show a second dialog.
		game.displayInterstitial();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Showing an interstitial replaces it with a new one that is already loaded.
		assertNotSame(first, game.interstitial);
		assertTrue(game.interstitial.isLoaded());
	}

	@Test
	public void shareLogsInFirstThenPostsEachActionsText() throws Exception {
		// An earlier activity starts a share and cancels the login before it is destroyed; the
		// newer one must not be left with its waiting dialog.
		ActivityController<VsPuzzle> earlier = Robolectric.buildActivity(VsPuzzle.class).setup();
		earlier.get().apFacebookLink("120", "3400", null, 0);
		clickLogin(AlertDialog.BUTTON_NEGATIVE);
		earlier.pause().stop().destroy();
		VsPuzzle game = start();
		game.apFacebookLink("120", "3400", null, 0);
		// The status stays pending until the login and the post have answered.
		assertEquals(VsPuzzle.FACEBOOK_STATUS_PENDING, game.getFacebookLinkResult());
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		awaitStatus(game, VsPuzzle.FACEBOOK_STATUS_SUCCESS);
		assertNull(game.mProgressDialog);
		assertNull(earlier.get().mProgressDialog);
		JSONObject post = lastPost();
		assertEquals("I scored 3400 points in a single game!", post.getString("message"));
		assertEquals("Play VsPuzzle", post.getString("name"));
		assertEquals(STORE, post.getString("link"));

		String[] messages = { "I won a versus match and earned 120 money. Points: 3400",
				"I lost a versus match. Who dares to beat me next?", "I survived hell mode with 3400 points!",
				"I spent 120 money on an upgrade for versus play!", "VsPuzzle\nI reached the advanced stage with 3400 points!" };
		// After the first login the session is kept, so no dialog appears; actions 1 to 5 each map
		// to the message at index action - 1.
		for (int action = 1; action <= 5; action++) {
			game.apFacebookLink("120", "3400", null, action);
			awaitStatus(game, VsPuzzle.FACEBOOK_STATUS_SUCCESS);
			assertEquals(messages[action - 1], lastPost().getString("message"));
		}
	}

	@Test
	public void shareFailsOnCancelLoginErrorTimeoutAndPostError() throws Exception {
		VsPuzzle game = start();
		game.apFacebookLink("120", "3400", null, 0);
		clickLogin(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VsPuzzle.FACEBOOK_STATUS_FAIL, game.getFacebookLinkResult());

		System.setProperty(Facebook.GRAPH_PROPERTY, "missing.json");
		game.apFacebookLink("120", "3400", null, 0);
		assertEquals(VsPuzzle.FACEBOOK_STATUS_FAIL, game.getFacebookLinkResult());
		System.clearProperty(Facebook.GRAPH_PROPERTY);

		// The feed may be empty, so the post is compared as a string, null included.
		String before = String.valueOf(lastPost());
		// Action 7 must post nothing, so the status stays pending after the requests end.
		game.apFacebookLink("120", "3400", null, 7);
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		final Dialog waiting = game.mProgressDialog;
		awaitRequests();
		// Showing the waiting dialog again must reuse the one already open.
		game.showWaitingDialog();
		assertSame(waiting, game.mProgressDialog);
		assertEquals(VsPuzzle.FACEBOOK_STATUS_PENDING, game.getFacebookLinkResult());
		// After one minute of looper time the pending share must fail and close its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(VsPuzzle.FACEBOOK_STATUS_FAIL, game.getFacebookLinkResult());
		assertFalse(waiting.isShowing());
		assertEquals(before, String.valueOf(lastPost()));

		System.setProperty(Facebook.GRAPH_PROPERTY, "missing.json");
		// The session is still valid, so no dialog: the request fails on the unreadable account
		// and must end in a fail with a new progress dialog closed.
		game.apFacebookLink("120", "3400", null, 0);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof ProgressDialog && shown != waiting);
		awaitStatus(game, VsPuzzle.FACEBOOK_STATUS_FAIL);
		assertNull(game.mProgressDialog);
		assertFalse(shown.isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		game.apFacebookLink("120", "3400", null, 7);
		// The 30 s plus 31 s span more than a minute since the failed request above, yet the new
		// request, only 31 s old, must still be pending with its dialog showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(VsPuzzle.FACEBOOK_STATUS_PENDING, game.getFacebookLinkResult());
		assertTrue(game.mProgressDialog.isShowing());
	}

	@Test
	public void sharePhotoUploadsTheDataFileElseTheBundledImage() throws Exception {
		VsPuzzle game = start();
		Bitmap shot = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
		// The file is written to the parent of the files directory, where the share looks for the
		// named file.
		try (FileOutputStream out = new FileOutputStream(game.getFilesDir().getParent() + "/shot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		game.apFacebookLink("120", "3400", "shot.png", 50);
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		awaitStatus(game, VsPuzzle.FACEBOOK_STATUS_SUCCESS);
		JSONObject post = lastPost();
		// With a photo, action 50 posts this message with a trailing space.
		assertEquals("I got money 120, points 3400 ", post.getString("message"));
		assertEquals(10, post.getInt("width"));

		game.apFacebookLink("7", "8", "none.png", 50);
		awaitStatus(game, VsPuzzle.FACEBOOK_STATUS_SUCCESS);
		// A file that does not exist falls back to the bundled image, 480 px wide.
		assertEquals(480, lastPost().getInt("width"));
	}

	@Test
	public void cacheStringsFallBackToTheFirst() {
		VsPuzzle game = start();
		// Sixteen strings, 0 to 15; any other index, above or below, gives string 0.
		for (int i = 0; i < 16; i++) {
			assertEquals("Cache " + i, game.getCacheString(i));
		}
		assertEquals("Cache 0", game.getCacheString(16));
		assertEquals("Cache 0", game.getCacheString(-1));
	}

	@Test
	public void networkIsAvailableWhileAnyIsConnected() {
		VsPuzzle game = start();
		assertTrue(game.deviceNetworkAvailable());
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			// Every network type is marked disconnected, so none is left for the check to find.
			shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(game.deviceNetworkAvailable());
	}

	@Test
	public void deviceIdPrefersTelephonyThenWifiAndIsComputedOnce() {
		VsPuzzle game = start();
		WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		// The wifi MAC with its colons removed, after an m prefix, is the expected id.
		String mac = wifi.getConnectionInfo().getMacAddress().replace(":", "");
		assertEquals("m" + mac, game.getDeviceID());
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Setting a telephony id afterwards must not change the id computed the first time.
		assertEquals("m" + mac, game.getDeviceID());
		// getAndroidDeviceId reads the telephony id again, so it sees the new value.
		assertEquals("01356938035643809", game.getAndroidDeviceId(game));
	}

	@Test
	public void robotReservationListsIdsAndAPickOverwritesTheFirst() {
		VsPuzzle.SUPPORT_ROBOT_RESERVATION = 1;
		VsPuzzle game = start();
		assertEquals("0000000001", game.getDeviceID());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = list.getListView();
		// The list offers 35 ids, each a position plus one padded to ten digits: position 9 is 10
		// and position 34 is 35.
		assertEquals(35, items.getCount());
		assertEquals("0000000010", items.getItemAtPosition(9));
		assertEquals("0000000035", items.getItemAtPosition(34));
		// Clicking position 11 must replace the first id with the twelfth.
		shadowOf(list).clickOnItem(11);
		assertEquals("0000000012", game.getDeviceID());
	}

	@Test
	public void webLinkOpensTheUrl() {
		VsPuzzle game = start();
		game.webLink("https://news.example/today");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://news.example/today", intent.getDataString());
	}

	@Test
	public void backOpensTheExitDialogWhoseButtonsShowPressedImages() {
		VsPuzzle game = start();
		// Back is consumed, while KEYCODE_A below is not and opens no new dialog.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's y includes the 40 px bar above the game area.
		assertEquals(40 + 348, dialog.getWindow().getAttributes().y);
		View background = dialog.findViewById(R.id.exit_dialog_bg);
		assertEquals(450, background.getLayoutParams().width);
		assertEquals(0xff37474f, colour(background));
		View yes = dialog.findViewById(R.id.exitYes);
		View no = dialog.findViewById(R.id.exitNo);
		FrameLayout.LayoutParams noParams = (FrameLayout.LayoutParams) no.getLayoutParams();
		assertEquals(159, noParams.width);
		assertEquals(244, noParams.leftMargin);
		assertEquals(213, noParams.topMargin);
		assertEquals(46, ((FrameLayout.LayoutParams) yes.getLayoutParams()).leftMargin);

		// Pressing shows one image and releasing shows another, for each button.
		touch(yes, MotionEvent.ACTION_DOWN);
		assertEquals(0xff66bb6a, colour(yes));
		touch(yes, MotionEvent.ACTION_UP);
		assertEquals(0xffc8e6c9, colour(yes));
		touch(no, MotionEvent.ACTION_DOWN);
		assertEquals(0xffef5350, colour(no));
		touch(no, MotionEvent.ACTION_UP);
		assertEquals(0xffffcdd2, colour(no));
		// The first two logged lines are the preloads from start-up, so the sounds from Back and
		// the two presses sit at indexes 2 to 4.
		assertEquals(List.of("playEffect sound_back.mp3", "playEffect sound_ok_yes_no.mp3", "playEffect sound_ok_yes_no.mp3"),
				logged("Cocos2dxHelper").subList(2, 5));

		// No closes the dialog and leaves the activity running.
		no.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertSame(dialog, ShadowDialog.getLatestDialog());

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.exitYes).performClick();
		// Yes ends the game and finishes the activity.
		assertTrue(logged("Cocos2dxHelper").contains("endGame"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void exitDialogUsesTheLanguagesImagesAndIsSilentWithTheSpeakerOff() {
		String[] qualifiers = { "ja", "ko", "zh-rTW", "zh-rCN", "fr" };
		int[] colours = { 0xff4a148c, 0xff1b5e20, 0xffb71c1c, 0xffb71c1c, 0xff37474f };
		for (int i = 0; i < qualifiers.length; i++) {
			// A leading + adds the locale to the current qualifiers rather than replacing them; fr
			// has no images of its own and shows the default colour.
			RuntimeEnvironment.setQualifiers("+" + qualifiers[i]);
			VsPuzzle game = start();
			game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(qualifiers[i], colours[i], colour(ShadowDialog.getLatestDialog().findViewById(R.id.exit_dialog_bg)));
		}

		VsPuzzle game = start();
		// With this preference set to true, pressing Yes must play no sound; the log is cleared
		// first so the start-up preloads do not count.
		game.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(VsPuzzle.OPTION_SPEAKER, true).commit();
		ShadowLog.clear();
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.exitYes), MotionEvent.ACTION_DOWN);
		assertEquals(List.of(), logged("Cocos2dxHelper"));
	}
}
