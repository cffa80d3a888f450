/*
 * Downloads a player's adventurer's log RSS feed, keeps it in static fields, splits it into rows
 * with a date header row before each new date, and answers per-row field and icon-number queries.
 * mSearchItem must run first, since getAdvLogItem and getAdvLogIconID read the rows it builds, by
 * index. All state is static and shared, so only one name's results are held at a time.
 */
package com.melbebex.runedroid;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class AdventLogSearch {

    // All class variables and functions will be static. This prevents the need to pass the Activity
    // to each Search activity. This won't work if we start searching multiple names.

    static String[] sAdventLoghRowData = new String[0];
    /**
     * Rows in feed order: header rows are "<header>date</header>", others the whole
     * "<item>...</item>" text. Row indexes used by getAdvLogItem point into this list.
     */
    private static List<String> lstAdvLogItems = new ArrayList<String>();
    /**
     * Feed text with line breaks and the time suffix removed; empty when nothing was fetched or
     * the fetch failed.
     */
    private static String sAdventLogSource = "";
    /**
     * Set by downloadPlayerAvatar; null when the image could not be loaded.
     */
    protected static Bitmap playerAvatar = null;

    // Fetches the adventurer's log RSS feed for the given name and splits it into items,
    // inserting a header entry whenever the publication date changes.
    public static void mSearchItem(String sName) {

        // Make sure the source is clear. We don't want to filter instead.
        sAdventLogSource = "";
        // Reset before fetching, so a failed fetch leaves no row count from the previous search.
        sAdventLoghRowData = new String[0];

        try {
            // The name is URL-encoded so spaces and symbols survive the query string; false
            // returns the body as UTF-8 without byte replacement.
            sAdventLogSource = Functions.getWebSource("http://services.runescape.com/m=adventurers-log/rssfeed?searchName=" + URLEncoder.encode(sName, "UTF-8"), false);
            // strip carriage returns and newlines.
            sAdventLogSource = sAdventLogSource.replaceAll("\n", "");
            sAdventLogSource = sAdventLogSource.replaceAll("\r", "");
            // Without newlines the item pattern below can match across what were separate lines,
            // because "." does not match line terminators. Dropping the time leaves only the day
            // in pubDate, so items from one day compare equal.
            sAdventLogSource = sAdventLogSource.replaceAll(" 00:00:00 GMT", "");
        } catch (ClientProtocolException e) {
            // On any failure the source keeps the empty value set above, so the parsing step is
            // skipped.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (sAdventLogSource.equals("") == false && isValidLookup() == true) {
            // The lazy match stops at the first closing tag, so each item is its own match.
            Pattern p = Pattern.compile("<item>(.*?)</item>");
            Matcher m = p.matcher(sAdventLogSource);
            lstAdvLogItems.clear();
            // Starts empty, so the first item gets a header unless it has no pubDate.
            String sLastDate = "";
            // group(0) is the whole match, the item tags included.
            while (m.find()) {
                String sDate = Functions.StringBetween(m.group(0), "<pubDate>", "</pubDate>");
                // Only a change from the previous item adds a header: dates A, A, B give header A,
                // item, item, header B, item.
                if (sLastDate.equals(sDate) == false) {
                    lstAdvLogItems.add("<header>" + sDate + "</header>");
                    lstAdvLogItems.add(m.group(0));
                    sLastDate = sDate;
                } else {
                    lstAdvLogItems.add(m.group(0));
                }
            }

            // Only the length matters here; the entries stay null and the array size is the row
            // count.
            sAdventLoghRowData = new String[lstAdvLogItems.size()];

        }
    }

    /**
     * Resets the source and row count; the row list itself is left as it is.
     */
    public static void clearSource() {
        sAdventLogSource = "";
        sAdventLoghRowData = new String[0];
    }

    public static Boolean isValidLookup() {
        return sAdventLogSource.contains("<item>");
    }

    public static String getAdvLogSource() {
        return sAdventLogSource;
    }

    public static String getAdvLogItem(Integer sRowID, String sItem) {

        String sReturn = "";

        if (lstAdvLogItems.size() == 0) {
            sReturn = "-ERROR-";
        } else if (sRowID >= lstAdvLogItems.size()) {
            sReturn = "-ERROR-";
        } else {
            // Captures the inner text of the first element named sItem in that row.
            Pattern p = Pattern.compile("<" + sItem + ">(.*?)</" + sItem + ">");
            Matcher m = p.matcher(lstAdvLogItems.get(sRowID));
            // Large numbers get separators by replacing runs of zeros, longest first: "100000000"
            // becomes "100,000,000" and "5000000" becomes "5,000,000".
            if (m.find()) {
                // Level-up rows get all digits of the description appended, e.g. "...now level
                // 50." gives "(50)".
                if (m.group(1).contains("Levelled up ")) {
                    String sDescription = getAdvLogItem(sRowID, "description").trim();
                    sReturn = m.group(1) + " (" + sDescription.replaceAll("[^0-9]", "") + ")";
                } else {
                    // We need to edit some numbers to make them look nicer.
                    sReturn = m.group(1).replaceAll("00000000", "00,000,000").replaceAll("0000000", "0,000,000").replaceAll("000000", ",000,000");
                }
            } else {
                // Asking for "header" on an item row yields -HEADER-, while on a header row it
                // yields the date, so callers can tell row kinds apart.
                if (sItem.equals("header")) {
                    sReturn = "-HEADER-";
                } else {
                    sReturn = "-ERROR-";
                }
            }
        }

        return sReturn;
    }

    /**
     * Picks an icon number from the first keyword found in the lowercased title, so order matters;
     * 0 when nothing matches.
     */
    public static Integer getAdvLogIconID(Integer sRowID) {
        Integer iReturn = 0;

        // Header rows and bad indexes give -ERROR-, which matches no keyword and yields 0.
        String sLogItemTitle = getAdvLogItem(sRowID, "title").toLowerCase();

        if (sLogItemTitle.contains("quest")) {
            iReturn = 30;
        } else if (sLogItemTitle.contains("agility")) {
            iReturn = 18;
        } else if (sLogItemTitle.contains("attack")) {
            iReturn = 2;
        } else if (sLogItemTitle.contains("construction")) {
            iReturn = 24;
        } else if (sLogItemTitle.contains("cooking")) {
            iReturn = 9;
        } else if (sLogItemTitle.contains(" crafting")) {
            iReturn = 14;
        } else if (sLogItemTitle.contains("defence")) {
            iReturn = 3;
        } else if (sLogItemTitle.contains("farming")) {
            iReturn = 21;
        } else if (sLogItemTitle.contains("firemaking")) {
            iReturn = 13;
        } else if (sLogItemTitle.contains("fishing")) {
            iReturn = 12;
        } else if (sLogItemTitle.contains("fletching")) {
            iReturn = 11;
        } else if (sLogItemTitle.contains("herblore")) {
            iReturn = 17;
        } else if (sLogItemTitle.contains("constitution")) {
            iReturn = 5;
        } else if (sLogItemTitle.contains("hunter")) {
            iReturn = 23;
        } else if (sLogItemTitle.contains("magic")) {
            iReturn = 8;
        } else if (sLogItemTitle.contains("mining")) {
            iReturn = 16;
        } else if (sLogItemTitle.contains("total levels") || sLogItemTitle.contains("all skills over")) {
            iReturn = 1;
        } else if (sLogItemTitle.contains("prayer")) {
            iReturn = 7;
        } else if (sLogItemTitle.contains("ranged")) {
            iReturn = 6;
        } else if (sLogItemTitle.contains(" runecrafting")) {
            iReturn = 22;
        } else if (sLogItemTitle.contains("slayer")) {
            iReturn = 20;
        } else if (sLogItemTitle.contains("smithing")) {
            iReturn = 15;
        } else if (sLogItemTitle.contains("strength")) {
            iReturn = 4;
        } else if (sLogItemTitle.contains("summoning")) {
            iReturn = 25;
        } else if (sLogItemTitle.contains("thieving")) {
            iReturn = 19;
        } else if (sLogItemTitle.contains("woodcutting")) {
            iReturn = 10;
        } else if (sLogItemTitle.contains("dungeoneering")) {
            iReturn = 26;
        } else if (sLogItemTitle.contains("divination")) {
            iReturn = 32;
        } else if (sLogItemTitle.contains("invention")) {
            iReturn = 33;
        } else if (sLogItemTitle.contains("i killed") || sLogItemTitle.contains("i defeated")) {
            iReturn = 27;
        } else if (sLogItemTitle.contains("songs unlocked")) {
            iReturn = 28;
        } else if (sLogItemTitle.contains("item found:") || sLogItemTitle.contains("i found")) {
            iReturn = 29;
        } else if (sLogItemTitle.contains("treasure trail")) {
            iReturn = 31;
        }

        return iReturn;
    }

    /**
     * Blocks until the download finishes; on failure the avatar becomes null.
     */
    public static void downloadPlayerAvatar(String URL) {
        playerAvatar = Functions.loadImageFromUrl(URL);
    }
}
