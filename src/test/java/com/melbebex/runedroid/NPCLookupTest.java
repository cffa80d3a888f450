package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NPCLookupTest {

	static NPCLookup search(String term) {
		NPCLookup a = Robolectric.buildActivity(NPCLookup.class).setup().get();
		((TextView) a.findViewById(R.id.txtNL_Item)).setText(term);
		a.findViewById(R.id.btnNPCSearch).performClick();
		return a;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int star(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.nl_row_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void termListsMatchesWithStarsAndUnknownTermSaysNoItems() {
		NPCLookup a = search("demon");
		ListView list = a.getListView();
		Screens.waitFor("results", () -> {
			shadowOf(list).populateItems();
			return text(a, R.id.txtNPCLookupHeader).equals("Search Results (2)");
		});
		assertEquals("Lesser demon", text(list.getChildAt(0), R.id.nl_row_label));
		assertEquals(R.drawable.starf2p, star(list.getChildAt(0)));
		assertEquals("Black demon", text(list.getChildAt(1), R.id.nl_row_label));
		assertEquals(R.drawable.starp2p, star(list.getChildAt(1)));

		NPCLookup b = search("zzzz");
		Screens.waitFor("no match", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("No items found, try a different search string.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void singleMatchOpensDetailsWithFieldsAndIcon() {
		NPCLookup a = search("King Black");
		Screens.waitFor("details opened", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NPCLookupShow.class.getName(), open.getComponent().getClassName());

		NPCLookupShow s = Robolectric.buildActivity(NPCLookupShow.class, open).setup().get();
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
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}
}
