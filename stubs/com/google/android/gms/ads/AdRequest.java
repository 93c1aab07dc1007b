/*
 * Stand-in for the ads SDK's ad request. The ad service is not rebuilt here: a request carries
 * nothing and every load of the stand-in ads succeeds.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
