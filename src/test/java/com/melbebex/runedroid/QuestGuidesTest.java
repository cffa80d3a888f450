/*
 * Tests the quest list screen against the downloaded list of 15 quests. The open and shows helpers
 * poll until the header count and the number of row views both match, so tests never read a
 * half-filled list. The filter box narrows the list without regard to case, since "SLAYER" and
 * "slayer" both match. Tapping a quest label starts a view intent for its wiki page, and the
 * options menu's hide-completed item removes checked quests, also under a filter.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestGuidesTest {

	static QuestGuides open() {
		QuestGuides q = Robolectric.buildActivity(QuestGuides.class).setup().get();
		shows(q, 15);
		return q;
	}

	static void shows(QuestGuides q, int n) {
		ListView list = q.getListView();
		// Rows exist only after the shadow list populates them, so populateItems runs on every
		// poll. Both the header text and the child count must agree, because either one can change
		// before the other.
		Screens.waitFor(n + " quests", () -> {
			shadowOf(list).populateItems();
			return text(q, R.id.txtQGHeader).equals("Quest Guides (" + n + ")") && list.getChildCount() == n;
		});
	}

	@Test
	public void listDownloadsFilterNarrowsAndQuestOpensItsWikiPage() {
		QuestGuides q = open();
		assertEquals("Cook's Assistant", text(q.getListView().getChildAt(0), R.id.qg_label));
		((TextView) q.findViewById(R.id.txtQG_Filter)).setText("SLAYER");
		// Upper-case filter text still matches two quests.
		shows(q, 2);
		assertEquals("Demon Slayer", text(q.getListView().getChildAt(0), R.id.qg_label));
		// Taps the label of the second filtered row rather than the row, and the started intent is
		// expected to point at that quest's page.
		q.getListView().getChildAt(1).findViewById(R.id.qg_label).performClick();
		Intent page = shadowOf(q).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://runescape.wikia.com/wiki/Dragon_Slayer", page.getDataString());
	}

	@Test
	public void hideCompletedDropsCheckedQuestsAlsoUnderAFilter() {
		QuestGuides q = open();
		// Checking the fourth quest's box marks it completed, so hiding completed quests drops the
		// count from 15 to 14.
		q.getListView().getChildAt(3).findViewById(R.id.chkQG_completed).performClick();
		// Builds an ActionBarSherlock menu and calls create, then prepare, as the framework would,
		// before the item is selected through the screen's own handler.
		MenuBuilder menu = new MenuBuilder(q);
		q.onCreateOptionsMenu(menu);
		q.onPrepareOptionsMenu(menu);
		q.onOptionsItemSelected(menu.findItem(R.id.ab_hide_completed));
		shows(q, 14);
		((TextView) q.findViewById(R.id.txtQG_Filter)).setText("slayer");
		// The checked quest stays hidden under the filter, so only one of the two slayer matches
		// is left.
		shows(q, 1);
		assertEquals("Demon Slayer", text(q.getListView().getChildAt(0), R.id.qg_label));
	}
}
