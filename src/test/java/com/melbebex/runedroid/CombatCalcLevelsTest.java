/*
 * Exercises the combat calculator's level editing: plus and minus buttons, the manual entry panel
 * with save and discard, the next-level details, clearing, and deleting a name from the search
 * history. Each test gets a new screen from the field initialiser, because JUnit makes a new
 * instance per test. The press and menu helpers stand in for touches and action-bar taps. The
 * combat label is checked after each change, so every edit is seen to recompute it.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CombatCalcLevelsTest {
	private CombatCalc cc = Robolectric.buildActivity(CombatCalc.class).setup().get();

	private String text(int id) {
		return Screens.text(cc, id);
	}

	/**
	 * Sends one down and one up touch per press, so the button receives touch events as on a real
	 * tap rather than through performClick.
	 */
	private void press(int id, int times) {
		for (int i = 0; i < times; i++) {
			View b = cc.findViewById(id);
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	private void menu(int id) {
		// A bare ActionMenuItem carrying only the id is enough for onOptionsItemSelected to act as
		// if that action-bar item were tapped.
		cc.onOptionsItemSelected(new ActionMenuItem(cc, 0, id, 0, 0, "x"));
	}

	@Test
	public void plusAndMinusChangeLevelAndCombatFollows() {
		assertEquals("Combat Level: 1", text(R.id.cc_combat_lvl));
		press(R.id.cc_plus_con, 4);
		assertEquals("5", text(R.id.cc_level_con));
		// Constitution 5 with everything else at 1 gives (13 * 2 + 10 * 6) / 40 = 2.
		assertEquals("Combat Level: 2", text(R.id.cc_combat_lvl));
		press(R.id.cc_minus_con, 1);
		// Attack is already 1, so minus leaves it there, while constitution drops back to 4 and
		// combat to 1.
		press(R.id.cc_minus_att, 1);
		assertEquals("4", text(R.id.cc_level_con));
		assertEquals("1", text(R.id.cc_level_att));
		assertEquals("Combat Level: 1", text(R.id.cc_combat_lvl));
	}

	@Test
	public void manualEntrySaveSetsLevelsAndDiscardKeepsThem() {
		int[] fields = {R.id.cc_level_manual_att, R.id.cc_level_manual_def, R.id.cc_level_manual_str, R.id.cc_level_manual_ran,
			R.id.cc_level_manual_mag, R.id.cc_level_manual_sum, R.id.cc_level_manual_pra, R.id.cc_level_manual_con};
		// The empty ranged field is saved as level 1.
		String[] typed = {"99", "99", "99", "", "1", "99", "99", "99"};
		menu(R.id.ab_input);
		assertEquals(View.VISIBLE, cc.findViewById(R.id.cc_confirm_manual_changes_buttons).getVisibility());
		assertEquals("1", text(R.id.cc_level_manual_con));
		for (int i = 0; i < 8; i++)
			((EditText) cc.findViewById(fields[i])).setText(typed[i]);
		ViewGroup buttons = (ViewGroup) cc.findViewById(R.id.cc_confirm_manual_changes_buttons);
		// Child 0 saves the typed levels and child 1 discards them.
		buttons.getChildAt(0).performClick();
		assertEquals("99", text(R.id.cc_level_att));
		assertEquals("1", text(R.id.cc_level_ran));
		// (13 * 198 + 10 * (99 + 99 + 49 + 49)) / 40 = 138.
		assertEquals("Combat Level: 138", text(R.id.cc_combat_lvl));

		menu(R.id.ab_input);
		((EditText) cc.findViewById(R.id.cc_level_manual_att)).setText("50");
		// Discard keeps the saved levels and hides the save and discard buttons.
		buttons.getChildAt(1).performClick();
		assertEquals("99", text(R.id.cc_level_att));
		assertEquals("Combat Level: 138", text(R.id.cc_combat_lvl));
		assertEquals(View.GONE, buttons.getVisibility());
	}

	@Test
	public void clearedManualFieldStepsFromNothing() {
		menu(R.id.ab_input);
		((EditText) cc.findViewById(R.id.cc_level_manual_att)).setText("");
		// An empty field counts as nothing, so plus gives 1, and minus on an empty field also
		// stays at 1.
		press(R.id.cc_plus_att, 1);
		assertEquals("1", text(R.id.cc_level_manual_att));
		((EditText) cc.findViewById(R.id.cc_level_manual_def)).setText("");
		press(R.id.cc_minus_def, 1);
		assertEquals("1", text(R.id.cc_level_manual_def));
	}

	@Test
	public void detailsShowLevelsForNextCombatLevel() {
		String details = text(R.id.txtCC_details);
		assertTrue(details, details.startsWith("Combat level 2 needs one of:\n"));
		// Each listed level is the lowest that lifts combat from 1 to 2 on its own; for example,
		// attack 4 gives (13 * 5 + 20) / 40 = 2.
		assertTrue(details, details.contains("Attack: 4 (+3)\n"));
		assertTrue(details, details.contains("Ranged: 3 (+2)\n"));
		assertTrue(details, details.contains("Constitution: 5 (+4)\n"));
	}

	@Test
	public void clearResetsLevelsAndName() {
		((TextView) cc.findViewById(R.id.txtCC_Username)).setText("Wren Ashbury");
		press(R.id.cc_plus_att, 5);
		press(R.id.cc_plus_con, 5);
		menu(R.id.ab_clear);
		assertEquals("1", text(R.id.cc_level_att));
		assertEquals("1", text(R.id.cc_level_con));
		assertEquals("Combat Level: 1", text(R.id.cc_combat_lvl));
		assertEquals("", text(R.id.txtCC_Username));
	}

	@Test
	public void deleteFromHistoryRemovesName() {
		SQLiteSearchHistoryAssistant db = new SQLiteSearchHistoryAssistant(RuntimeEnvironment.getApplication());
		// The names go into the history database before the screen is built, so its autocomplete
		// adapter starts with both.
		db.insertEntry("players", "player_name", "Lord Drakan");
		db.insertEntry("players", "player_name", "Mossy Pete");
		cc = Robolectric.buildActivity(CombatCalc.class).setup().get();
		AutoCompleteTextView name = (AutoCompleteTextView) cc.findViewById(R.id.txtCC_Username);
		assertEquals(2, name.getAdapter().getCount());
		name.setText("Lord Drakan");
		assertTrue(name.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the long-press menu deletes the typed name. The toast arrives asynchronously,
		// so the test waits for it before checking the field, the adapter and the database.
		shadowOf(menu).clickOnItem(0);
		Screens.waitFor("deleted", () -> "Lord Drakan deleted from history.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", name.getText().toString());
		assertEquals(1, name.getAdapter().getCount());
		assertArrayEquals(new String[] {"Mossy Pete"}, db.getAllEntries("players", "player_name"));
	}
}
