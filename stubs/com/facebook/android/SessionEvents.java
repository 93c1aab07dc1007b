/*
 * Stand-in for the Facebook SDK's session events: every listener added, until it is removed, is
 * told of logins and logouts.
 */
package com.facebook.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionEvents {
	private static final List<AuthListener> sAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : sAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : sAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
