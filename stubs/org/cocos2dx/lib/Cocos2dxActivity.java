/*
 * Stand-in for the cocos2d-x engine's activity. The engine does not run here: this only makes the
 * engine's frame layout, which the game's views are added to, and readies Cocos2dxHelper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout framelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		framelayout = new FrameLayout(this);
		setContentView(framelayout);
	}
}
