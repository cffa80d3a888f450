/*
 * Checks that a player lookup fills all eight combat levels and the combat label, including after
 * the screen has been paused, stopped and resumed. It also checks that a lookup in landscape locks
 * landscape. levels joins the level views and the label into one string, so a single assertion
 * covers them all.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CombatCalcTest {

	static void search(CombatCalc a, String name) {
		Screens.lookup(a, R.id.txtCC_Username, R.id.btnCCSearch, name);
	}

	static String levels(CombatCalc a) {
		int[] ids = { R.id.cc_level_att, R.id.cc_level_def, R.id.cc_level_str, R.id.cc_level_ran, R.id.cc_level_mag, R.id.cc_level_sum, R.id.cc_level_pra, R.id.cc_level_con, R.id.cc_combat_lvl };
		String s = "";
		for (int id : ids)
			s += text(a, id) + " ";
		return s.trim();
	}

	@Test
	public void lookupFillsLevelsAndCombat() {
		CombatCalc a = Robolectric.buildActivity(CombatCalc.class).setup().get();
		search(a, "Wren Ashbury");
		// Combat 102 follows from (13 * (78 + 80) + 10 * (75 + 79 + 30 + 22)) / 40.
		assertEquals("78 75 80 72 74 45 60 79 Combat Level: 102", levels(a));
	}

	@Test
	public void lookupFinishesAfterLeavingAndComingBack() {
		ActivityController<CombatCalc> c = Robolectric.buildActivity(CombatCalc.class).setup();
		// The full pause, stop, restart, start and resume cycle runs before the search, so the
		// lookup must work on a screen that has come back to the foreground.
		c.pause().stop().restart().start().resume();
		search(c.get(), "Wren Ashbury");
		assertEquals("78 75 80 72 74 45 60 79 Combat Level: 102", levels(c.get()));
	}

	@Test
	@Config(qualifiers = "+land")
	public void lookupInLandscapeLocksLandscape() {
		CombatCalc a = Robolectric.buildActivity(CombatCalc.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Screens.lookup(a, R.id.txtCC_Username, R.id.btnCCSearch, "Wren Ashbury"));
	}
}
