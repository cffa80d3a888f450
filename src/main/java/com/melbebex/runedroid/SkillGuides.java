/*
 * Shows a list of skills, each with an icon, and opens the web guide page for the tapped skill in
 * the browser. statIconIDs and statStrings are parallel arrays: the adapter and the click handler
 * both index them by list position, so they must keep the same length and order. The activity also
 * hosts a left sliding menu whose entries are routed through SideMenu.selectMenuItem, loads a
 * banner ad, and shows an upgrade dialog for three menu entries instead of opening them.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

public class SkillGuides extends SherlockListActivity {
	/**
	 * Icon for each skill; entry i must belong to statStrings[i], because getView reads both
	 * arrays with the same position.
	 */
	private static int[] statIconIDs =
		{R.drawable.attack,
		 R.drawable.defence,
		 R.drawable.strength,
		 R.drawable.constitution,
		 R.drawable.ranged,
		 R.drawable.prayer,
		 R.drawable.magic,
		 R.drawable.cooking,
		 R.drawable.woodcutting,
		 R.drawable.fletching,
		 R.drawable.fishing,
		 R.drawable.firemaking,
		 R.drawable.crafting,
		 R.drawable.smithing,
		 R.drawable.mining,
		 R.drawable.herblore,
		 R.drawable.agility,
		 R.drawable.thieving,
		 R.drawable.slayer,
		 R.drawable.farming,
		 R.drawable.runecrafting,
		 R.drawable.hunter,
		 R.drawable.construction,
		 R.drawable.summoning,
		 R.drawable.dungeoneering,
		 R.drawable.divination,
		 R.drawable.invention};
	
	/**
	 * Skill names used as row labels and as the adapter's backing list, so this array's length
	 * sets the row count; each name also becomes the last path segment of the guide URL in
	 * onListItemClick.
	 */
	private static String[] statStrings =
		{"Attack",
		 "Defence",
		 "Strength",
		 "Constitution",
		 "Ranged",
		 "Prayer",
		 "Magic",
		 "Cooking",
		 "Woodcutting",
		 "Fletching",
		 "Fishing",
		 "Firemaking",
		 "Crafting",
		 "Smithing",
		 "Mining",
		 "Herblore",
		 "Agility",
		 "Thieving",
		 "Slayer",
		 "Farming",
		 "Runecrafting",
		 "Hunter",
		 "Construction",
		 "Summoning",
		 "Dungeoneering",
		 "Divination",
		 "Invention"};
	
	/**
	 * Created in onCreate; onResume, the Up button and sideMenuSelect all assume it already
	 * exists.
	 */
	private SlidingMenu sideMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skill_guides);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Init slide menu
		sideMenu = new SlidingMenu(this);
        // The menu slides in from the left, and TOUCHMODE_MARGIN means only a drag that starts at
        // the screen edge opens it.
        sideMenu.setMode(SlidingMenu.LEFT);
        sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sideMenu.setShadowWidthRes(R.dimen.shadow_width);
        sideMenu.setShadowDrawable(R.drawable.shadow);
        sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sideMenu.setFadeDegree(0.70f);
        // SLIDING_CONTENT makes only the content area slide, leaving the action bar in place.
        sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sideMenu.setMenu(R.layout.side_menu);
        
        //Show Ad
        AdView adView = (AdView) this.findViewById(R.id.ad);
	    // Runs after setContentView, so findViewById can find the banner declared in the
	    // skill_guides layout.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
        
		setListAdapter(new ShowResultsAdapter());
	}
	
	@Override 
	protected void onResume(){
		super.onResume();

		// When the user comes back to this screen, a menu that was left open is closed;
		// toggle(false) skips the animation.
		if (sideMenu.isMenuShowing() == true)
		{
			sideMenu.toggle(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// The Up arrow enabled in onCreate opens or closes the side menu instead of navigating
	    	// up; returning true stops further handling.
	    	case android.R.id.home:
	    		// The Home button toggles the side menu
	    		sideMenu.toggle();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * position indexes statStrings directly, so the list must show exactly that array in order;
	 * for example, tapping the third row appends "Strength" to the guide base URL.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id){
		//Open the wiki guide for the selected skill
		Intent showGuideIntent = new Intent(Intent.ACTION_VIEW,  
				Uri.parse("http://runescape.wikia.com/wiki/" + statStrings[position]));
		startActivity(showGuideIntent);
	}
	
	public void sideMenuFooterItemClick(View v)
	{	
		//Find correct side menu item to select
		switch (v.getId()) {
	        // Returns to Main; REORDER_TO_FRONT reuses an existing Main instance in the task, and
	        // unlike sideMenuSelect this activity is not finished.
	        case R.id.home:
	        	//Go to the main screen
	        	Intent intentSideMenuItem = new Intent();
	        	intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			intentSideMenuItem.setClass(this, Main.class);
    			startActivity(intentSideMenuItem);
    			break;
	        case R.id.profile:
	        	 //Show the Socialize user settings
	        	 UserUtils.showUserSettingsForResult(this, 0);
	        	break;
	        case R.id.settings:
	        	//Take us to the settings
	        	Intent settingsActivity = new Intent(getBaseContext(),
	                Preferences.class);
	        	startActivity(settingsActivity);
	        	break;
		}
	}
	
	public void sideMenuSelect(View v)
	{	
		// The forums entry is checked before the switch because SideMenu.selectMenuItem has no
		// case for it and would map it to StatsLookup.
		if (v.getId() == R.id.sm_RsForums)
		{
			//Show the forums in the browser
        	Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW,  
        			Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
			startActivity(rsForumsIntent);	
		}
		else
		{
			//Find correct side menu item to select
			switch (v.getId()) {
		        // These three entries show the upgrade dialog instead of opening their activities.
		        case R.id.sm_SkillCalc:
		        	
		        	AlertProVersion();  	
		        	break;
		        case R.id.sm_WorldMap:
		        	
		        	AlertProVersion();
		        	break;
		        case R.id.sm_QuestGuides:
		        	
		        	AlertProVersion();  	
		        	break;
		        default:
		        	// If the mapped class is this activity, the menu just closes; otherwise the
		        	// target is started and this activity finished, so moving between screens does
		        	// not leave SkillGuides on the back stack.
		        	if (this.getClass() == SideMenu.selectMenuItem(v))
					{
			    		//Close side menu (user is already in this activity)
						sideMenu.toggle();
					}
					else
					{
						//Call selected activity, bringing an existing instance to the front
						Intent intentSideMenuItem = new Intent();
						// REORDER_TO_FRONT brings an existing instance of the target to the top of
						// the task instead of creating another.
						intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
			    		startActivity(intentSideMenuItem);

			    		finish();
					}
		        	break;
	    	}
		}
	}
	
	/**
	 * Builds a Yes/No dialog that the back button cannot dismiss; Yes opens the store listing by
	 * appending a package name to the market_url string resource, and No only cancels the dialog.
	 */
	private void AlertProVersion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
		.setTitle("Full Version")
		.setCancelable(false)
		.setIcon(R.drawable.icon_full)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
		      Uri.parse(getString(R.string.market_url) + "com.melbebex.swiftkit.mobile"));
		      startActivity(goToMarket);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
		});
	
		AlertDialog alert = builder.create();
	
		try{
			alert.show();
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Row adapter over statStrings that inflates skill_guides_row and keeps the row's label and
	 * icon views in a resultsViewHolder stored as the row's tag.
	 */
	class ShowResultsAdapter extends ArrayAdapter<Object> {
		
		ShowResultsAdapter(){
			super(SkillGuides.this, R.layout.skill_guides_row, statStrings);
		}
		public View getView(int position, View convertView, ViewGroup parent){
			
			resultsViewHolder holder;
			
			View row = convertView;
			
			// A recycled convertView already carries its holder in the tag, so findViewById runs
			// only once for each newly inflated row.
			if (row == null){
				row = View.inflate(getContext(), R.layout.skill_guides_row, null);
				holder = new resultsViewHolder();
				holder.label = (TextView)row.findViewById(R.id.sg_label);
				holder.icon = (ImageView)row.findViewById(R.id.sg_icon);
				row.setTag(holder);
		    }
		    else {
		        holder = (resultsViewHolder)row.getTag();
		    }
			
			// Both arrays are read with the same position, which is why they must stay aligned.
			holder.label.setText(statStrings[position]);
			holder.icon.setImageResource(statIconIDs[position]);
			
			return row;
		}
	}
	static class resultsViewHolder {
		TextView label;
		ImageView icon;
	}
}
