/*
 * Downloads the RuneScape news RSS feed into static fields, splits it into raw item strings, and
 * pulls fields out of each item with regular expressions; it also fetches and queries a single
 * article page. downloadRsNewsFeed must run before parseRsNewsItems, and the parsed list then
 * serves getRsNewsItem by index. A source that is still empty after the download marks a failed
 * request.
 */
package com.melbebex.runedroid;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class RsNewsGrabber {
	/**
	 * Length equals the number of parsed items; its elements stay null and only size the list
	 * adapter.
	 */
	static String[] sRsNewsRowData = new String[0];
	private static List<String> lstRsNewsItems = new ArrayList<String>();
	private static String sRsNewsSource = "";
	public static String RsNewsItemSource = "";
	
	public static void downloadRsNewsFeed() {
		// Reset first so that any exception below leaves an empty string, which callers read as a
		// network failure.
		sRsNewsSource = "";
		
		try {	
			sRsNewsSource = Functions.getWebSource("http://services.runescape.com/m=news/latest_news.rss", false);
			// Line breaks are removed because "." in the patterns below does not match them, so
			// items spanning several lines would otherwise be missed.
			sRsNewsSource = sRsNewsSource.replaceAll("\n", "");
			sRsNewsSource = sRsNewsSource.replaceAll("\r", "");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public static void parseRsNewsItems() {
		Pattern pattern;
		Matcher matcher;
		
		// The row count drops to zero unless parsing succeeds, so a failed lookup shows an empty
		// list.
		sRsNewsRowData = new String[0];
		
		if(!(sRsNewsSource.equals("")) && isValidLookup()) {
			pattern = Pattern.compile("<item>(.*?)</item>");
			matcher = pattern.matcher(sRsNewsSource);
			
			lstRsNewsItems.clear();
			
			// Group 0 keeps the whole match, including the item tags, and the lazy quantifier
			// stops each match at the nearest closing tag.
			while (matcher.find()) { lstRsNewsItems.add(matcher.group(0)); }
		
			sRsNewsRowData = new String[lstRsNewsItems.size()];
		}
	}
	
	public static Boolean isValidLookup() {
		return sRsNewsSource.contains("<item>");
	}
	
	public static String getRsNewsSource() {
		return sRsNewsSource;
	}
	
	/**
	 * Checks run in a fixed order and the first substring found wins; anything unmatched,
	 * including "-ERROR-", gives 2.
	 */
	public static Integer getRsNewsCatIconID(Integer index) {
		String sCategory = getRsNewsItem(index, "category").toLowerCase();
		
		if(sCategory.contains("game update news"))
			return 2;
		if(sCategory.contains("customer support news"))
			return 1;
		if(sCategory.contains("website news"))
			return 5;
		if(sCategory.contains("shop news"))
			return 3;
		if(sCategory.contains("technical news"))
			return 4;
		if(sCategory.contains("behind the scenes news"))
			return 0;
		
		// default category
		return 2;
	}
	
	public static Integer getRsNewsCatIconID(String cat) {
		String sCategory = cat.toLowerCase();
		
		if(sCategory.contains("game update"))
			return 2;
		if(sCategory.contains("customer support"))
			return 1;
		if(sCategory.contains("website"))
			return 5;
		if(sCategory.contains("shop"))
			return 3;
		if(sCategory.contains("technical"))
			return 4;
		if(sCategory.contains("behind the scenes"))
			return 0;
		
		// default category
		return 2;
	}
	
	public static String getRsNewsItem(Integer index, String sItem) {
		Pattern pattern;
		Matcher matcher;
		String sItemValue = "";
		
		// An index past the parsed items yields "-ERROR-" instead of throwing.
		if(index >= lstRsNewsItems.size()) {
			sItemValue = "-ERROR-";
		} else {
			// The lazy group captures the first occurrence of the tag inside the item.
			pattern = Pattern.compile("<" + sItem + ">(.*?)</" + sItem + ">");
			matcher = pattern.matcher(lstRsNewsItems.get(index)); 
						
			if (matcher.find()) {
				sItemValue = (sItem == "pubDate") ? 
						matcher.group(1).replaceAll(" 00:00:00 GMT", "") : matcher.group(1);
			} else
				sItemValue = "-ERROR-";
		}
		
		return sItemValue;
	}
	
	public static void mGrabNewsItem(String sNewsURL) {
		RsNewsItemSource = "";
		
		try {	
			RsNewsItemSource = Functions.getWebSource(sNewsURL, true);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public static Boolean isValidNewsItemLookup() {
		// True when the page contains either of the two markers.
		return (!(RsNewsItemSource.contains("News - RuneScape")) 
				&& !(RsNewsItemSource.contains("Developer Blogs"))) ? false : true;
	}
	
	public static String getRsNewsItemDate() {
		return Functions.StringBetween(Functions.StringBetween(RsNewsItemSource, 
				"<time datetime=", "/time>"), ">", "<");
	}
	
	public static String getRsNewsItemCat() {
		String catSource = Functions.StringBetween(RsNewsItemSource, 
				"articleMeta", "<span></span>");
		String catLink = Functions.StringBetween(catSource, "<a href=", ">");
		
		// catLink is reused as the left boundary, so the category name is the anchor text that
		// follows that link's opening tag.
		return Functions.StringBetween(catSource, catLink + ">", "</a>");
	}
	
	public static String getRsNewsItemSource() {
		return RsNewsItemSource;
	}
	
	public static void clearRsNewsItemSource() {
		RsNewsItemSource = "";
	}
}
