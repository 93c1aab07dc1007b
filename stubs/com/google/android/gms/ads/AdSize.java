/*
 * Stand-in for the ads SDK's banner size. SMART_BANNER spans the screen's width, 50 dp high.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	final int widthDp;
	final int heightDp;

	public AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
