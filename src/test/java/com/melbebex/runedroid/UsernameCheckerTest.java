/*
 * Checks names on the username checker screen under Robolectric. A taken name shows the cross
 * image and its message, and a free name shows the tick. A check made in landscape locks the
 * screen to landscape. A saved state left by an unreachable server reopens to the default prompt
 * with no error dialog.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UsernameCheckerTest {

	/**
	 * Runs a lookup and returns the resource id of the drawable now in the result image, so
	 * callers compare it with R.drawable ids.
	 */
	static int check(UsernameChecker a, String name) {
		Screens.lookup(a, R.id.txtUC_Username, R.id.btnUCSearch, name);
		return Screens.image(a.getWindow().getDecorView(), R.id.imgUCResults);
	}

	@Test
	public void knownNameIsTakenUnknownIsAvailable() {
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		assertEquals(R.drawable.cross, check(a, "Lord Drakan"));
		assertEquals("Sorry but this username has already been taken.", text(a, R.id.txtUCResults));
		// The same activity is reused, so the second check must replace both the image and the
		// text of the first.
		assertEquals(R.drawable.tick, check(a, "Nobody Here"));
		assertTrue(text(a, R.id.txtUCResults).startsWith("Congratulations! This username is available."));
	}

	@Test
	@Config(qualifiers = "+land")
	public void checkInLandscapeLocksLandscape() {
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		// The "+land" qualifier starts the screen in landscape, and the value Screens.lookup
		// returns must be the landscape lock constant.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Screens.lookup(a, R.id.txtUC_Username, R.id.btnUCSearch, "Lord Drakan"));
	}

	@Test
	public void reopenAfterNetworkErrorShowsNoError() {
		// What onStop saves after a check that could not reach the server
		RuntimeEnvironment.getApplication().getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE).edit().putString("uc_username", "Lord Drakan").putString("uc_availability", "-1").commit();
		// The activity is built after the preferences are written, so it starts from the saved
		// name and availability.
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		// Null means no alert dialog was created at all during startup, not just that none is
		// showing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Enter a username into the text box above to check if it's available or not.", text(a, R.id.txtUCResults));
	}
}
