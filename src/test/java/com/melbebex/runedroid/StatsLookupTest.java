/*
 * Looks up players on the stats screen under Robolectric. The tests check the result rows, the
 * per-skill dialog, the search history shown after Back and the not-found message. They also check
 * Old School mode, read from default shared preferences, an error raised after a stat dialog has
 * been used, and the Invention row at level 99. Each test builds a fresh StatsLookup and searches
 * through the helper below.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsLookupTest {

	static void search(StatsLookup a, String name) {
		// Passes this screen's own username field and search button ids to Screens.lookup.
		Screens.lookup(a, R.id.txtSL_Username, R.id.btnSLSearch, name);
	}

	@Test
	public void knownPlayerShowsStatsOpensStatAndEntersHistory() {
		StatsLookup a = Robolectric.buildActivity(StatsLookup.class).setup().get();
		search(a, "Lord Drakan");
		ListView list = a.getListView();
		// This player gives 41 rows: row 0 holds the overall total and the skills start at row 1.
		assertEquals(41, list.getCount());
		// Row 0 shows the total level in sl_label and the combat level in sl_combat.
		assertEquals("2715 Overall", text(Screens.row(list, 0), R.id.sl_label));
		assertEquals("138 Combat", text(Screens.row(list, 0), R.id.sl_combat));
		assertEquals("99 Attack", text(Screens.row(list, 1), R.id.sl_label));
		// A 99 in Attack reads as full progress, 100%; in contrast, Invention at 99 reads 27% in
		// the last test.
		assertEquals("100%", text(Screens.row(list, 1), R.id.sl_info_progtext_row));
		assertEquals("Player Stats", text(a, R.id.txtSLLookupHeader));

		// Row 19 holds Slayer in this list's order; the dialog title names the skill and its text
		// begins with the level line.
		AlertDialog stat = Screens.openRow(list, 19);
		assertEquals("Slayer", shadowOf(stat).getTitle().toString());
		assertTrue(text(stat.getWindow().getDecorView(), R.id.sl_info_text).startsWith("Level: 99\n"));

		// With results showing, Back swaps the list to the search history rather than closing the
		// screen. Row 0 is then the name just searched, and its avatar must already be a loaded
		// bitmap.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		View history = Screens.row(list, 0);
		assertEquals("Lord Drakan", text(history, R.id.search_history_label));
		assertTrue(((ImageView) history.findViewById(R.id.search_history_avatar)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void unknownPlayerIsNotFound() {
		StatsLookup a = Robolectric.buildActivity(StatsLookup.class).setup().get();
		search(a, "Nobody Here");
		assertTrue(Screens.message().contains("Nobody Here was not found on the hiscores"));
	}

	@Test
	public void oldSchoolPreferenceShowsOldSchoolStats() {
		// commit writes at once, and it must happen before the activity is built so the screen
		// starts in Old School mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chkPrefEnableOldSchool", true).commit();
		StatsLookup a = Robolectric.buildActivity(StatsLookup.class).setup().get();
		search(a, "Old Grimble");
		ListView list = a.getListView();
		assertEquals("Old School Player Stats", text(a, R.id.txtSLLookupHeader));
		// Old School results use the same row layout: Attack on row 1 and the combat level on row
		// 0.
		assertEquals("70 Attack", text(Screens.row(list, 1), R.id.sl_label));
		assertEquals("89 Combat", text(Screens.row(list, 0), R.id.sl_combat));
	}

	@Test
	public void failedLookupAfterStatDialogShowsError() {
		StatsLookup a = Robolectric.buildActivity(StatsLookup.class).setup().get();
		search(a, "Lord Drakan");
		// The Attack dialog's neutral button is pressed before the failing search, so the checks
		// below show that a later failure still raises its own error dialog.
		Screens.openRow(a.getListView(), 1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		search(a, "Nobody Here");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// isShowing means the error dialog is on screen, not merely built.
		assertTrue(error.isShowing());
		assertTrue(shadowOf(error).getMessage().toString().contains("was not found"));
	}

	@Test
	public void inventionAt99IsNotMaxed() {
		StatsLookup a = Robolectric.buildActivity(StatsLookup.class).setup().get();
		search(a, "Tess Gearwright");
		ListView list = a.getListView();
		// Invention sits at row 27. At level 99 its bar reads 27% and its dialog counts exp to
		// level 100, so 99 is not the top level for this skill as it is for Attack.
		assertEquals("27%", text(Screens.row(list, 27), R.id.sl_info_progtext_row));
		AlertDialog stat = Screens.openRow(list, 27);
		assertEquals("27%", text(stat.getWindow().getDecorView(), R.id.sl_info_progtext));
		assertTrue(text(stat.getWindow().getDecorView(), R.id.sl_info_text).contains("Exp to 100: "));
	}
}
