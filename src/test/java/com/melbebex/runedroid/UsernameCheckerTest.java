package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsernameCheckerTest {

	static int check(UsernameChecker a, String name) {
		Screens.lookup(a, R.id.txtUC_Username, R.id.btnUCSearch, name);
		return Screens.image(a.getWindow().getDecorView(), R.id.imgUCResults);
	}

	@Test
	public void knownNameIsTakenUnknownIsAvailable() {
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		assertEquals(R.drawable.cross, check(a, "Lord Drakan"));
		assertEquals("Sorry but this username has already been taken.", text(a, R.id.txtUCResults));
		assertEquals(R.drawable.tick, check(a, "Nobody Here"));
		assertTrue(text(a, R.id.txtUCResults).startsWith("Congratulations! This username is available."));
	}

	@Test
	public void checkInLandscapeLocksLandscape() {
		RuntimeEnvironment.setQualifiers("+land");
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		Screens.search(a, R.id.txtUC_Username, R.id.btnUCSearch, "Lord Drakan");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		Dialog progress = ShadowDialog.getLatestDialog();
		Screens.waitFor("check", () -> !progress.isShowing());
	}

	@Test
	public void reopenAfterNetworkErrorShowsNoError() {
		// What onStop saves after a check that could not reach the server
		RuntimeEnvironment.getApplication().getSharedPreferences("SKMobilePrefs", 0).edit().putString("uc_username", "Lord Drakan").putString("uc_availability", "-1").commit();
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Enter a username into the text box above to check if it's available or not.", text(a, R.id.txtUCResults));
	}
}
