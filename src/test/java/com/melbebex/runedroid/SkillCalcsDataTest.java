/*
 * Tests the SkillCalcs screen on its bundled skill data: a skill is picked from the grid, current
 * xp and target level are typed, and row counts and colours are read. Typing alone updates the
 * results, since every check reads right after setText or setChecked with no button press. list()
 * idles the looper and lays the window out 4000 tall before every read, so rows built after a
 * change exist as children.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SkillCalcsDataTest {
	/**
	 * Each test gets its own freshly set-up screen.
	 */
	private SkillCalcs sc = Robolectric.buildActivity(SkillCalcs.class).setup().get();

	private TextView view(int id) {
		return (TextView) sc.findViewById(id);
	}

	// Picks a skill from the grid and types the current XP and target level
	private void open(int skill, String xp, String target) {
		// The order matters: the skill opens its calculator, the target-level button picks that
		// mode, and only then are xp and target entered.
		sc.findViewById(skill).performClick();
		sc.findViewById(R.id.btnSC_target_level).performClick();
		view(R.id.txt_SC_current_xp).setText(xp);
		view(R.id.txt_SC_target_level).setText(target);
	}

	// Lays the screen out tall enough for every row
	private ListView list() {
		shadowOf(Looper.getMainLooper()).idle();
		Screens.laidOut(sc.getWindow().getDecorView(), 4000);
		return sc.getListView();
	}

	private String count(int row) {
		return text(list().getChildAt(row), R.id.sc_row_number);
	}

	private int colour(int row) {
		return Screens.colour(list().getChildAt(row), R.id.sc_row_item);
	}

	@Test
	public void skillListsItemsWithCountsAndLevelColours() {
		open(R.id.btnSC_Crafting, "0", "10");
		assertEquals("Crafting", text(sc, R.id.txtSCHeader));
		// 1,154 is the xp that level 10 needs, counted from 0 xp.
		assertEquals("1,154", text(sc, R.id.txt_SC_xp2next_level));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals("Pot (1)", text(list().getChildAt(0), R.id.sc_row_item));
		assertEquals("184", count(0));
		// Colours are compared as ARGB ints taken from the item text's first coloured span.
		assertEquals(0xff1dcd00, colour(0));
		assertEquals("Gold ring (5)", text(list().getChildAt(2), R.id.sc_row_item));
		assertEquals(0xfffcff00, colour(2));
		assertEquals(0xffe30000, colour(3));
	}

	@Test
	public void bonusOptionsAndCustomModifierChangeCounts() {
		open(R.id.btnSC_Crafting, "0", "10");
		sc.findViewById(R.id.btnSC_options).performClick();
		CheckBox clay = (CheckBox) sc.findViewById(R.id.chkSC_opt_1);
		assertEquals("Volatile Clay Tool", clay.getText().toString());
		// Turning the tool on lowers the count from 184 to 84, and the options button gains an
		// asterisk while a bonus is active.
		clay.setChecked(true);
		assertEquals("84", count(0));
		assertEquals("Bonus Options*", text(sc, R.id.btnSC_options));
		clay.setChecked(false);
		view(R.id.txt_SC_custom_modifier).setText("3");
		((CheckBox) sc.findViewById(R.id.chkSC_opt_custom_modifier)).setChecked(true);
		// A custom modifier of 3 turns 184 into 62, since 184 / 3 = 61.33 rounded up.
		assertEquals("62", count(0));

		sc.onOptionsItemSelected(new ActionMenuItem(sc, 0, R.id.ab_back, 0, 0, "x"));
		open(R.id.btnSC_Prayer, "0", "10");
		assertEquals("257", count(0));
		sc.findViewById(R.id.btnSC_options).performClick();
		Spinner altar = (Spinner) sc.findViewById(R.id.drpdwnSC_opt);
		list();
		// Index 21 of the altar spinner is "Gilded - 2 Burners", which lowers the prayer count
		// from 257 to 74.
		altar.setSelection(21);
		assertEquals("Gilded - 2 Burners", altar.getSelectedItem());
		assertEquals("74", count(0));
	}

	@Test
	public void lonePointInCustomModifierLeavesCounts() {
		open(R.id.btnSC_Crafting, "0", "10");
		((CheckBox) sc.findViewById(R.id.chkSC_opt_custom_modifier)).setChecked(true);
		// A lone "." cannot be read as a number, and the count stays at the unmodified 184.
		view(R.id.txt_SC_custom_modifier).setText(".");
		assertEquals("184", count(0));
	}

	@Test
	public void levelHelperSetsCurrentXp() {
		// Current xp starts empty; helper item 9 is level 10 and fills in 1154. The 3,316 left
		// then reaches 4,470, the level 20 start, and the third row turns green.
		open(R.id.btnSC_Crafting, "", "20");
		sc.findViewById(R.id.btnSC_current_xp_helper).performClick();
		ShadowAlertDialog levels = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Select Level", levels.getTitle().toString());
		levels.clickOnItem(9);
		assertEquals("1154", text(sc, R.id.txt_SC_current_xp));
		assertEquals("3,316", text(sc, R.id.txt_SC_xp2next_level));
		assertEquals(0xff1dcd00, colour(2));
	}

	@Test
	public void slayerGivesTaskXpFromMonsterAndAmount() {
		// The slayer panel appears for this skill. Ten kills give 160 xp, and picking the third
		// monster gives 220. That leaves 1,154 − 220 = 934 to the target afterwards.
		open(R.id.btnSC_Slayer, "0", "10");
		assertEquals(View.VISIBLE, sc.findViewById(R.id.sc_view_slayer).getVisibility());
		view(R.id.txt_sc_slayer_amount).setText("10");
		assertEquals("160", text(sc, R.id.sc_slayer_xp2gain));
		Spinner monster = (Spinner) sc.findViewById(R.id.drpdwnSC_slayer);
		list();
		monster.setSelection(2);
		list();
		assertEquals("Earmuffs", text(sc, R.id.sc_slayer_npcequipment));
		assertEquals("220", text(sc, R.id.sc_slayer_xp2gain));
		assertEquals("934", text(sc, R.id.sc_slayer_xp2targetafter));
	}

	@Test
	public void longPressOpensItemLookupAndBackReturnsToGrid() {
		open(R.id.btnSC_Crafting, "0", "10");
		// A long press on "Gold ring (5)" starts ItemLookup searching for "Gold ring", without the
		// bracketed part.
		assertTrue(list().getChildAt(2).performLongClick());
		Intent next = Screens.started(sc, ItemLookup.class);
		assertEquals("Gold ring", next.getStringExtra("itemSearchString"));

		// The back item returns to the skill grid, resets the header and hides the list.
		sc.onOptionsItemSelected(new ActionMenuItem(sc, 0, R.id.ab_back, 0, 0, "x"));
		assertEquals("Select a skill", text(sc, R.id.txtSCHeader));
		assertEquals(View.VISIBLE, sc.findViewById(R.id.sc_view_select_calcs).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
	}
}
