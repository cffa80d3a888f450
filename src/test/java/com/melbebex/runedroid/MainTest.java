/*
 * Checks that the launcher starts and lists its tools, that a tool row and a full-version row
 * behave differently, and that every screen can be opened. The first test also draws the laid-out
 * launcher into a bitmap and saves it as a PNG under target/screens. Native graphics mode is what
 * makes that drawing produce real pixels.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	@Test
	public void startsFromLauncherAndListsTools() throws Exception {
		// Built from the package's launch intent, so the test confirms that Main is the launcher
		// entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melbebex.runedroid");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		assertEquals("Stats Lookup", text(main, R.id.sm_StatsLookup));
		assertEquals("World Map", text(main, R.id.sm_WorldMap));

		// Laid out at height 800 to match the 480 by 800 bitmap it is drawn into.
		View root = Screens.laidOut(main.getWindow().getDecorView(), 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void toolRowOpensItsScreenAndFullVersionRowOpensPrompt() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.sm_ItemLookup).performClick();
		Screens.started(main, ItemLookup.class);
		main.findViewById(R.id.sm_QuestGuides).performClick();
		assertEquals("Full Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Only the prompt appears; nothing is started until the user answers it.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void everyScreenOpens() {
		// Reports external storage as mounted for the screens that need it in order to open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class<?>[] screens = {StatsLookup.class, AdventLog.class, ItemLookup.class, NPCLookup.class, SkillCalcs.class, CombatCalc.class,
			UsernameChecker.class, WorldMap.class, QuestGuides.class, SkillGuides.class, RsNews.class, Preferences.class,
			ItemLookupShow.class, NPCLookupShow.class, RsNewsShow.class};
		// The detail screens open from their lists, which hand on what to show
		Intent[] extras = {new Intent().putExtra("itemID", "4587").putExtra("itemName", "Dragon scimitar"),
			new Intent().putExtra("npcID", "50").putExtra("npcName", "King Black Dragon"),
			new Intent().putExtra("newsTitle", "Invention Perks Rebalanced").putExtra("newsLink", "http://services.runescape.com/m=news/invention-perks-rebalanced")};
		for (int i = 0; i < screens.length; i++) {
			// The first twelve screens open with an empty intent; the last three take extras[i -
			// 12], in the same order as the array.
			Activity activity = Screens.open(screens[i].asSubclass(Activity.class), i < 12 ? new Intent() : extras[i - 12]);
			assertFalse(screens[i].getSimpleName(), activity.isFinishing());
		}
	}
}
