/*
 * Drives the Adventurer's Log screen through whole lookups: a found log listed under date headers,
 * a player without a log, an error shown after an entry dialog, orientation locking, sharing, and
 * the shared search history. Every test starts with the last log forgotten, so earlier lookups
 * cannot leak in through static state. The lookup helper builds a fresh screen and runs one search
 * on it through Screens.lookup.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdventLogTest {

	@Before
	public void forgetLastLog() {
		// The last log is kept in static fields across screens
		AdventLogSearch.clearSource();
	}

	/**
	 * Returns the screen so tests can read its list and views after the search.
	 */
	static AdventLog lookup(String name) {
		AdventLog a = Robolectric.buildActivity(AdventLog.class).setup().get();
		Screens.lookup(a, R.id.txtAL_Username, R.id.btnALSearch, name);
		return a;
	}

	@Test
	public void playerLogShowsEntriesUnderDatesAndOpensOne() {
		AdventLog a = lookup("Lord Drakan");
		ListView list = a.getListView();
		assertEquals("Player Log", text(a, R.id.txtALLookupHeader));
		// Twelve rows in all, with date headers mixed in among the entries, so rows 0 and 3 are
		// headers and rows 1 and 2 are entries.
		assertEquals(12, list.getCount());
		assertEquals("Fri, 13 Mar 2015", text(Screens.row(list, 0), R.id.al_header_date));
		assertEquals("Levelled up Invention. (120)", text(Screens.row(list, 1), R.id.al_label));
		assertEquals(R.drawable.invention, Screens.image(Screens.row(list, 1), R.id.al_icon));
		assertEquals("Quest complete: The World Wakes", text(Screens.row(list, 2), R.id.al_label));
		assertEquals("Tue, 10 Mar 2015", text(Screens.row(list, 3), R.id.al_header_date));

		// Row 2 is an entry, and its dialog title repeats the date of the header above it.
		AlertDialog entry = Screens.openRow(list, 2);
		assertEquals("Fri, 13 Mar 2015", shadowOf(entry).getTitle().toString());
		assertEquals("I have completed The World Wakes quest.", text(entry.getWindow().getDecorView(), R.id.sl_info_text));
	}

	@Test
	public void playerWithoutLogIsTold() {
		lookup("Mossy Pete");
		assertTrue(Screens.message().startsWith("This user may not have an active Adventurer's Log."));
	}

	@Test
	public void failedLookupAfterEntryDialogShowsError() {
		AdventLog a = lookup("Lord Drakan");
		// The entry dialog is closed through its neutral button before the second lookup, so the
		// error must still appear after a dialog has come and gone.
		Screens.openRow(a.getListView(), 1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.lookup(a, R.id.txtAL_Username, R.id.btnALSearch, "Mossy Pete");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Error", shadowOf(error).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "+land")
	public void lookupInLandscapeLocksLandscape() {
		AdventLog a = Robolectric.buildActivity(AdventLog.class).setup().get();
		// Screens.lookup returns the orientation requested while the search runs, and a landscape
		// screen must hold landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Screens.lookup(a, R.id.txtAL_Username, R.id.btnALSearch, "Lord Drakan"));
	}

	@Test
	public void shareAsksForComment() {
		AdventLog a = lookup("Lord Drakan");
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.social_bar_view);
		// The last child of the social bar is the share control, and item 0 of the chooser that
		// follows leads to the comment prompt.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The prompt appears asynchronously, so the test polls for its message instead of reading
		// the latest dialog at once.
		Screens.waitFor("comment prompt", () -> "Enter a comment (Optional)".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Android refuses a dialog without the screen's window token (one built on the application context)
		assertNotNull(prompt.getWindow().getAttributes().token);
	}

	@Test
	public void historyRowWithoutAvatarDropsRecycledOne() {
		// A name looked up in the combat calculator enters the shared history without an avatar
		CombatCalc c = Robolectric.buildActivity(CombatCalc.class).setup().get();
		Screens.lookup(c, R.id.txtCC_Username, R.id.btnCCSearch, "Mossy Pete");
		AdventLog a = lookup("Lord Drakan");
		// Pressing back from a shown log returns to the history list, which now holds both names
		// with the latest first.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ListView list = a.getListView();
		View drakan = Screens.row(list, 0);
		assertTrue(((ImageView) drakan.findViewById(R.id.search_history_avatar)).getDrawable() instanceof BitmapDrawable);
		// Passing the first row as the recycled view checks that a row without an avatar clears
		// the image left over from the row it reuses.
		View pete = list.getAdapter().getView(1, drakan, list);
		assertEquals("Mossy Pete", text(pete, R.id.search_history_label));
		assertNull(((ImageView) pete.findViewById(R.id.search_history_avatar)).getDrawable());
	}
}
