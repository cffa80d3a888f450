package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
