/*
 * Drives the world map screen under Robolectric. Accepting the download prompt must fetch the map,
 * hold the orientation locked while the download runs and show a single MapWidget at zoom 11.
 * Reset Map must bring zoom and scroll back. A later visit in landscape must show the kept map
 * without prompting, and Re-download Map must replace it under a landscape lock.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ls.widgets.map.MapWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldMapTest {

	static View shown(WorldMap w) {
		// Once shown, the map is the first child of rootLayout; download checks that it is the
		// only child.
		return ((ViewGroup) w.findViewById(R.id.rootLayout)).getChildAt(0);
	}

	// Downloads, checking the orientation is held as it was while the download runs
	static MapWidget download(WorldMap w, View old, int locked) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data Download", shadowOf(ask).getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Yes alone runs: the download thread locks the orientation as it starts, and nothing it posts runs yet
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Allows up to 100 waits of 50 ms, about 5 seconds, for the download thread to request an
		// orientation. The value must then equal locked: portrait on the first visit, landscape
		// after the "+land" qualifier.
		for (int i = 0; i < 100 && w.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; i++)
			Screens.sleep(50);
		assertEquals(locked, w.getRequestedOrientation());
		// The map must be a new MapWidget rather than old, so a re-download has to replace the
		// kept view; null as old accepts any map.
		Screens.waitFor("map view", () -> shown(w) instanceof MapWidget && shown(w) != old);
		assertEquals(1, ((ViewGroup) w.findViewById(R.id.rootLayout)).getChildCount());
		return (MapWidget) shown(w);
	}

	@Test
	public void yesDownloadsTheMapAndShowsItResetAndRedownloadWork() {
		// External storage must report as mounted before the screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WorldMap w = Robolectric.buildActivity(WorldMap.class).setup().get();
		MapWidget map = download(w, null, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		assertEquals(11, map.getZoomLevel());
		map.zoomIn();
		map.scrollTo(120, 80);
		// The menu item is built by hand with the reset item id and passed straight to
		// onOptionsItemSelected.
		w.onOptionsItemSelected(new ActionMenuItem(w, 0, R.id.ab_reset_map, 0, 0, "Reset Map"));
		// Zoom is back at its start of 11 after one zoom-in, and both scroll offsets must sum to
		// 0.
		assertEquals(11, map.getZoomLevel());
		assertEquals(0, map.getScrollX() + map.getScrollY());

		// A later visit, in landscape, shows the kept map at once; Robolectric prepares a managed dialog only on its first show
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		RuntimeEnvironment.setQualifiers("+land");
		WorldMap again = Robolectric.buildActivity(WorldMap.class).setup().get();
		// The latest dialog is still the one from the first visit, so the second visit raised no
		// new download prompt.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		View kept = shown(again);
		assertTrue(kept instanceof MapWidget);
		again.onOptionsItemSelected(new ActionMenuItem(again, 0, R.id.ab_redownload_map, 0, 0, "Re-download Map"));
		// kept is passed as old, so the wait holds until a different MapWidget replaces it.
		download(again, kept, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertFalse(again.isFinishing());
	}
}
