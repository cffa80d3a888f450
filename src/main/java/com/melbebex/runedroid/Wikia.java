/*
 * Fetches a JSON list of quest guides from a wiki endpoint and keeps three pieces of state: the
 * raw text, the parsed "items" array and the current rows of titles. downloadQuestsList or
 * setQuestListSource must run first, because both end in prepareSource, which rebuilds the array
 * and the rows. getQuestsRowArray reparses before filtering, so each filter starts from the full
 * list. getQuestsRowArrayItem and getQuestsCount read whatever rows were built last. getQuestURL
 * matches a title against the raw text to find its link.
 */
package com.melbebex.runedroid;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wikia {
	protected String sQuestsListSource = "";
	protected static String WIKIA_QUESTS_URL = "http://runescape.wikia.com/wikia.php?category=Wikia%20Game%20Guides%20quests&controller=GameGuides&format=json&limit=378&method=listCategoryContents&os=android";
	protected String[] sQuestsRowData = new String[0];
	protected JSONArray arrQuests;
	
	public void downloadQuestsList() {
		// Cleared first, so a failed download leaves an empty source. Parsing then fails and
		// isValidResults returns false.
		sQuestsListSource = "";
		try {
			sQuestsListSource = Functions.getWebSource(WIKIA_QUESTS_URL, false);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		prepareSource();
	}
	
	private void prepareSource() {
		// Reset before parsing, so bad or empty JSON leaves a null array and zero rows instead of
		// the previous list.
		arrQuests = null;
		sQuestsRowData = new String[0];
		
		JSONObject jo;
		try {
			jo = new JSONObject(sQuestsListSource);
			arrQuests = jo.getJSONArray("items");
			
			sQuestsRowData = new String[arrQuests.length()];
		    for (int i = 0; i < arrQuests.length(); i++) {
		    	// An item without a title shows as "N/A".
		    	sQuestsRowData[i] = arrQuests.getJSONObject(i).optString("title", "N/A");
			}
		} catch (JSONException e) {}
	}
	
	public Boolean isValidResults() {
		if(arrQuests == null) {
			return false;
		} else {
			if(arrQuests.length() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public String[] getQuestsRowArray(String filterText, boolean hideCompleted) {
		// Rebuilds the full row list so that filters do not stack across calls.
		this.prepareSource();
		if(filterText.equals("") && hideCompleted == false) {
			return sQuestsRowData;
		} else { 
			boolean add;
			List<String> aList = new ArrayList<String>();
			for(int i=0; i<sQuestsRowData.length; i++){
				add = false;
				if(filterText.equals("") == false) {
					// The match is case-insensitive and on any substring, so "Dragon" keeps a
					// title containing "dragon slayer".
					if(sQuestsRowData[i].toLowerCase().contains(filterText.toLowerCase())) {
						add = true;
					}
				} else {
					add = true;
				}
				     
				// Only rows that already passed the text filter are checked, and QuestGuides
				// decides completion by title.
				if(hideCompleted == true && add == true && QuestGuides.isQuestCompleted(sQuestsRowData[i].toString())) {
					add = false;
				}
				
				if(add == true) {
					aList.add(sQuestsRowData[i]);
				}
			}
			
			// Stored so that positions passed to getQuestsRowArrayItem refer to this filtered
			// list.
			sQuestsRowData = aList.toArray(new String[aList.size()]);
			return sQuestsRowData;
		}
	}
	
	public String getQuestsRowArrayItem(Integer position) {
		return sQuestsRowData[position];
	}
	
	public String getQuestsCount() {
		return sQuestsRowData.length + "";
	}

	public String getQuestListSource() {
		return sQuestsListSource;
	}
	
	/**
	 * Returns the "url" of the first item whose title equals the given string exactly. It returns
	 * null when nothing matches or the source cannot be parsed, and it also replaces arrQuests
	 * with a fresh parse.
	 */
	public String getQuestURL(String quest) {
		try {
			JSONObject jo = new JSONObject(sQuestsListSource);
			arrQuests = jo.getJSONArray("items");
			
			for (int i = 0; i < arrQuests.length(); i++) {
				if(quest.equals(arrQuests.getJSONObject(i).optString("title", "N/A"))) {
					return arrQuests.getJSONObject(i).getString("url");
				}
			}
		} catch (JSONException e) {}
		
		return null;
	}
	
	public void setQuestListSource(String source) {
		sQuestsListSource = source;
		
		prepareSource();
	}
	
	/**
	 * The index points into the full parsed array, not into the filtered rows. A missing key or
	 * index gives "N/A".
	 */
	public String getValue(Integer iIndex, String sKey) {
		String sValue;
		try {
			sValue = arrQuests.getJSONObject(iIndex).getString(sKey);
		} catch (JSONException e) {
			e.printStackTrace();
			sValue = "N/A";
		}
		return sValue;
	}
}
