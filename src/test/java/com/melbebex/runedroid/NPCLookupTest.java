/*
 * Tests the NPC search list and the NPC details screen the same way as the item tests. Several
 * matches are listed with member or free stars, an unknown term shows a message and starts
 * nothing, and a single match opens the details. Orientation is held at landscape while a search
 * runs and returned to the user's setting once results appear. The details test waits for the
 * examine text before reading any field, since the info arrives after the screen opens.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NPCLookupTest {

	static NPCLookup search(String term) {
		return Screens.search(Robolectric.buildActivity(NPCLookup.class).setup().get(), R.id.txtNL_Item, R.id.btnNPCSearch, term);
	}

	/**
	 * Returns the drawable resource id set on the row's icon, to compare with starf2p or starp2p.
	 */
	static int star(View row) {
		return Screens.image(row, R.id.nl_row_icon);
	}

	@Test
	public void termListsMatchesWithStarsAndUnknownTermSaysNoItems() {
		NPCLookup a = search("demon");
		ListView list = Screens.results(a, R.id.txtNPCLookupHeader, "Search Results (2)");
		assertEquals("Lesser demon", text(list.getChildAt(0), R.id.nl_row_label));
		assertEquals(R.drawable.starf2p, star(list.getChildAt(0)));
		assertEquals("Black demon", text(list.getChildAt(1), R.id.nl_row_label));
		assertEquals(R.drawable.starp2p, star(list.getChildAt(1)));

		NPCLookup b = search("zzzz");
		assertEquals("No items found, try a different search string.", Screens.message());
		// Nothing may be started when no NPC matched.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "+land")
	public void searchInLandscapeHoldsLandscapeUntilResults() {
		NPCLookup a = search("demon");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		Screens.results(a, R.id.txtNPCLookupHeader, "Search Results (2)");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
	}

	@Test
	public void singleMatchOpensDetailsWithFieldsAndIcon() {
		NPCLookup a = search("King Black");
		// The single match starts the details screen itself, so the test opens it from that
		// started intent.
		NPCLookupShow s = Screens.open(NPCLookupShow.class, Screens.started(a, NPCLookupShow.class));
		Screens.waitFor("npc info", () -> !text(s, R.id.nl_info_examine).isEmpty());
		assertEquals("The biggest, meanest dragon around.", text(s, R.id.nl_info_examine));
		assertEquals("Yes", text(s, R.id.nl_info_members));
		assertEquals("276", text(s, R.id.nl_info_combat));
		assertEquals("30,000", text(s, R.id.nl_info_lifepoints));
		assertEquals("Yes", text(s, R.id.nl_info_aggressive));
		assertEquals("Melee, Magic", text(s, R.id.nl_info_attstyle));
		assertEquals("Stab", text(s, R.id.nl_info_weakness));
		assertEquals("2600", text(s, R.id.nl_info_maxhit));
		assertEquals("Found: King Black Dragon Lair", text(s, R.id.nl_info_found));
		assertEquals("Top Drops: Draconic visage", text(s, R.id.nl_info_topdrops));
		assertEquals("Drops: Dragon bones, Black dragonhide", text(s, R.id.nl_info_drops));
		assertEquals("Notes: Wear an anti-dragon shield.\nBreathes several kinds of fire.", text(s, R.id.nl_info_notes));
		ImageView icon = (ImageView) s.findViewById(R.id.nl_info_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Once loaded, the icon must be visible and hold a bitmap 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}
}
