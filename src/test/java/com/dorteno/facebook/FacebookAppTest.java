/*
 * Tests FacebookApp's login, profile fetch with retries, saved session, token refresh, wall posts,
 * photo uploads and friend list against the Facebook class, which answers every request from a
 * JSON account file named by a system property and keeps posts in a static feed. Each test writes
 * an account file, builds an activity, logs in by clicking the dialog, then waits on the Recorder
 * for the callback it expects. waitFor idles the main looper between checks, so work posted there
 * by request threads gets run. The static helpers are shared with VsPuzzleTest.
 */
package com.dorteno.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAppTest {
	/**
	 * Default account written before each test; its two friends are what the friend list test
	 * expects, as name and id pairs in this order.
	 */
	static final String ACCOUNT = "{\"id\": \"1\", \"name\": \"Pat\", \"email\": \"pat@mail.example\","
			+ " \"friends\": [{\"name\": \"Ann\", \"id\": \"2\"}, {\"name\": \"Bo\", \"id\": \"3\"}]}";

	private Activity activity;
	/**
	 * JUnit builds a new test instance per test method, so each test starts with an empty
	 * recording.
	 */
	private final Recorder events = new Recorder();

	/** Records each callback with its arguments, as the game would see them. */
	static class Recorder extends FacebookAppListener {
		/**
		 * Callbacks may be added from request threads while the test thread reads, so a
		 * copy-on-write list lets both go on without locking.
		 */
		final List<String> list = new CopyOnWriteArrayList<String>();

		public void onAuthSucceed() { list.add("onAuthSucceed"); }
		public void onLoginCancel() { list.add("onLoginCancel"); }
		public void onLoginError(Throwable e) { list.add("onLoginError"); }
		public void onLogout() { list.add("onLogout"); }
		/**
		 * Each entry is the method name followed by its arguments, joined by single spaces, so a
		 * test can compare one whole string.
		 */
		public void onIdFetched(String id, String name, String email) { list.add("onIdFetched " + id + " " + name + " " + email); }
		public void onIdFetchError(Throwable e) { list.add("onIdFetchError"); }
		public void onWallPosted(String postId) { list.add("onWallPosted " + postId); }
		public void onWallPostError(Throwable e) { list.add("onWallPostError"); }
		public void onPhotoUploaded(String pid, String postId) { list.add("onPhotoUploaded " + pid + " " + postId); }
		public void onPhotoUploadError(Throwable e) { list.add("onPhotoUploadError"); }
		/**
		 * An empty array joins to "", so the entry ends in a bare trailing space, which the
		 * empty-list check expects.
		 */
		public void onFriendListFetched(String[] friends) { list.add("onFriendListFetched " + String.join(" ", friends)); }

		/**
		 * Only the newest entry counts, so an older match from an earlier step cannot satisfy a
		 * later wait; gives up through waitFor's five-second deadline.
		 */
		String await(final String prefix) {
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return last().startsWith(prefix);
				}
			});
			return last();
		}

		String last() {
			// Returns "" when nothing is recorded yet, so startsWith fails for any non-empty
			// prefix instead of throwing.
			return list.isEmpty() ? "" : list.get(list.size() - 1);
		}
	}

	/** Runs the main looper until the background requests have answered. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline uses the wall clock, not the looper's clock, so idleFor calls elsewhere do
		// not use it up.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Runs every task already due on the paused main looper, including anything a request
			// thread has posted since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked only after the condition, so a condition that becomes true on the last pass
			// still succeeds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// Gives the request threads time to finish before the next pass.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the stand-in's request threads have ended, so their answers are handed on. */
	public static void awaitRequests() {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// AsyncFacebookRunner starts anonymous Thread subclasses declared in
				// com.facebook.android, so their class names start with com.facebook; the wait
				// ends when none of them is alive.
				return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.facebook"));
			}
		});
	}

	/**
	 * Each call writes a new temporary file, and the Facebook class reads the account again on
	 * every request, so switching accounts affects the very next request.
	 */
	public static void useAccount(String json) throws Exception {
		Path file = Files.createTempFile("account", ".json");
		Files.write(file, json.getBytes("UTF-8"));
		System.setProperty(Facebook.GRAPH_PROPERTY, file.toString());
	}

	/** The newest post on the service's wall, null while it has none. */
	public static JSONObject lastPost() throws Exception {
		// A separate session: its expiry stays 0, which isValid treats as never expiring, and the
		// feed it reads is static, so it sees the app's posts.
		Facebook reader = new Facebook("reader");
		reader.setAccessToken("reader");
		JSONArray feed = new JSONObject(reader.request("me/feed", new Bundle(), "GET")).getJSONArray("data");
		// When the feed is empty the index is -1 and optJSONObject returns null, which callers
		// turn into "null" with String.valueOf.
		return feed.optJSONObject(feed.length() - 1);
	}

	public static void clickLogin(int button) {
		// Idling afterwards runs whatever the click queued on the main looper, so the login
		// listener has been called before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		useAccount(ACCOUNT);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Clears the account path, so a later test does not read a temporary file or the missing
		// path left by this one.
		System.clearProperty(Facebook.GRAPH_PROPERTY);
	}

	/**
	 * Ends with the profile fetched, so callers can assume a connected app with user data.
	 */
	private FacebookApp loggedIn() {
		FacebookApp app = new FacebookApp("app", activity);
		app.setAppListener(events);
		app.login(activity);
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		events.await("onIdFetched");
		return app;
	}

	@Test
	public void loginSavesTheSessionAndFetchesTheProfile() {
		FacebookApp app = new FacebookApp("app", activity);
		app.setAppListener(events);
		assertFalse(app.isConnected());
		// A one-element array gives the anonymous callback a slot it can write to, since it can
		// capture only effectively final locals.
		final Dialog[] injected = new Dialog[1];
		app.setFbDialogInject(new Facebook.FbDialogInjectCallback() {
			public void onDialogCreated(Dialog dialog) {
				injected[0] = dialog;
			}
		});
		app.login(activity);
		// The inject callback must receive the very dialog that is shown, before the click.
		assertSame(ShadowAlertDialog.getLatestAlertDialog(), injected[0]);
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		assertEquals("onIdFetched 1 Pat pat@mail.example", events.await("onIdFetched"));
		assertTrue(events.list.contains("onAuthSucceed"));
		assertEquals("1", app.getUserId());
		assertEquals("Pat", app.getUserName());
		assertEquals("pat@mail.example", app.getUserEmail());

		// A second FacebookApp on the same activity must be connected with the same token, which
		// shows the session was saved and read back.
		FacebookApp restored = new FacebookApp("app", activity);
		assertTrue(restored.isConnected());
		assertEquals(app.getAccessToken(), restored.getAccessToken());
	}

	@Test
	public void loginCancelAndErrorsReachTheListener() throws Exception {
		FacebookApp app = new FacebookApp("app", activity);
		app.setAppListener(events);
		app.login(activity);
		clickLogin(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("onLoginCancel", events.last());
		app.login(activity);
		// Cancelling the dialog, as Back does, must also report a login cancel, making two in all.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.list.stream().filter("onLoginCancel"::equals).count());
		// With an unreadable account, authorize calls onError at once and shows no dialog, so
		// there is nothing to click.
		System.setProperty(Facebook.GRAPH_PROPERTY, "missing.json");
		app.login(activity);
		assertEquals("onLoginError", events.last());
		assertFalse(app.isConnected());
	}

	@Test
	public void failedProfileFetchClearsAndRetriesThenLogoutEndsTheSession() throws Exception {
		final FacebookApp app = loggedIn();
		app.logout();
		events.await("onLogout");
		assertEquals(1, events.list.stream().filter("onLogout"::equals).count());
		assertFalse(app.isConnected());
		assertFalse(new FacebookApp("app", activity).isConnected());

		app.login(activity);
		// Set after the dialog is shown but before Log in, so login succeeds and only the profile
		// request fails.
		System.setProperty(Facebook.GRAPH_PROPERTY, "missing.json");
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		awaitRequests();
		assertNull(app.getUserId());
		// This account has no email, so the email expected below cannot come from the profile
		// answer.
		useAccount("{\"id\": \"4\", \"name\": \"Cy\"}");
		// Advancing the looper clock by 1.5 s runs the delayed retry, which now reads the new
		// account.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("onIdFetched 4 Cy user@mail.example", events.await("onIdFetched"));
		assertEquals("user@mail.example", app.getUserEmail());

		app.logout();
		events.await("onLogout");
		app.login(activity);
		System.setProperty(Facebook.GRAPH_PROPERTY, "missing.json");
		clickLogin(AlertDialog.BUTTON_POSITIVE);
		// Three rounds of a failing request followed by 1.5 s of looper time must end in a fetch
		// error.
		for (int retry = 0; retry < 3; retry++) {
			awaitRequests();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		assertEquals("onIdFetchError", events.await("onIdFetchError"));
	}

	@Test
	public void refreshExtendsOnlyATokenThatIsDue() throws Exception {
		FacebookApp app = loggedIn();
		Field field = FacebookApp.class.getDeclaredField("mFacebook");
		field.setAccessible(true);
		Facebook session = (Facebook) field.get(app);
		long fresh = session.getAccessExpires();
		// Right after login the expiry is 60 days away, more than a day, so refreshing must leave
		// it unchanged.
		assertTrue(app.refreshAccessToken());
		assertEquals(fresh, session.getAccessExpires());
		// One hour left is under a day, so shouldExtendAccessToken holds and the refresh must push
		// the expiry to 60 days from now.
		session.setAccessExpires(System.currentTimeMillis() + 3600 * 1000);
		assertTrue(app.refreshAccessToken());
		assertTrue(session.getAccessExpires() > System.currentTimeMillis() + 59L * 24 * 3600 * 1000);
	}

	@Test
	public void postSendsOnlyTheGivenFieldsAndNothingWhileDisconnected() throws Exception {
		FacebookApp app = loggedIn();
		// PostProperties is an inner class, so it is created through the app instance.
		FacebookApp.PostProperties properties = app.new PostProperties();
		properties.add("Play", "http://a.example");
		properties.add("Rate", "http://b.example");
		app.post("Name", null, "http://pic.example", "Hello", "http://link.example", null, properties);
		String posted = events.await("onWallPosted");
		JSONObject post = lastPost();
		assertEquals(posted, "onWallPosted " + post.getString("id"));
		// The properties go out as one JSON array of text and href objects, in the order they were
		// added.
		assertEquals("[{\"text\":\"Play\",\"href\":\"http:\\/\\/a.example\"},{\"text\":\"Rate\",\"href\":\"http:\\/\\/b.example\"}]",
				post.getString("properties"));
		assertEquals("Hello", post.getString("message"));
		// The Facebook class copies every bundle key into the post, so missing keys show that null
		// arguments were never put.
		assertFalse(post.has("caption") || post.has("description"));

		// With neither message nor link, POST me/feed gets an error object in reply, which must
		// reach onWallPostError.
		app.post("Name", null, null, null, null, null, null);
		events.await("onWallPostError");

		app.logout();
		events.await("onLogout");
		app.post("Name", null, null, "Hello again", null, null, null);
		// No callback is expected, so a fixed pause stands in for a wait; the newest entry must
		// still be the logout and the feed must not grow.
		Thread.sleep(200);
		assertEquals("onLogout", events.last());
		assertEquals(post.getString("id"), lastPost().getString("id"));
	}

	@Test
	public void uploadPhotoSendsTheBitmapAsJpeg() throws Exception {
		FacebookApp app = loggedIn();
		app.uploadPhoto("My board", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		String uploaded = events.await("onPhotoUploaded");
		JSONObject post = lastPost();
		// The photo answer's id is the post id prefixed with photo_, and both are reported in that
		// order.
		assertEquals("onPhotoUploaded photo_" + post.getString("id") + " " + post.getString("id"), uploaded);
		assertEquals("My board", post.getString("message"));
		// The Facebook class records the decoded width, so 4 shows the bitmap arrived as a
		// decodable image.
		assertEquals(4, post.getInt("width"));

		app.logout();
		events.await("onLogout");
		app.uploadPhoto("My board", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		// With no session the request throws FacebookError, which must become an upload error.
		events.await("onPhotoUploadError");
	}

	@Test
	public void friendListStoresNamesAndIdsAndKeepsThemWhenEmpty() throws Exception {
		FacebookApp app = loggedIn();
		app.fetchFriendList();
		assertEquals("onFriendListFetched {\"name\":\"Ann\",\"id\":\"2\"} {\"name\":\"Bo\",\"id\":\"3\"}",
				events.await("onFriendListFetched"));
		// The stored list is each name and then its id, every one followed by a double quote.
		assertEquals("Ann\"2\"Bo\"3\"", app.getUserFriendList());
		useAccount("{\"id\": \"1\", \"name\": \"Pat\", \"friends\": []}");
		events.list.clear();
		app.fetchFriendList();
		assertEquals("onFriendListFetched ", events.await("onFriendListFetched"));
		// An empty answer still reaches the listener but must not overwrite the stored list.
		assertEquals("Ann\"2\"Bo\"3\"", app.getUserFriendList());
	}

	@Test
	public void defaultListenerLogsErrors() {
		new FacebookAppListener().onWallPostError(new RuntimeException("offline"));
		// The default listener logs the callback's name under its TAG.
		assertEquals("onWallPostError", ShadowLog.getLogsForTag(FacebookAppListener.TAG).get(0).msg);
	}
}
