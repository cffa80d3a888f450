/*
 * Drives the social bar that five screens show (views, comments, a like toggle and share) and the
 * profile dialog that reopens those screens. The com.socialize classes deliver their callbacks as
 * tasks on the main looper, so each check either idles that looper or waits on a condition.
 * socialScreens opens one screen of each kind, waitBar waits until a screen's bar has loaded, and
 * pick turns a profile entry into the next activity. Dialogs are read through
 * ShadowAlertDialog.getLatestAlertDialog, so each step reads the dialog raised by the click just
 * before it.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	static final String NEWS = "http://services.runescape.com/m=news/invention-perks-rebalanced";

	/**
	 * Opens the screen with an empty intent, then searches for name through the given field and
	 * button ids.
	 */
	static Activity search(Class<? extends Activity> c, int field, int button, String name) {
		return Screens.search(Screens.open(c, new Intent()), field, button, name);
	}

	/**
	 * Order matters: profileEntriesOpenTheirScreens takes element 0 as the StatsLookup screen and
	 * reaches the profile through its side-menu footer. The item, NPC and news screens get their
	 * ids, names and link as extras, so they need no search.
	 */
	static Activity[] socialScreens() {
		return new Activity[] {search(StatsLookup.class, R.id.txtSL_Username, R.id.btnSLSearch, "Lord Drakan"),
			search(AdventLog.class, R.id.txtAL_Username, R.id.btnALSearch, "Lord Drakan"),
			Screens.open(ItemLookupShow.class, new Intent().putExtra("itemID", "4587").putExtra("itemName", "Dragon scimitar")),
			Screens.open(NPCLookupShow.class, new Intent().putExtra("npcID", "50").putExtra("npcName", "King Black Dragon")),
			Screens.open(RsNewsShow.class, new Intent().putExtra("newsTitle", "Invention Perks Rebalanced").putExtra("newsLink", NEWS))};
	}

	static void waitBar(Activity a, String like) {
		// The bar counts as loaded only when the bar and its like button are both visible; a null
		// like accepts any button text, otherwise the text must match exactly. The class name in
		// the label tells which screen timed out.
		Screens.waitFor(a.getClass().getSimpleName() + " bar " + like, () -> a.findViewById(R.id.social_bar_view).getVisibility() == View.VISIBLE
			&& a.findViewById(R.id.social_likebtn).getVisibility() == View.VISIBLE && (like == null || text(a, R.id.social_likebtn).equals(like)));
	}

	@Test
	public void barShowsViewsCommentsAndLikeTogglesOnEveryScreen() {
		for (Activity a : socialScreens()) {
			waitBar(a, "Like");
			// A leading space, then a count from 1 upward with thousands commas allowed, e.g. "
			// 1,204", so each screen must have recorded at least one view; on failure the message
			// is the text itself.
			assertTrue(text(a, R.id.social_views), text(a, R.id.social_views).matches(" [1-9][0-9,]*"));
			// Comments may be zero, e.g. " 0", but still carry the leading space.
			assertTrue(text(a, R.id.social_comments), text(a, R.id.social_comments).matches(" \\d+"));
			a.findViewById(R.id.social_likebtn).performClick();
			// The bracketed count is 1 because Store's like count covers only this user's like, so
			// it is 0 or 1.
			waitBar(a, "Unlike (1)");
			a.findViewById(R.id.social_likebtn).performClick();
			// Clicking again unlikes, so the button must return to "Like" and the entity ends as
			// it began.
			waitBar(a, "Like");
		}
	}

	@Test
	public void postedCommentRaisesCountOnNextLookup() {
		Activity a = search(StatsLookup.class, R.id.txtSL_Username, R.id.btnSLSearch, "Wren Ashbury");
		waitBar(a, null);
		// Both values carry a leading space, hence the trim before parsing; they are the baseline
		// for the increments checked below.
		int views = Integer.parseInt(text(a, R.id.social_views).trim()), comments = Integer.parseInt(text(a, R.id.social_comments).trim());
		// Clicking the comment count opens the comment dialog, whose custom view is the EditText
		// filled in next.
		a.findViewById(R.id.social_comments).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Nice levels");
		// Post stores the text for this entity; an empty text would add nothing, and the count
		// check would then time out.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Searching again reloads the bar. Comments should then read one more, and views one more
		// as well, since this lookup is a further view: e.g. " 3" views and " 0" comments become "
		// 4" and " 1".
		a.findViewById(R.id.btnSLSearch).performClick();
		// The reload arrives asynchronously, so the test waits on the comment text first and reads
		// views only afterwards.
		Screens.waitFor("comment count", () -> text(a, R.id.social_comments).equals(" " + (comments + 1)));
		assertEquals(" " + (views + 1), text(a, R.id.social_views));
	}

	@Test
	public void shareToNetworkAfterCommentPromptShowsToast() {
		Activity a = search(AdventLog.class, R.id.txtAL_Username, R.id.btnALSearch, "Lord Drakan");
		waitBar(a, null);
		ArrayList<View> share = new ArrayList<>();
		// The share button is found by its "Share" text inside the bar, and the first match is
		// clicked.
		a.findViewById(R.id.social_bar_view).findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
		share.get(0).performClick();
		AlertDialog networks = ShadowAlertDialog.getLatestAlertDialog();
		// Takes the second network in the share list and keeps its label for the toast check; the
		// list holds every SocialNetwork value by name.
		String network = shadowOf(networks).getItems()[1].toString();
		shadowOf(networks).clickOnItem(1);
		// The item click only posts work to the main looper. Idling runs that work, including the
		// app's choice to interrupt the flow for a comment, which raises the prompt read next.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter a comment (Optional)", shadowOf(prompt).getMessage().toString());
		// The prompt's context wraps the activity, so its base context must be this very activity.
		assertSame(a, ((ContextWrapper) prompt.getContext()).getBaseContext());
		// The positive button continues the flow. The post and its callback then run as further
		// main-looper tasks, hence the wait for "Shared to " plus the network label.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor("share toast", () -> ("Shared to " + network).equals(ShadowToast.getTextOfLatestToast()));
	}

	// Opens the profile from the side-menu footer, or from Preferences, and picks the named entity
	static Activity pick(Activity from, String name) {
		// Screens with a side menu carry the profile footer. The Preferences screen has none, so
		// the else branch fetches its profile preference and runs that preference's click listener
		// directly.
		View footer = from.findViewById(R.id.profile);
		if (footer != null)
			footer.performClick();
		else {
			Preference p = ((PreferenceActivity) from).findPreference("customPrefSocialProfile");
			p.getOnPreferenceClickListener().onPreferenceClick(p);
		}
		AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the entry whose label equals name; if no entry has that label, indexOf gives -1.
		shadowOf(profile).clickOnItem(Arrays.asList(shadowOf(profile).getItems()).indexOf(name));
		// Runs the tasks that the click posted, which start the next activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			// The started intent names the class; Screens.open builds that class with the same
			// intent, so the extras reach the new screen.
			return Screens.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			// A missing class turns into a test failure, and no checked exception appears in the
			// signature.
			throw new AssertionError(e);
		}
	}

	@Test
	public void profileEntriesOpenTheirScreens() {
		Robolectric.buildActivity(Main.class).setup();
		// Each screen's bar must load before the profile is opened, so that screen's entity is in
		// place to be listed.
		Activity[] viewed = socialScreens();
		for (Activity a : viewed)
			waitBar(a, null);
		// Both paths in pick get used: stats goes through the side-menu footer and prefs through
		// its preference.
		Activity stats = viewed[0], prefs = Screens.open(Preferences.class, new Intent());

		Activity player = pick(stats, "Lord Drakan");
		Screens.waitFor("player stats", () -> text(player, R.id.txtSLLookupHeader).equals("Player Stats"));
		// The reopened lookup fills its field with the name in lower case, not as the profile
		// entry spells it.
		assertEquals("lord drakan", text(player, R.id.txtSL_Username));
		Activity item = pick(prefs, "Dragon scimitar");
		// The item and NPC entries reopen as searches on the picked name, so the headers begin
		// "Search Results".
		Screens.waitFor("item search", () -> text(item, R.id.txtItemLookupHeader).startsWith("Search Results"));
		assertEquals("Dragon scimitar", text(item, R.id.txtIL_Item));
		Activity npc = pick(stats, "King Black Dragon");
		Screens.waitFor("npc search", () -> text(npc, R.id.txtNPCLookupHeader).startsWith("Search Results"));
		assertEquals("King Black Dragon", text(npc, R.id.txtNL_Item));
		Activity news = pick(prefs, "Invention Perks Rebalanced");
		Screens.waitFor("news article", () -> text(news, R.id.rs_news_show_body).contains("rebalance several"));
	}
}
