package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkillCalcsTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void lookupThenSkillFillsXpTargetAndItems() {
		SkillCalcs a = Robolectric.buildActivity(SkillCalcs.class).setup().get();
		((TextView) a.findViewById(R.id.txtSC_Username)).setText("Wren Ashbury");
		a.findViewById(R.id.btnSCSearch).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Screens.waitFor("stats of Wren Ashbury", () -> !progress.isShowing());
		assertEquals("Stats grabbed successfully.", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnSC_Cooking).performClick();
		assertEquals("Cooking", text(a.getWindow().getDecorView(), R.id.txtSCHeader));
		assertEquals("2398260", text(a.getWindow().getDecorView(), R.id.txt_SC_current_xp));
		assertEquals("82", text(a.getWindow().getDecorView(), R.id.txt_SC_target_level));
		ListView list = a.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		assertEquals(7, list.getChildCount());
		assertTrue(text(list.getChildAt(0), R.id.sc_row_item).startsWith("Shrimps"));
		assertEquals("761", text(list.getChildAt(0), R.id.sc_row_number));
	}

	@Test
	public void xpHelperNamesThePickedLevel() {
		SkillCalcs a = Robolectric.buildActivity(SkillCalcs.class).setup().get();
		a.findViewById(R.id.btnSC_Cooking).performClick();
		a.findViewById(R.id.btnSC_current_xp_helper).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(49);
		assertEquals("Level 50 was selected", ShadowToast.getTextOfLatestToast());
		assertEquals("101333", text(a.getWindow().getDecorView(), R.id.txt_SC_current_xp));
	}
}
