/*
 * Tests the item search list and the item details screen. A term with several matches lists them
 * with member or free stars, an unknown term shows a message and starts nothing, and a single
 * match goes straight to the details. The details tests check prices, price-change colours and
 * clickability, which stat rows are shown or hidden, and the icon. show opens the details screen
 * from an intent and waits for its info, since that arrives after the screen is up.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class ItemLookupTest {

	static ItemLookup search(String term) {
		return Screens.search(Robolectric.buildActivity(ItemLookup.class).setup().get(), R.id.txtIL_Item, R.id.btnItemSearch, term);
	}

	/**
	 * Returns the drawable resource id on the row's icon, so it can be compared with starp2p or
	 * starf2p.
	 */
	static int star(View row) {
		return Screens.image(row, R.id.il_row_icon);
	}

	// Opens an item's details and waits for its info
	static ItemLookupShow show(Intent open) {
		ItemLookupShow s = Screens.open(ItemLookupShow.class, open);
		Screens.waitFor("item info", () -> !text(s, R.id.il_info_examine).isEmpty());
		return s;
	}

	@Test
	public void termListsMatchesWithStarsAndUnknownTermSaysNoItems() {
		ItemLookup a = search("dagger");
		ListView list = Screens.results(a, R.id.txtItemLookupHeader, "Search Results (2)");
		assertEquals("Dragon dagger", text(list.getChildAt(0), R.id.il_row_label));
		assertEquals(R.drawable.starp2p, star(list.getChildAt(0)));
		assertEquals("Bronze dagger", text(list.getChildAt(1), R.id.il_row_label));
		assertEquals(R.drawable.starf2p, star(list.getChildAt(1)));

		ItemLookup b = search("zzzz");
		assertEquals("No items found, try a different search string.", Screens.message());
		// No details screen may be started when nothing matched.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "+land")
	public void searchInLandscapeHoldsLandscapeUntilResults() {
		ItemLookup a = search("dagger");
		// Landscape is held while the search runs and handed back to the user's setting once the
		// results list is shown.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		Screens.results(a, R.id.txtItemLookupHeader, "Search Results (2)");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
	}

	@Test
	public void singleMatchOpensDetailsWithPricesStatsAndIcon() {
		ItemLookup a = search("scimitar");
		// The only match opens the details directly, so the test takes the intent the search
		// screen started.
		ItemLookupShow s = show(Screens.started(a, ItemLookupShow.class));
		assertEquals("A vicious, curved sword.", text(s, R.id.il_info_examine));
		assertEquals("Yes", text(s, R.id.il_info_members));
		assertEquals("1.8kg", text(s, R.id.il_info_weight));
		assertEquals("Obtained from: Daga on Ape Atoll", text(s, R.id.il_info_obtained));
		assertEquals("Notes: Requires Monkey Madness.\nSpecial attack: Sever.", text(s, R.id.il_info_notes));
		assertEquals("60,000gp", text(s, R.id.il_info_marketprice));
		assertEquals("60,000gp", text(s, R.id.il_info_highalc));
		assertEquals("100,000gp", text(s, R.id.il_info_genstorebuy));
		assertEquals("100", text(s, R.id.il_info_pricebuylimit));
		assertEquals("+120", text(s, R.id.il_info_pricechange_today));
		assertEquals("+2.5% (View Graph)", text(s, R.id.il_info_pricechange1month));
		// A rise and a fall each get their own text colour, and an unchanged period still links to
		// its graph and stays clickable.
		assertEquals(0xff1dcd00, Screens.colour(s.getWindow().getDecorView(), R.id.il_info_pricechange1month));
		assertEquals("-1.0% (View Graph)", text(s, R.id.il_info_pricechange3month));
		assertEquals(0xffe30000, Screens.colour(s.getWindow().getDecorView(), R.id.il_info_pricechange3month));
		assertEquals("No change (View Graph)", text(s, R.id.il_info_pricechange6month));
		assertTrue(s.findViewById(R.id.il_info_pricechange6month).isClickable());
		assertEquals("Damage: 588", text(s, R.id.il_stat_1));
		assertEquals("Speed: Fast", text(s, R.id.il_stat_5));
		// Five stats are present, so the border after stat 4 is shown while stat 6 and the border
		// after stat 5 are hidden.
		assertEquals(View.VISIBLE, s.findViewById(R.id.il_tblrowbdr_stat_4).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.il_stat_6).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.il_tblrowbdr_stat_5).getVisibility());
		assertEquals(32, ((BitmapDrawable) ((ImageView) s.findViewById(R.id.il_info_icon)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void itemWithoutGEPriceShowsNoPriceHistory() {
		// The screen is opened straight from an intent, with the same itemID and itemName extras
		// the list would pass.
		ItemLookupShow s = show(new Intent().putExtra("itemID", "9813").putExtra("itemName", "Quest point cape"));
		assertEquals("No", text(s, R.id.il_info_tradable));
		assertEquals("N/A", text(s, R.id.il_info_marketprice));
		assertEquals("59,400gp", text(s, R.id.il_info_highalc));
		assertEquals("N/A", text(s, R.id.il_info_pricechange_today));
		assertEquals("No change", text(s, R.id.il_info_pricechange1month));
		// Without a price history, the change rows show plain text that does not open a graph, and
		// the stats header is hidden.
		assertFalse(s.findViewById(R.id.il_info_pricechange1month).isClickable());
		assertEquals(View.GONE, s.findViewById(R.id.il_header_item_stats).getVisibility());
	}
}
