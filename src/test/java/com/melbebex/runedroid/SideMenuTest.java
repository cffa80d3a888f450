/*
 * Tests the sliding side menu on a CombatCalc screen and the footer buttons on SkillGuides. Each
 * test gets a freshly set-up CombatCalc from the field. openMenu selects the action bar's home
 * item, then climbs the view parents from a menu row to its SlidingMenu so the test can check
 * whether it is showing. next() consumes the next started intent, so each check reads a new one.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	private final CombatCalc cc = Robolectric.buildActivity(CombatCalc.class).setup().get();

	// Opens the side menu with the action bar's home button, as a user does
	private static SlidingMenu openMenu(CombatCalc a) {
		// Selects the home item through the screen's own handler, as a tap on the action bar icon
		// would.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, "x"));
		View v = a.findViewById(R.id.sm_StatsLookup);
		// Walks up from a menu row until it reaches the SlidingMenu that holds it.
		while (!(v instanceof SlidingMenu))
			v = (View) v.getParent();
		return (SlidingMenu) v;
	}

	private Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void toolRowOpensToolAndClosesCurrent() {
		openMenu(cc);
		// Picking a different tool starts that screen and finishes the current one.
		cc.findViewById(R.id.sm_ItemLookup).performClick();
		Screens.started(cc, ItemLookup.class);
		assertTrue(cc.isFinishing());
	}

	@Test
	public void currentToolRowJustClosesMenu() {
		SlidingMenu menu = openMenu(cc);
		assertTrue(menu.isMenuShowing());
		// Picking the tool already open only closes the menu: nothing starts and the screen keeps
		// running.
		cc.findViewById(R.id.sm_CombatCalc).performClick();
		assertFalse(menu.isMenuShowing());
		assertNull(next(cc));
		assertFalse(cc.isFinishing());
	}

	@Test
	public void forumsRowOpensBrowser() {
		// The forums row is clicked without opening the menu, and it starts a browser view intent.
		cc.findViewById(R.id.sm_RsForums).performClick();
		Intent browse = next(cc);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://services.runescape.com/m=forum/forums.ws", browse.getDataString());
	}

	@Test
	public void fullVersionRowPromptsAndYesOpensMarket() {
		// The world map row shows a "Full Version" prompt and starts nothing until the positive
		// button is pressed. The market intent may come after the click returns, so the test waits
		// for it.
		cc.findViewById(R.id.sm_WorldMap).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Full Version", shadowOf(prompt).getTitle().toString());
		assertNull(next(cc));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor("market", () -> shadowOf(cc).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.melbebex.swiftkit.mobile", next(cc).getDataString());
	}

	@Test
	public void footerOpensMainSettingsAndProfile() {
		// The footer's home and settings buttons start Main and Preferences, while profile opens a
		// dialog titled "Anonymous" instead of a screen.
		SkillGuides guides = Robolectric.buildActivity(SkillGuides.class).setup().get();
		guides.findViewById(R.id.home).performClick();
		Screens.started(guides, Main.class);
		guides.findViewById(R.id.settings).performClick();
		Screens.started(guides, Preferences.class);
		guides.findViewById(R.id.profile).performClick();
		assertEquals("Anonymous", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
