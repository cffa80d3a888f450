/*
 * Settings screen loaded from the preferences XML, with six custom entries routed to one click
 * handler. Four entries ask for confirmation and then drop a search-history table, and two open
 * the social profile or the social settings screen. Below Android 2.2 the notifications category
 * is removed.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.socialize.UserUtils;
import com.socialize.error.SocializeException;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		findPreference("customPrefClearAllHistory").setOnPreferenceClickListener(this);
		findPreference("customPrefClearPlayerHistory").setOnPreferenceClickListener(this);
		findPreference("customPrefClearItemHistory").setOnPreferenceClickListener(this);
		findPreference("customPrefClearNPCHistory").setOnPreferenceClickListener(this);
		findPreference("customPrefSocialProfile").setOnPreferenceClickListener(this);
		findPreference("customPrefSocialSettings").setOnPreferenceClickListener(this);
		
		// Remove notifications preferences if Android 2.1 or lower
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		    Preference notificationsCategory = findPreference("prefCatNotifications");
		    PreferenceScreen preferenceScreen = getPreferenceScreen();
		    preferenceScreen.removePreference(notificationsCategory);
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each clear entry passes the name that the confirmation dialog shows and that dropTable
		// receives; "all" is passed the same way.
		if (preference.getKey().equals("customPrefClearAllHistory")) {
			clearSearchHistory("all");
		} else if (preference.getKey().equals("customPrefClearPlayerHistory")) {
			clearSearchHistory("players");
		} else if (preference.getKey().equals("customPrefClearItemHistory")) {
			clearSearchHistory("items");
		} else if (preference.getKey().equals("customPrefClearNPCHistory")) {
			clearSearchHistory("npcs");
		}
		if (preference.getKey().equals("customPrefSocialProfile")) {
			try {
				// Loading the current user can throw SocializeException, which is reported as a
				// network error toast.
				UserUtils.showUserProfile(this,  UserUtils.getCurrentUser(this));
			} catch (SocializeException e) {
				Toast.makeText(this, "Error loading profile...Maybe no network connection?", Toast.LENGTH_LONG).show();
			}
		} else if (preference.getKey().equals("customPrefSocialSettings")) {
			UserUtils.showUserSettings(this);
		}
		// Returning false leaves the click unhandled, so any default preference behaviour still
		// runs.
		return false;
	}
    
	/**
	 * Opens, drops and closes its own database helper inside the Yes handler, so nothing stays
	 * open while the dialog waits; No only closes the dialog.
	 */
	private void clearSearchHistory(final String table) {
    	new AlertDialog.Builder(this)
		.setMessage("Are you sure you want to clear the history for "+table+"?")
		.setTitle("Clear " + table)
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			SQLiteSearchHistoryAssistant sqlliteHistoryHelper = new SQLiteSearchHistoryAssistant(Preferences.this);
    			sqlliteHistoryHelper.openDB();
				sqlliteHistoryHelper.dropTable(table);
				sqlliteHistoryHelper.closeDB();
				Toast.makeText(Preferences.this.getBaseContext(),"Your history for " + table + " has been cleared", Toast.LENGTH_SHORT).show();
    		}
		})
		.setNegativeButton("No", null)
		.show();
	}
}
