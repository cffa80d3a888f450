package com.melbebex.runedroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zybez {

	protected JSONArray arrSearchResults;
	protected JSONObject jsonLookupResults;
	protected String sSearchSource = "";
	protected String[] sSearchRowData = {};
	protected String sLookupSource = "";
	protected Bitmap bmImg;
	
	protected static String ZYBEZ_SEARCH_URL = "http://open.tip.it/swiftkit/";
	protected static String GE_ITEM_LOOKUP_URL = "http://services.runescape.com/m=itemdb_rs/api/catalogue/detail.json?item=";
	
	/**
	 * Search Zybez for a string
	 * 
	 * @param sSearchParams Parameters and method to use for search
	 * @param sSearchString String to search for
	 */
	public void Search(String sSearchParams, String sSearchString)
	{
		sSearchSource= "";
		
		try {
			// Only the search string is encoded, so "dragon dagger" is sent as "dragon+dagger";
			// sSearchParams is appended as given.
			sSearchSource = Functions.getWebSource(ZYBEZ_SEARCH_URL + sSearchParams + URLEncoder.encode(sSearchString,"UTF-8"), false);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// A failed fetch leaves the source as "", which fails to parse, so the results come out
		// empty rather than stale.
		sortSearchResults();
	}
	
	/**
	 * Take search results and place it into a Results array
	 */
	private void sortSearchResults()
	{
		// Clear the existing search results
		arrSearchResults = null;
		// Cleared before parsing so that a parse failure leaves no rows from an earlier search and
		// isValidSearch returns false.
		sSearchRowData = new String[0];
		
		try {
			// Create a JSON object from the search
            JSONObject jObj = new JSONObject(sSearchSource);
            
            // Create a JSON array of the search results
			arrSearchResults = jObj.getJSONArray("results");
			sSearchRowData = new String[arrSearchResults.length()];
			
			for (int i = 0; i < arrSearchResults.length(); i++)
			{
				// A row without "id" throws here, which leaves the remaining entries null while
				// arrSearchResults stays set.
				sSearchRowData[i] = arrSearchResults.getJSONObject(i).getString("id"); 
			}
		} catch (JSONException e) {
			// Unparsable source leaves the results empty
		}
	}
	
	/**
	 * Getter for the sorted search results
	 * @return IDs of the search results
	 */
	public String[] getSearchRowArray()
	{
		return sSearchRowData;
	}
	
	/**
	 * Getter for the raw search results
	 * @return Zybez JSON Search Results
	 */
	public String getSearchSource()
	{
		return sSearchSource;
	}

	/**
	 * Setter for the search results
	 * @param sSearch
	 */
	public void setSearchSource(String sSearch)
	{
		sSearchSource = sSearch;
		// Reparsed at once, so the row getters always match the source just set.
		sortSearchResults();
	}
	
	/**
	 * Gather detailed information on a line in the search result
	 * @param iIndex Index of row
	 * @param sKey JSON Key to extract info (name, icon, id, etc...)
	 * @return Value of the key in the row, or N/A
	 */
	public String getSearchResultValue(Integer iIndex, String sKey)
	{
		String sValue = "N/A";
		
		// If there are no search results
		if(arrSearchResults == null)
			return sValue;
		
		// A negative index, or one equal to the length, reaches the lookup below, and its
		// JSONException also yields N/A. A null iIndex throws on unboxing.
		if(iIndex > arrSearchResults.length())
			return sValue;
		
		try{
			sValue = arrSearchResults.getJSONObject(iIndex).getString(sKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return sValue;
	}

	/**
	 * Checks to see if the search results are not empty or null.
	 * @return True or False
	 */
	public Boolean isValidSearch()
	{
		if(arrSearchResults == null)
			return false;
		else if(arrSearchResults.length() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Looks up a Zybez or Old School Runescape ID and grabs its source.
	 * @param sSearchParams Parameters and method to use for search
	 * @param sID ID to look up
	 */
	public void LookupID(String sSearchParams, String sID)
	{
		// Clear any previous source
		sLookupSource= "";
		
		try {
			// Store the JSON contents of the lookup
			sLookupSource = Functions.getWebSource(ZYBEZ_SEARCH_URL + sSearchParams + URLEncoder.encode(sID,"UTF-8"), false);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	
		// Cleared first, so a failed fetch or parse leaves no earlier lookup counted as valid.
		jsonLookupResults = null;
		try {
			// Get JSON Object from source
            jsonLookupResults = new JSONObject(sLookupSource);
		} catch (JSONException e) {} // Unparsable source is ignored
	}
	
	/**
	 * Returns source stored to do a lookup
	 * @return
	 */
	public String getLookupSource()
	{
		return sLookupSource;
	}
	
	public void clearLookupSource()
	{
		// Only the raw string is cleared; the parsed lookup object is kept.
		sLookupSource = "";
	}
	
	/**
	 * Checks to see if the lookup results are not empty or null.
	 * @return True or False
	 */
	public Boolean isValidLookup()
	{
		if(jsonLookupResults == null)
			return false;
		else if(jsonLookupResults.length() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Get value of a key from the JSON Object.
	 * @param sKey Key needing to be read
	 * @return Value of JSON key 
	 */
	public String getLookupResult(String sKey)
	{
		String sFormattedData;
		
		// Needs a successful LookupID first; a null lookup object throws outside this catch.
		try {
			// Grab the data and remove the bracketed markup tags
			sFormattedData = jsonLookupResults.getString(sKey)
					.replace("[item]", "")
					.replace("[/item]", "")
					.replace("[quest]", "")
					.replace("[/quest]", "")
					.replace("[guide]", "")
					.replace("[/guide]", "")
					.replace("[skill]", "")
					.replace("[/skill]", "")
					.replace("[npc]", "")
					.replace("[/npc]", "");
			
			// Remove formatting for price change percentages
			if(sKey.equals("item_price_change_today") || sKey.equals("item_price_change_month") ||
				sKey.equals("item_price_change_3_month") || sKey.equals("item_price_change_6_month"))
			{
				// Strips the sign and percent so formatPriceChange gets a bare number, for example
				// "+5.2%" becomes "5.2".
				sFormattedData = sFormattedData.replace("+", "")
								.replace("%", "");
			}
			// Turn line breaks into newlines and strip remaining HTML tags
			sFormattedData = sFormattedData.replace("<br /><br /><br /><br /><br /><br /><br />","\n\n")
					.replace("<br /><br /><br /><br /><br /><br />","\n\n")
					.replace("<br /><br /><br /><br /><br />","\n\n")
					.replace("<br /><br /><br /><br />","\n\n")
					.replace("<br /><br /><br />","\n\n")
					.replace("<br /><br />","\n\n")
					.replace("<br />","\n")
					.replaceAll("\\<.*?>","");
			
			return sFormattedData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "N/A";
	}
	
    /**
	 * Get value of a key from the JSON Object.
	 * @param sEOCKey Value to get JSON Object
	 * @param sKey Key needing to be read
	 * @return Value of JSON key 
	 */
	public String getEOCData(String sEOCKey, String sKey)
	{
			String sFormattedData;
			
			try {
				// Grab the data and remove the bracketed markup tags
				sFormattedData = jsonLookupResults.getJSONObject(sEOCKey).getString(sKey)
						.replace("[item]", "")
						.replace("[/item]", "")
						.replace("[quest]", "")
						.replace("[/quest]", "")
						.replace("[guide]", "")
						.replace("[/guide]", "")
						.replace("[skill]", "")
						.replace("[/skill]", "")
						.replace("[npc]", "")
						.replace("[/npc]", "");
				
				// Turn line breaks into newlines and strip remaining HTML tags
				sFormattedData = sFormattedData.replace("<br /><br /><br /><br /><br /><br /><br />","\n\n")
						.replace("<br /><br /><br /><br /><br /><br />","\n\n")
						.replace("<br /><br /><br /><br /><br />","\n\n")
						.replace("<br /><br /><br /><br />","\n\n")
						.replace("<br /><br /><br />","\n\n")
						.replace("<br /><br />","\n\n")
						.replace("<br />","\n")
						.replaceAll("\\<.*?>","");
				
				return sFormattedData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return "N/A";
	}
	
	/**
	 * Replaces price data with most recent data at GrandExchange
	 * @param itemID ID of the item to check
	 */
	public void replacePriceWithGEPrice(String itemID) {
		// Save source to variable
		String sGESource = "";
		
		// Grab the source of the item
		try {
			sGESource = Functions.getWebSource(GE_ITEM_LOOKUP_URL + URLEncoder.encode(itemID,"UTF-8"), false);
		} catch(ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		// If the web source was not empty
		if(!sGESource.equals(""))
		{
			// Keys are overwritten one at a time, so a missing later field keeps the earlier new
			// values and the older ones after it. Requires a parsed lookup object.
			try {
				// Create a JSON object for the Grand Exchange
				JSONObject jsonGEResults = new JSONObject(sGESource);
				
				// Update data for price and change
				jsonLookupResults.put("item_current_market_price", jsonGEResults.getJSONObject("item").getJSONObject("current").get("price"));
				jsonLookupResults.put("item_price_change_today", jsonGEResults.getJSONObject("item").getJSONObject("today").get("price"));
				jsonLookupResults.put("item_price_change_month", jsonGEResults.getJSONObject("item").getJSONObject("day30").get("change"));
				jsonLookupResults.put("item_price_change_3_month", jsonGEResults.getJSONObject("item").getJSONObject("day90").get("change"));
				jsonLookupResults.put("item_price_change_6_month", jsonGEResults.getJSONObject("item").getJSONObject("day180").get("change"));
            } catch (JSONException e) {
                Log.e("JSON", "There was an error parsing the JSON", e);
            }
		}
	}
	
	/**
	 * Grabs Item bonuses from item_compiled JSON Object
	 * @return JSONArray for item_compiled object if exists, otherwise null
	 */
	public JSONArray getItemBonuses() {
		try {
			// Null when the key is missing or not an array.
			return jsonLookupResults.getJSONArray("item_compiled");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Place icon url into Bitmap variable to display later
	 * @param sURL URL of icon
	 */
	public void downloadItemIcon(String sURL)
	{
		// Overwritten with null when the download fails.
		bmImg = downloadImage(sURL);
	}
	
	/**
	 * Download image from URL source 
	 * @param fileUrl
	 * @return Bitmap Image from URL
	 */
	public Bitmap downloadImage(String fileUrl) {
		// Create URL variable from URL string
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// No image without a valid URL
		if(myFileUrl == null)
			return null;
		
		Bitmap bmImg;
		HttpURLConnection conn = null;
		
		try {
			// Open HTTP connection to URL
			conn = (HttpURLConnection )myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			
			// Grab the input stream and download the image.
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data that is not a decodable image.
			bmImg = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			// Image is null due to exception
			bmImg = null;
		} finally {
			// Released whether or not the download worked
			if (conn != null)
				conn.disconnect();
		}
		
		return bmImg;
	}
	
    /**
     * Used to convert true or false values to Yes and No for Item status
     * 
     * @param 	sValue True or False value
     * @return	Yes or No
     */
	public String yesNo(String sValue)
	{
		// Case-insensitive. Anything other than "true", such as "1", gives "No".
		if(sValue.toLowerCase().equals("true"))
			return "Yes";
		else
			return "No";
	}
	
	/**
	 * Formats attack style string to be a more user-friendly
	 * @param attackID String with attack numbers
	 * @return Attack styles with a more user-friendly format
	 */
	public String getNPCAttackStyle(String attackID)
	{
		// Brackets and commas are handled before digits, so "[1,3]" becomes "Melee, Magic"; the
		// inserted words contain no digits to be replaced again.
		return attackID.replace("[", "")
					.replace("]", "")
					.replace(",", ", ")
					.replace("1", "Melee")
					.replace("2", "Ranged")
					.replace("3", "Magic");
	}
	
	/**
	 * Format the price change String from the source and color it independent of change.
	 * @param sPriceChange The price change percentage in String format (Ex: -9.8)
	 * @return Color coded price change with % on the end
	 */
	public String formatPriceChange(String sPriceChange)
	{
		// If not an error
		if(!sPriceChange.contains("N/A"))
		{
			// If the price didn't change
			if(sPriceChange.matches("[+-]?0+(\\.0+)?%?"))
			{
				// Any zero, such as "0", "-0.0" or "+00.00%", counts as no change before the sign
				// is checked.
				sPriceChange = "No change";
			}
			else
			{
				// If downward trend (Red)
				if(sPriceChange.contains("-"))
				{
					sPriceChange = "<font color=\"#e30000\">" + sPriceChange + "%</font>";
				}
				else
				{// Upward trend (Green)
					// Any "+" is removed and then exactly one is added, so "5" and "+5" both show
					// as "+5%".
					sPriceChange = "<font color=\"#1dcd00\">+" + sPriceChange.replace("+", "") + "%</font>";
				}
			}
		}
		
		// Values containing N/A are returned unchanged.
		return sPriceChange;
	}
	
	/**
	 * Converts string representative of double into format adding commas and putting gp after string
	 * @param sPrice String representative of double
	 * @return Formatted & Flattened string
	 */
	public String formatPrice(String sPrice)
	{
		// Only these exact strings are treated as missing, so "0.0" still formats as "0gp".
		if(sPrice == null || sPrice.equals("0") || sPrice.equals("") || sPrice.equals("N/A"))
		{
			return "N/A";
		}
		
		// Non-numeric input other than the values above throws NumberFormatException to the
		// caller.
		double dPrice = Double.parseDouble(BigDecimal.valueOf(Double.parseDouble(sPrice)).toPlainString());
		
		// Format number so that it can have commas
		NumberFormat formatter = new DecimalFormat("#,###,###,###");
		
		// Rounds to a whole number with half-even rounding and groups by thousands using the
		// default locale's separator, so 1234567.6 becomes "1,234,568" in an English locale.
		String sFormattedPrice = formatter.format(dPrice);
		sFormattedPrice += "gp";
		return sFormattedPrice;
	}
}
