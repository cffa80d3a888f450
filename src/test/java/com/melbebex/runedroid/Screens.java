/*
 * Shared steps for the screen tests, used only from the test sources. The static block runs once
 * before any test touches the class and waits up to 300 × 100 ms for a listener on local port 80.
 * waitFor is the core loop: it idles the main looper so results posted by lookup threads get
 * handled, checks the condition, and sleeps 50 ms, failing after 400 tries. The other helpers open
 * activities with a full lifecycle, read started intents, type and search, and read text, colours
 * and drawables. They also lay views out at a fixed size so list rows exist as children.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps the tests share: waits for the screens' lookup threads (idles the main looper until the condition holds), opens screens, types into them and reads them. */
class Screens {
	static {
		// mvn test starts the web replacement beside the tests; give it time to listen
		for (int i = 0; i < 300; i++) {
			// try-with-resources closes each probe socket. Any exception counts as not listening
			// yet, and after 300 failed tries the loop ends without an error.
			try (Socket s = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception e) {
				sleep(100);
			}
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			// Without idling, work that background threads post to the main looper would never run
			// under Robolectric, and the condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrows as unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setClass changes the caller's intent in place, and setup() runs create, start and resume
		// before the activity is returned.
		return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	// The intent the screen started next, checked to open this class; waits for a lookup thread to start it
	static Intent started(Activity from, Class<? extends Activity> c) {
		// Peeking first skips the wait when the intent is already there. getNextStartedActivity
		// then consumes it, so a second call sees the following intent.
		if (shadowOf(from).peekNextStartedActivity() == null)
			waitFor(c.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Only the class name of the target component is compared.
		assertEquals(c.getName(), next.getComponent().getClassName());
		return next;
	}

	// Types into the box and presses the button
	static <T extends Activity> T search(T a, int box, int button, String term) {
		((TextView) a.findViewById(box)).setText(term);
		a.findViewById(button).performClick();
		return a;
	}

	// Searches and waits until the lookup's progress dialog is gone; returns the orientation the screen held meanwhile
	static int lookup(Activity a, int box, int button, String name) {
		search(a, box, button, name);
		// The orientation is read right after the click, while the lookup is running.
		int held = a.getRequestedOrientation();
		// The progress dialog is taken as the latest dialog right after the click, so this expects
		// the search to show it before the click returns.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("lookup of " + name, () -> !progress.isShowing());
		return held;
	}

	// Waits until the list screen's header reads this, its rows populated
	static ListView results(ListActivity a, int header, String shown) {
		ListView list = a.getListView();
		waitFor("results", () -> {
			shadowOf(list).populateItems();
			return text(a, header).equals(shown);
		});
		return list;
	}

	// The message of the dialog that follows a lookup's progress dialog
	static String message() {
		// ProgressDialog is an AlertDialog, so waiting until the latest alert is some other kind
		// skips the progress dialog itself.
		waitFor("dialog after progress", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// The colour of the first coloured span in the view's text
	static int colour(View v, int id) {
		Spanned s = (Spanned) ((TextView) v.findViewById(id)).getText();
		// Needs a Spanned text with at least one ForegroundColorSpan; otherwise the cast or the
		// [0] index throws.
		return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	// The drawable resource the image view shows
	static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// Lays the view out 480 wide and this tall
	static <V extends View> V laidOut(V v, int height) {
		// Both measure specs are exact, so the view is exactly 480 by height. A list only creates
		// row views for the space it has, so the height decides how many rows exist.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, height);
		return v;
	}

	static View row(ListView list, int position) {
		// At 10000 tall the rows start from position 0, so a child index equals the adapter
		// position.
		return laidOut(list, 10000).getChildAt(position);
	}

	// Taps the row and returns the dialog it opens
	static AlertDialog openRow(ListView list, int position) {
		// Position and id are both passed as the position.
		list.performItemClick(row(list, position), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
