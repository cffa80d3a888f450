/*
 * Serves as the launcher screen: it shows the side-menu layout and sends clicks from its rows and
 * footer to other screens, the browser, the store or an upgrade prompt. onCreate has to run before
 * any social link opens, because it installs the entity loader. sideMenuSelect handles a few tool
 * ids itself and passes every other id to SideMenu.selectMenuItem, which returns the screen to
 * start. AlertProVersion builds a blocking dialog for the tools this edition leaves out.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.socialize.Socialize;
import com.socialize.UserUtils;

/**
 * The launcher: its content is the side menu's tool list, so the rows and the footer call this
 * screen's own sideMenuSelect and sideMenuFooterItemClick.
 */
public class Main extends SherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.side_menu);
		
		// Social links (profile entries) open the app's screens through this loader
		Socialize.getSocialize().setEntityLoader(new SocialBarEntityLoader());
	}
	
	public void sideMenuFooterItemClick(View v)
	{	
		switch (v.getId()) {
	        case R.id.profile:
	        	 //Show the Socialize user settings
	        	 UserUtils.showUserSettingsForResult(this, 0);
	        	break;
	        case R.id.settings:
	        	//Take us to the settings
	        	startActivity(new Intent(getBaseContext(), Preferences.class));
	        	break;
		}
	}
	
	public void sideMenuSelect(View v)
	{	
		switch (v.getId()) {
			case R.id.sm_RsForums:
				//Show the forums in the browser
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws")));
				break;
	        case R.id.sm_SkillCalc:
	        case R.id.sm_WorldMap:
	        case R.id.sm_QuestGuides:
	        	// These three tools share one upgrade prompt, and no screen is started for them.
	        	AlertProVersion();
	        	break;
	        default:
	        	//Open the selected tool, bringing an existing instance to the front
	        	Intent intentSideMenuItem = new Intent();
	        	// With this flag, a tool screen already in the back stack is moved to the front
	        	// instead of a second copy being stacked on top.
	        	intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
	        	startActivity(intentSideMenuItem);
	        	break;
		}
	}
	
	private void AlertProVersion(){
		new AlertDialog.Builder(this)
		.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
		.setTitle("Full Version")
		.setCancelable(false)
		.setIcon(R.drawable.icon_full)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The store link is the market_url string resource with the full edition's package
				// name appended.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url) + "com.melbebex.swiftkit.mobile")));
			}
		})
		.setNegativeButton("No", null)
		.show();
	}
}
