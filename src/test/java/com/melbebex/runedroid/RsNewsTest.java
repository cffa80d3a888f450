/*
 * Tests the news list RsNews and the article screen RsNewsShow against pages served to the test.
 * Articles are opened by intents carrying newsTitle and newsLink; with newsDirect the screen
 * fetches the page itself. held() instead sets the static RsNewsGrabber.RsNewsItemSource and opens
 * without newsDirect, so the stored page is shown. The tests cover row contents and category
 * icons, unread marks and mark-all-read, the error dialog for a missing article, the font-size
 * toggle kept in the "SKMobilePrefs" shared preferences, and the link and image spans built into
 * an article body.
 */
package com.melbebex.runedroid;

import static com.melbebex.runedroid.Screens.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RsNewsTest {

	/**
	 * Returns the drawable resource id the row's category icon was created from, so icons compare
	 * as plain ints.
	 */
	static int icon(View row) {
		return Screens.image(row, R.id.rs_news_cat_icon);
	}

	static int unread(View row) {
		return row.findViewById(R.id.rs_news_unread).getVisibility();
	}

	/**
	 * The slug is appended to the news base address, and newsDirect makes the screen fetch the
	 * page itself.
	 */
	static RsNewsShow article(String title, String slug) {
		return article(new Intent().putExtra("newsTitle", title)
			.putExtra("newsLink", "http://services.runescape.com/m=news/" + slug).putExtra("newsDirect", true));
	}

	// Opens an article and waits for it to load
	static RsNewsShow article(Intent open) {
		RsNewsShow s = Screens.open(RsNewsShow.class, open);
		// The fetch runs off the main thread, so a non-empty category line marks the article as
		// loaded.
		Screens.waitFor("article", () -> !text(s, R.id.rs_news_show_cat).isEmpty());
		return s;
	}

	// Shows the page held from an earlier fetch, as a screen opened without newsDirect does
	static Spanned held(String page) {
		// This is a static field, so the page stays set for later screens in the same process that
		// read it.
		RsNewsGrabber.RsNewsItemSource = page;
		RsNewsShow s = Screens.open(RsNewsShow.class, new Intent().putExtra("newsTitle", "Behind the Scenes - March")
			.putExtra("newsLink", "http://services.runescape.com/m=news/behind-the-scenes-march"));
		// The page is already held, so the body is read at once without waiting.
		return (Spanned) ((TextView) s.findViewById(R.id.rs_news_show_body)).getText();
	}

	static MenuItem fontItem(RsNewsShow s) {
		MenuBuilder menu = new MenuBuilder(s);
		s.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.ab_news_font);
	}

	static float bodySp(RsNewsShow s) {
		// Converts the body's pixel size back to sp by dividing by scaledDensity; for example, 28
		// px at scaledDensity 2 gives 14 sp.
		return ((TextView) s.findViewById(R.id.rs_news_show_body)).getTextSize() / s.getResources().getDisplayMetrics().scaledDensity;
	}

	@Test
	public void listShowsArticlesReadFullOpensOneAndMarkAllReadClearsMarks() {
		// The refresh extra asks for a fresh list, and the test waits until all six article rows
		// exist.
		RsNews news = Robolectric.buildActivity(RsNews.class, new Intent().putExtra("refresh", true)).setup().get();
		ListView list = news.getListView();
		Screens.waitFor("articles", () -> {
			shadowOf(list).populateItems();
			return list.getChildCount() == 6;
		});
		View row = list.getChildAt(2);
		assertEquals("Account Security Week", text(row, R.id.rs_news_title));
		assertEquals("Customer Support News", text(row, R.id.rs_news_cat));
		assertEquals("Wed, 11 Mar 2015", text(row, R.id.rs_news_date));
		assertEquals("Protect your account with the Authenticator this week.", text(row, R.id.rs_news_desc));
		// One icon per category, in the order the six rows appear.
		int[] icons = {R.drawable.icon_news_game_updates, R.drawable.icon_news_bts, R.drawable.icon_news_customer_support,
			R.drawable.icon_news_shop, R.drawable.icon_news_technical, R.drawable.icon_news_website};
		for (int i = 0; i < 6; i++)
			assertEquals(icons[i], icon(list.getChildAt(i)));
		assertEquals("Server Maintenance & Client Update", text(list.getChildAt(4), R.id.rs_news_title));
		assertEquals(View.VISIBLE, unread(row));

		// A tap expands the row's short text; "read full" then clears only this row's unread mark
		// and starts the article screen, whose intent is kept for later.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.rs_news_short).getVisibility());
		row.findViewById(R.id.rs_news_read_full).performClick();
		assertEquals(View.GONE, unread(row));
		assertEquals(View.VISIBLE, unread(list.getChildAt(0)));
		Intent open = Screens.started(news, RsNewsShow.class);

		// An ActionMenuItem built by hand calls the handler without a real menu.
		news.onOptionsItemSelected(new ActionMenuItem(news, 0, R.id.ab_mark_all_read, 0, 0, "Mark All as Read"));
		// Rows are rebuilt so they show the new read state.
		shadowOf(list).populateItems();
		for (int i = 0; i < 6; i++)
			assertEquals(View.GONE, unread(list.getChildAt(i)));

		// The kept intent opens the article. Category and date end in two spaces, and the list's
		// "Wed, 11 Mar 2015" is shown as "11-Mar-2015".
		View v = article(open).getWindow().getDecorView();
		assertEquals("Account Security Week", text(v, R.id.rs_news_show_title));
		assertEquals("Customer Support News  ", text(v, R.id.rs_news_show_cat));
		assertEquals("11-Mar-2015  ", text(v, R.id.rs_news_show_date));
		assertEquals("Set up the Authenticator and earn a free bank tab.", text(v, R.id.rs_news_show_body).trim());
	}

	@Test
	public void openedWithoutAnArticleShowsTheLookupError() {
		// With no title or link the screen shows the lookup error dialog instead of an article.
		Screens.open(RsNewsShow.class, new Intent());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Lookup error. Invalid news article or Network connection error.", shadowOf(error).getMessage().toString());
	}

	@Test
	public void fontMenuTogglesBodySizeAndNewArticlesKeepIt() {
		RsNewsShow s = article("Account Security Week", "account-security-week");
		// The body starts at 12 sp and one tap of the font item sets 14 sp and stores true. A new
		// article reads the stored flag, so it opens at 14 sp with the item checked.
		assertEquals(12f, bodySp(s), 0.01);
		MenuItem font = fontItem(s);
		assertFalse(font.isChecked());
		s.onOptionsItemSelected(font);
		assertEquals(14f, bodySp(s), 0.01);
		assertTrue(s.getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE).getBoolean("increase_font_size", false));

		RsNewsShow next = article("Account Security Week", "account-security-week");
		assertEquals(14f, bodySp(next), 0.01);
		font = fontItem(next);
		assertTrue(font.isChecked());
		next.onOptionsItemSelected(font);
		assertEquals(12f, bodySp(next), 0.01);
		// Reading with a default of true proves the tap wrote false rather than leaving the key
		// unset.
		assertFalse(next.getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE).getBoolean("increase_font_size", true));

		// A larger system font changes neither the check nor what a tap does
		RuntimeEnvironment.setFontScale(1.3f);
		RsNewsShow scaled = article("Account Security Week", "account-security-week");
		font = fontItem(scaled);
		assertFalse(font.isChecked());
		scaled.onOptionsItemSelected(font);
		assertTrue(fontItem(scaled).isChecked());
	}

	@Test
	public void articleBodyTurnsVideosIntoLinksAndLoadsImages() {
		// A video embed is replaced by a link whose text is "Click here for youtube video".
		Spanned video = (Spanned) ((TextView) article("Behind the Scenes - March", "behind-the-scenes-march").findViewById(R.id.rs_news_show_body)).getText();
		URLSpan[] links = video.getSpans(0, video.length(), URLSpan.class);
		assertEquals("http://www.youtube.com/watch?v=b7Hs2kQpX0c", links[0].getURL());
		assertEquals("Click here for youtube video", video.subSequence(video.getSpanStart(links[0]), video.getSpanEnd(links[0])).toString());

		// A secure video source and a root-relative link become links on the site
		video = held(RsNewsGrabber.getRsNewsItemSource().replace("src=\"//", "src=\"https://").replace("Slayer", "<a href=\"/m=news/list?cat=0\">Slayer</a>"));
		links = video.getSpans(0, video.length(), URLSpan.class);
		assertEquals("http://services.runescape.com/m=news/list?cat=0", links[0].getURL());
		assertEquals("https://www.youtube.com/watch?v=b7Hs2kQpX0c", links[1].getURL());

		TextView body = (TextView) article("Invention Perks Rebalanced", "invention-perks-rebalanced").findViewById(R.id.rs_news_show_body);
		// Images load after the text, so the test waits for one ImageSpan with a drawable 240
		// wide.
		Screens.waitFor("image", () -> {
			Spanned t = (Spanned) body.getText();
			ImageSpan[] img = t.getSpans(0, t.length(), ImageSpan.class);
			return img.length == 1 && img[0].getDrawable() != null && img[0].getDrawable().getBounds().width() == 240;
		});
	}
}
