/*
 * Tests SkillCalcs once it has stats: after a player lookup through the shared search helper,
 * choosing Cooking fills in current xp and target level from the looked-up record and lists that
 * skill's items. A second test fills current xp from the level helper dialog instead, which names
 * the chosen level in a toast.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkillCalcsTest {

	@Test
	public void lookupThenSkillFillsXpTargetAndItems() {
		SkillCalcs a = Robolectric.buildActivity(SkillCalcs.class).setup().get();
		// Waits until the lookup's progress dialog closes, so the stats are in place before the
		// skill is picked.
		Screens.lookup(a, R.id.txtSC_Username, R.id.btnSCSearch, "Wren Ashbury");
		assertEquals("Stats grabbed successfully.", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnSC_Cooking).performClick();
		assertEquals("Cooking", text(a, R.id.txtSCHeader));
		assertEquals("2398260", text(a, R.id.txt_SC_current_xp));
		assertEquals("82", text(a, R.id.txt_SC_target_level));
		// A 2000-tall layout is enough for all seven Cooking rows to exist as children.
		ListView list = Screens.laidOut(a.getListView(), 2000);
		assertEquals(7, list.getChildCount());
		assertTrue(text(list.getChildAt(0), R.id.sc_row_item).startsWith("Shrimps"));
		assertEquals("761", text(list.getChildAt(0), R.id.sc_row_number));
	}

	@Test
	public void xpHelperNamesThePickedLevel() {
		SkillCalcs a = Robolectric.buildActivity(SkillCalcs.class).setup().get();
		a.findViewById(R.id.btnSC_Cooking).performClick();
		a.findViewById(R.id.btnSC_current_xp_helper).performClick();
		// Items are indexed from 0, so item 49 is level 50, which starts at 101,333 xp.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(49);
		assertEquals("Level 50 was selected", ShadowToast.getTextOfLatestToast());
		assertEquals("101333", text(a, R.id.txt_SC_current_xp));
	}
}
