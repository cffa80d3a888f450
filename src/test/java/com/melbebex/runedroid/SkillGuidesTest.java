/*
 * Under Robolectric, builds the skill guide screen, checks that its list has 27 rows, clicks one
 * row and checks that the started activity views that skill's wiki page.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkillGuidesTest {

	@Test
	public void skillRowOpensItsWikiPage() {
		SkillGuides guides = Robolectric.buildActivity(SkillGuides.class).setup().get();
		ListView list = guides.getListView();
		assertEquals(27, list.getAdapter().getCount());
		// The list has no row views until populateItems lays them out, and performItemClick needs
		// them; position 5 must be Prayer for the URL below to match.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(5);
		Intent browse = shadowOf(guides).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://runescape.wikia.com/wiki/Prayer", browse.getDataString());
	}
}
