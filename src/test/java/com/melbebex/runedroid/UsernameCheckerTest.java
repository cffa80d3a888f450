package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsernameCheckerTest {

	static int check(UsernameChecker a, String name) {
		((TextView) a.findViewById(R.id.txtUC_Username)).setText(name);
		a.findViewById(R.id.btnUCSearch).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Screens.waitFor("check of " + name, () -> !progress.isShowing());
		return shadowOf(((ImageView) a.findViewById(R.id.imgUCResults)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void knownNameIsTakenUnknownIsAvailable() {
		UsernameChecker a = Robolectric.buildActivity(UsernameChecker.class).setup().get();
		assertEquals(R.drawable.cross, check(a, "Lord Drakan"));
		assertEquals("Sorry but this username has already been taken.", ((TextView) a.findViewById(R.id.txtUCResults)).getText().toString());
		assertEquals(R.drawable.tick, check(a, "Nobody Here"));
		assertTrue(((TextView) a.findViewById(R.id.txtUCResults)).getText().toString().startsWith("Congratulations! This username is available."));
	}
}
