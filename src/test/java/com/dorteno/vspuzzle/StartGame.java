/*
 * Starts the VsPuzzle activity through its whole start-up on a 720x1280 xhdpi screen, prints the
 * screen size and the letterboxed game area, then walks the window's view tree and prints each
 * view's class, id, position on screen, size and visibility, indenting children two spaces per
 * level.
 */
package com.dorteno.vspuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: Robolectric starts VsPuzzle as Android does (create, start, resume,
 * visible) on a 720x1280 phone and prints its window's view tree.
 * Run it with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartGame {
	@Test
	public void start() {
		VsPuzzle game = Robolectric.buildActivity(VsPuzzle.class).setup().get();
		// Runs work that start-up posted to the main looper, so the printed tree is the settled
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("VsPuzzle started: screen " + game.mScreenWidth + "x" + game.mScreenHeight
				+ ", game area " + game.mGameScreenWidth + "x" + game.mGameScreenHeight
				+ " at " + game.mGameScreenXOffset + "," + game.mGameScreenYOffset);
		print(game.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				// Ids that are not resources, such as generated ones, throw here, so the id is
				// printed in hex instead.
				id = " " + view.getResources().getResourceName(view.getId());
			} catch (Resources.NotFoundException e) {
				id = " #" + Integer.toHexString(view.getId());
			}
		}
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Any value other than VISIBLE or GONE prints as invisible.
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		System.out.println(indent + view.getClass().getName() + id + " at " + at[0] + "," + at[1]
				+ " size " + view.getWidth() + "x" + view.getHeight() + " " + visibility);
		// Recurses depth first, so each child is printed under its parent before the next sibling.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
