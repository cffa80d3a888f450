/*
 * Drives the Preferences screen under Robolectric by tapping its settings rows by key, then checks
 * that the SQLite search history and the stats screen react. The clear-history test runs one round
 * per clear entry. Each round seeds one row in each of three tables, taps the entry, confirms the
 * dialog and turns the remaining row counts into a digit string. The virtual-levels test pauses a
 * StatsLookup screen and toggles the option from a separate Preferences activity. It then resumes
 * the screen, so the second search runs with the option switched.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * JUnit builds a new test object per test method, so each test gets its own helper over the
	 * same application database the screens read.
	 */
	private final SQLiteSearchHistoryAssistant db = new SQLiteSearchHistoryAssistant(RuntimeEnvironment.getApplication());

	// Taps the settings row that holds the preference with this key
	private static void tap(Preferences prefs, String key) {
		// Idles the main looper so the preference list has its rows before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = prefs.getListView();
		ListAdapter rows = list.getAdapter();
		// Clicks every row whose preference has this key, not just the first; a key that is not
		// listed clicks nothing and fails nowhere.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey()))
				list.performItemClick(null, i, rows.getItemId(i));
	}

	/**
	 * Later rounds seed again into tables that were not cleared. The expected digit 1 for those
	 * tables relies on a repeated insert of the same value still leaving one row.
	 */
	private void seed() {
		db.insertEntry("players", "player_name", "Lord Drakan");
		db.insertEntry("items", "item_name", "Abyssal whip");
		db.insertEntry("npcs", "npc_name", "Goblin");
	}

	/**
	 * Counts rows by the length of the array getAllEntries returns.
	 */
	private int rows(String table, String column) {
		return db.getAllEntries(table, column).length;
	}

	@Test
	public void clearHistoryAsksThenEmptiesItsTables() {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each entry holds the preference key, the word used in the dialog and toast, and the
		// expected counts for players, items and npcs. For example, "011" after clearing players
		// means 0 players, 1 item and 1 npc, and the all entry expects "000".
		String[][] entries = {{"customPrefClearPlayerHistory", "players", "011"}, {"customPrefClearItemHistory", "items", "101"},
			{"customPrefClearNPCHistory", "npcs", "110"}, {"customPrefClearAllHistory", "all", "000"}};
		for (String[] e : entries) {
			seed();
			tap(prefs, e[0]);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Clear " + e[1], shadowOf(ask).getTitle().toString());
			assertEquals("Are you sure you want to clear the history for " + e[1] + "?", shadowOf(ask).getMessage().toString());
			// Asking alone must not clear anything, so the players table still holds its seeded
			// row before the positive button is pressed.
			assertEquals(1, rows("players", "player_name"));
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The toast is posted after the confirm click, so the looper is idled before reading
			// it.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Your history for " + e[1] + " has been cleared", ShadowToast.getTextOfLatestToast());
			// Concatenates the three counts as single digits, so each table must hold at most 9
			// rows for the string to keep three characters.
			String left = "" + rows("players", "player_name") + rows("items", "item_name") + rows("npcs", "npc_name");
			// The key is the assertion message, which names the round that failed.
			assertEquals(e[0], e[2], left);
		}
		// After the clear-all round, freshly started lookup screens show empty history lists.
		assertEquals(0, Robolectric.buildActivity(ItemLookup.class).setup().get().getListAdapter().getCount());
		assertEquals(0, Robolectric.buildActivity(NPCLookup.class).setup().get().getListAdapter().getCount());
	}

	@Test
	public void virtualLevelsOptionChangesStatsLookupProgress() {
		// The controller is kept so the same screen can be paused and resumed around the
		// preference change.
		ActivityController<StatsLookup> controller = Robolectric.buildActivity(StatsLookup.class).setup();
		StatsLookup stats = controller.get();
		((TextView) stats.findViewById(R.id.txtSL_Username)).setText("Lord Drakan");
		// The first search runs before the option is toggled, giving the 100% value checked below.
		String before = defenceProgress(stats);
		controller.pause();
		tap(Robolectric.buildActivity(Preferences.class).setup().get(), "chkPrefEnableVirtualLevels");
		controller.resume();
		assertEquals("100%", before);
		assertEquals("69%", defenceProgress(stats));
	}

	/**
	 * Empties the header first so the wait only ends when this search writes "Player Stats" again.
	 * It then lays the window out 4000 tall so the third list row exists as a child before its
	 * progress text is read.
	 */
	private static String defenceProgress(StatsLookup stats) {
		TextView header = (TextView) stats.findViewById(R.id.txtSLLookupHeader);
		header.setText("");
		stats.findViewById(R.id.btnSLSearch).performClick();
		Screens.waitFor("stats", () -> header.getText().toString().equals("Player Stats"));
		Screens.laidOut(stats.getWindow().getDecorView(), 4000);
		return text(stats.getListView().getChildAt(2), R.id.sl_info_progtext_row);
	}
}
