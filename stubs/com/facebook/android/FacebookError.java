/*
 * Stand-in for the Facebook SDK's error: a failure that the service reports, with its message.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
