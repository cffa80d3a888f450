package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

public class NPCLookup extends SherlockListActivity {
	
    /** Variables */
    private SQLiteSearchHistoryAssistant sqlliteNPCHistoryHelper;
    private AutoCompleteTextView txtNPC;
    private ArrayAdapter<String> autoCompAdapterNPC;
    private ProgressDialog dgNPCLookup;
    private AlertDialog.Builder nl_builder;
    private TextView listHeaderTitle;
	private final Handler mNLHandler = new Handler();
    private volatile Zybez zybez_NL = new Zybez();
    private SlidingMenu sideMenu;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.npc_lookup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// attach the navigation side menu
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.7f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);
		
		// get the AdView from layout
		AdView adView = (AdView)findViewById(R.id.ad);
		
		// Request a Generic Ad
		AdRequest adRequest = new AdRequest.Builder().build();		
		adView.loadAd(adRequest);
        
        // lock the screen to the current orientation
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //**** Start code for NPC Lookup History
        sqlliteNPCHistoryHelper = new SQLiteSearchHistoryAssistant(this);
        sqlliteNPCHistoryHelper.openDB();        
  		txtNPC = (AutoCompleteTextView)findViewById(R.id.txtNL_Item);
  		setSearchHistory();
  		//**** End code for NPC Lookup History
  		
  		// register the search box context menu
  		registerForContextMenu(txtNPC);
  		
    	// create the builder for error dialogs
    	nl_builder = new AlertDialog.Builder(this);
    	
    	// get saved prefs
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        // Restores the text and raw results saved by saveResults in onStop, so the last search
        // survives the activity being destroyed.
        txtNPC.setText(settings.getString("npc", "")); // set the search string    	
        zybez_NL.setSearchSource(settings.getString("npc_source", "")); // populate the resultset
        
        // set the listHeaderTitle value
        listHeaderTitle = (TextView)findViewById(R.id.txtNPCLookupHeader);

        // A valid saved result set is shown again; otherwise the history list is shown.
        if (zybez_NL.isValidSearch()) {
        	setListAdapter(new ShowResultsAdapter());
        }
        else {
	        // initialize review list with search history
			setListAdapter(new SearchHistoryAdapter());			        
        }
              
        // check to see if we are coming from another activity with an item to search
        Bundle extras = getIntent().getExtras();
        
        // Extras from another activity replace the restored text and start a search at once.
        if (extras != null) {
        	// set text
        	txtNPC.setText(extras.getString("npcSearchString"));
        	
        	// run search
        	mSearchNPCs();
        }     
        
        // let the user's orientation preference apply again
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);        
         
        // register the search button and the keyboard search actions on the search text box
        Button button = (Button) findViewById(R.id.btnNPCSearch);
        button.setOnClickListener(mNPCSearchIcon); 
                
        txtNPC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
              boolean handled = false;
              // Covers the soft keyboard's search action; the key listener below covers a hardware
              // Enter.
              if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                  mSearchNPCs();
                  handled = true;
              }
              return handled;
            }
        });        
        
        txtNPC.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down event searches, so one Enter press gives a single search
				// rather than one on down and one on up.
				if (event.getAction() == KeyEvent.ACTION_DOWN && 
										keyCode == KeyEvent.KEYCODE_ENTER) {
							mSearchNPCs();
			                handled = true;
				}
				return handled;
			}        	
        });
        
        txtNPC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
	                long arg3) {
	            mSearchNPCs();
	        }    	
        });
        
	}
    
	/**
	 * This method handles, when the android back button is pressed.
	 * If there is a resultset being displayed, when the back button is 
	 * pressed it will load the search history list. Otherwise the back
	 * button is handled as usual.
	 * 
	 */	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The header text doubles as the list-mode flag: each adapter's getView writes "Search
		// History" or "Search Results (n)", so Back leaves the activity only when the history list
		// is showing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && listHeaderTitle.getText().toString().contains("Search Results")) {
			setListAdapter(new SearchHistoryAdapter());
			handled = true;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

    
    /**
     * This is a listener for a click event on the search icon.
     * 
     */
	private View.OnClickListener mNPCSearchIcon = new View.OnClickListener() {
	   public void onClick(View v) {
		  mSearchNPCs();
	   }
	};

    /**
     * This method is called during onStop(). It saves the state of the item lookup activity
     * incase the activity is destroyed, keeping the search string and resultset.
     * 
     */
    protected void onStop(){
       super.onStop();
       // Saving in onStop keeps the search string and raw results in "SKMobilePrefs" under "npc"
       // and "npc_source".
       saveResults();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	super.onResume();

    	// Closes the side menu without animation when the activity comes back to the front.
    	if (sideMenu.isMenuShowing()) {
    		sideMenu.toggle(false);
    	}
    }    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The history database opened in onCreate is closed here.
		sqlliteNPCHistoryHelper.closeDB();
	}
    
    /**
     * This method saves the search string and the resultset in the shared preferences.
     * 
     */
    private void saveResults() {
	  	// save the search results and text box values so the user doesn't need to enter it again
	  	SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();	
	    editor.putString("npc", txtNPC.getText().toString());
	    editor.putString("npc_source", zybez_NL.getSearchSource());
	    editor.commit(); 	
    }
    
    /**
     * This method gets all of the search history items for the autocompletetextview dropdown.
     * 
     */
    private void setSearchHistory() {
		String[] NPCHISTORY = sqlliteNPCHistoryHelper.getAllEntries("npcs", "npc_name");
  		autoCompAdapterNPC = new ArrayAdapter<String>(this, R.layout.list_item, NPCHISTORY);
  		txtNPC.setAdapter(autoCompAdapterNPC); 
    }
    
    /*
	 * This inflates the ActionBar menu and sets the items
	 * that fit the list currently shown.
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.npc_lookup, menu);
		
		// Header text tells which list is showing; history mode drops the favourite and refresh
		// actions, and results mode shows a filled star when the current string is already a
		// favourite.
		if (listHeaderTitle.getText().toString().equals("Search History")){
    		menu.removeItem(R.id.ab_fav);
    		menu.removeItem(R.id.ab_refresh);
    	}
    	else {
    		if (sqlliteNPCHistoryHelper.getSearchItemFavStatus("npcs", "npc_name", txtNPC.getText().toString())){
    			menu.findItem(R.id.ab_fav).setIcon(R.drawable.ic_action_star_10);
    		}
    	}
		
		return super.onCreateOptionsMenu(menu);
	}
    
	
    /**
     * This handler is called when an item in the actionbar is selected.
     * 
     */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	sideMenu.toggle();
        	return true;
		case R.id.ab_fav:
			setLookupItemAsFav();
			return true;
		case R.id.ab_refresh:
			mSearchNPCs();
			return true;
		case R.id.ab_clear:
			clear();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}    
    
	/**
	 * This method toggles the favorite status of the current search string.
	 * 
	 */
    public void setLookupItemAsFav(){
		String npc = txtNPC.getText().toString().trim();
		if(!npc.equals("")){
			// status is the value to store, the inverse of the current state: a current favourite
			// gives false and takes the removal branch.
			boolean status = (!sqlliteNPCHistoryHelper.getSearchItemFavStatus("npcs", "npc_name", npc));
			
			if (!status == true){
				sqlliteNPCHistoryHelper.setSearchItemFavStatus("npcs", "npc_name", npc, false);	
				Toast.makeText(getApplicationContext(), npc + " removed from favorites", Toast.LENGTH_SHORT).show();
			}
			else {
				sqlliteNPCHistoryHelper.setSearchItemFavStatus("npcs", "npc_name", npc, true);	
				Toast.makeText(getApplicationContext(), npc + " added to favorites", Toast.LENGTH_SHORT).show();
			}
			
			// Rebuilds the action bar so the star icon matches the new state.
			invalidateOptionsMenu();
		}    	
    }
	
    /**
     * Clicking a npc brings up the information for the npc,
     * clicking on a history item searches for it again.
     * 
     */
    public void onListItemClick(ListView parent, View v, int position, long id) {
		// Mode again comes from the header text; in history mode the tapped row's label becomes
		// the new search string.
		if(listHeaderTitle.getText().toString().contains("Search Results")){
			showSelectedNPCInfo(position);
		} else { 
    		TextView label = (TextView)v.findViewById(R.id.search_history_label);
    		txtNPC.setText(label.getText().toString());
    		mSearchNPCs();
		}	      
    }

    /**
     * This is where the current selected NPC is set and 
     * the intent is started (shows the full results).
     * 
     * @param position
     */
    private void showSelectedNPCInfo(int position){
    	// position indexes the row array, so it must be within that array; an empty row id opens
    	// nothing.
    	if ((zybez_NL.getSearchRowArray() != null) && (!zybez_NL.getSearchRowArray()[position].equals(""))) {
    		Intent myIntent = new Intent();
    		myIntent.setClassName(this, "com.melbebex.runedroid.NPCLookupShow");
    		myIntent.putExtra("npcID", zybez_NL.getSearchRowArray()[position]);
    		myIntent.putExtra("npcName", zybez_NL.getSearchResultValue(position, "name"));
    		// The lookup source is cleared before the detail activity starts.
    		zybez_NL.clearLookupSource();
    		startActivity(myIntent);
    	}
    }
    
    /**
     * This clears all of the activity variables.
     * 
     */
    private void clear() {
  		txtNPC.setText("");
  		zybez_NL.setSearchSource("");
  		setListAdapter(new SearchHistoryAdapter());
  		// Saves the cleared state so an empty search is what comes back after a restart.
  		saveResults();
    }
    
    /**
     * This is the method for initiating the search,
     * which is called on the hardware/soft keyboard
     * enter event and when the button in the top right of screen is selected.
     * 
     */
    private void mSearchNPCs() {
  		// The trimmed length is checked, so "ab " counts as 2 and is rejected; three or more
  		// characters pass.
  		if (txtNPC.getText().toString().trim().length() < 3) {
  			mShowMessage("Your search string must be more than 3 characters."); 
  		} else {
  			// A search already in progress keeps its dialog showing, so a second trigger does
  			// nothing until that search's results are handled.
  			if (dgNPCLookup == null || dgNPCLookup.isShowing() == false) {
	  	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  	        imm.hideSoftInputFromWindow(txtNPC.getWindowToken(), 0);
	  	        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Get the current device orientation, lock the screen and display the progress dialog
	  	    	dgNPCLookup = ProgressDialog.show(NPCLookup.this, "", "Searching...", true);
	    		fetchNPCSearchResults();
  			}
  		}    		
    }
	
    /**
     * This removes an entry from the search history
     * and tells the user about it.
     * 
     */
	private void deleteItemFromSearchHistory(String npc){
		sqlliteNPCHistoryHelper.removeEntry("npcs", "npc_name", npc);
	    // Reloads the autocomplete entries so the deleted string is no longer offered.
	    setSearchHistory(); // this lines repopulates the autocomplete field so that the item just deleted isn't an option
		Context context = getApplicationContext();
    	CharSequence text = npc + " deleted from history.";
    	int duration = Toast.LENGTH_SHORT;
    	
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();		
	}
	
    /**
     * This runs the NPC search on a background thread
     * and posts the results back to the UI thread.
     * 
     */
    protected void fetchNPCSearchResults() {
		  // The network search runs off the UI thread; mNLHandler was created on the UI thread, so
		  // the posted runnable draws the results there.
		  Thread t = new Thread() {
			   public void run() {
				   // Filled before it replaces the field, so rows bound meanwhile read the old results
				   Zybez zybez = new Zybez();
				   zybez.Search("monsters?term=", txtNPC.getText().toString());
				   zybez_NL = zybez;
				   mNLHandler.post(mUpdateResults);
			   }
		  };
		
		  t.start();
    }
	
    /**
     * This shows the fetched results on the UI thread.
     * 
     */
	final Runnable mUpdateResults = new Runnable() {
		  public void run() {
		     updateResultsInUi();
		  }
	};
	
    /**
     * This is the handler for displaying the results in the 
     * listview.
     * 
     */
	private void updateResultsInUi() {
		// dismiss progressdialog
		try {
			// Errors from dismissing the progress dialog are swallowed so the results are still
			// handled.
			dgNPCLookup.dismiss();
		}
		catch(Exception e){}
	    
		// show msg if no records were found
		if (zybez_NL.getSearchSource().equals("")) {
			mShowMessage("Network connection error, verify you have an active internet connection."); 
			setListAdapter(new SearchHistoryAdapter());
		}
		else if (zybez_NL.getSearchSource().equals("{ \"results\": [] }")) {
			mShowMessage("No items found, try a different search string."); 
			setListAdapter(new SearchHistoryAdapter());
		}
		else if (zybez_NL.isValidSearch()) {
			// Insert the entry into the search history.
			sqlliteNPCHistoryHelper.insertEntry("npcs", "npc_name", txtNPC.getText().toString().trim());
			setSearchHistory();
			
			// Populate the list of results.
			setListAdapter(new ShowResultsAdapter());
			
			// If there's only one auto populate the screen with that result.
			if (zybez_NL.sSearchRowData.length == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				showSelectedNPCInfo(0);
				return;
			}
		}
		else {
			// Show an unknown error and blank the list.
			mShowMessage("Unknown error. Tip.it may be experiencing problems, try again shortly."); 
			setListAdapter(new SearchHistoryAdapter());
		}
		
    	// Unlock the screen orientation.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
    /**
     * This method is for setting up a dialogbox with a message.
     * 
     */
    private void mShowMessage(String sMsg) {
		// create the error dialog and show it
		nl_builder.setMessage(sMsg)
		       .setTitle("Error")
		       .setCancelable(false)
		       .setIcon(android.R.drawable.ic_dialog_alert)	    
		       .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		
			AlertDialog alert = nl_builder.create();	
			try{
				alert.show();
			}
			catch(Exception e){
			}   	
    }
    
	
	/*
	 * This method handles the click events for the side menu footer.
	 * 
	 */
	public void sideMenuFooterItemClick(View v) {
    	Intent intentSideMenuItem;

    	switch (v.getId()) {
		case R.id.home: // go to home screen
			intentSideMenuItem = new Intent();
			// REORDER_TO_FRONT brings an existing Main instance forward instead of starting a new
			// one.
			intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	intentSideMenuItem.setClass(this, Main.class);
	    	startActivity(intentSideMenuItem);
    		break;
		case R.id.profile:
			UserUtils.showUserSettingsForResult(this, 0);
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break;
    	}
	}
	
	/*
	 * This method handles the menu selections.
	 * 
	 */
     public void sideMenuSelect(View v){
    	 if(v.getId() == R.id.sm_RsForums){
    		 Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws"));  
    		 startActivity(rsForumsIntent);
    	 } else {
	       	 switch (v.getId()) {
	       	 // These entries are full-version features; they only offer the market link.
	       	 case R.id.sm_SkillCalc:
	       	 case R.id.sm_WorldMap:
	       	 case R.id.sm_QuestGuides:
	       		 // send an alert about the full version
	       		 AlertProVersion();
	       		 break;
	       	 default:	
		       	 // Choosing the entry for this screen only closes the menu; any other entry opens
		       	 // its activity and finishes this one.
		       	 if(getClass() == SideMenu.selectMenuItem(v)){
		       		sideMenu.toggle();
		       	 } else {
			       	 Intent intentSideMenuItem = new Intent();
			       	 intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			       	 intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
			       	 startActivity(intentSideMenuItem);
			       	 finish();
		       	 }
		       	 
		       	 break;
	       	 }
    	 }
	}
     
     
 	/*
 	 * If the user selects a full version item an alert is 
 	 * brought up to take them to the market place.
 	 * 
 	 */
 	private void AlertProVersion() {
 		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	    builder.setMessage("This feature is not available in the free version.\n\nGet the full version to " +
 	    		"remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
 	           .setTitle("Full Version")
 	           .setCancelable(false)
 	           .setIcon(R.drawable.icon_full)
 	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
 	               public void onClick(final DialogInterface dialog, final int id) {
 	            	  // The market link is built from the market_url string resource plus the
 	            	  // full-version package name.
 	            	  Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url) + "com.melbebex.swiftkit.mobile")); //pro version
 	            	  startActivity(goToMarket);
 	               }
 	           })
 	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
 	               public void onClick(final DialogInterface dialog, final int id) {
 	                    dialog.cancel();
 	               }
 	           });
 	    final AlertDialog alert = builder.create();
 	    
 	    try{
 	    	alert.show();
 	    }
 	    catch(Exception e){
 	    }   
 	}     
	
	// adapter containing ALL the search history elements
	class SearchHistoryAdapter extends ArrayAdapter<Object> {
		  
		/**
		 * A second read of the history table; row labels come from this array while the base
		 * adapter counts rows from the array passed to super, so both are read when the adapter is
		 * built and a new adapter is needed after any change.
		 */
		String[] NPCHISTORY = sqlliteNPCHistoryHelper.getAllEntries("npcs", "npc_name");

	    SearchHistoryAdapter() {
	      super(NPCLookup.this, R.layout.search_history_row, sqlliteNPCHistoryHelper.getAllEntries("npcs", "npc_name"));
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	historyViewHolder holder = null;
	    	// Marks history mode for onKeyDown, onListItemClick and the action bar, then rebuilds
	    	// the menu to match.
	    	listHeaderTitle.setText("Search History");
	    	invalidateOptionsMenu();
	    	
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.search_history_row, null);
	
				holder = new historyViewHolder();
	
		    	holder.label = (TextView)convertView.findViewById(R.id.search_history_label);
		    	holder.delete = (ImageView)convertView.findViewById(R.id.search_history_trash_icon);
		    	holder.favIcon = (ImageView)convertView.findViewById(R.id.search_history_fav_icon);
	
		    	convertView.setTag(holder);
			} else {
				holder = (historyViewHolder) convertView.getTag();
			}
	    	
	    	holder.label.setText(NPCHISTORY[position]);
	    	holder.delete.setClickable(true);
	    	
	    	holder.delete.setOnClickListener(deleteSearchHistoryItemClickListener);
	    	// The delete icon's tag carries the row's text, which the click listener passes to
	    	// deleteItemFromSearchHistory.
	    	holder.delete.setTag(holder.label.getText().toString());
	    	
	    	if (sqlliteNPCHistoryHelper.getSearchItemFavStatus("npcs", "npc_name", NPCHISTORY[position])) {
	    		holder.favIcon.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		holder.favIcon.setVisibility(View.GONE);
	    	}

	      return convertView;
	    }
	    
	    public View.OnClickListener deleteSearchHistoryItemClickListener = new View.OnClickListener() {
	    	   public void onClick(View v) {
	    		   deleteItemFromSearchHistory(v.getTag().toString());
	    		   // A fresh adapter is needed because this adapter's arrays were read when it was
	    		   // built.
	    		   setListAdapter(new SearchHistoryAdapter());	           
	    	   }
	    };
	}
	
	static class historyViewHolder {	  
		  TextView label;
		  ImageView delete; 
		  ImageView favIcon;
	}
	
	// adapter containing the search results
	class ShowResultsAdapter extends ArrayAdapter<Object> {
	  
	    ShowResultsAdapter() {
	      super(NPCLookup.this, R.layout.npc_lookup_row, zybez_NL.getSearchRowArray());
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {

	    	resultsViewHolder holder = null;
	    	
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.npc_lookup_row, null);
	
				holder = new resultsViewHolder();
	
		    	holder.label = (TextView)convertView.findViewById(R.id.nl_row_label);
		    	holder.icon = (ImageView)convertView.findViewById(R.id.nl_row_icon);
	    	
		    	convertView.setTag(holder);
			} else {
				holder = (resultsViewHolder) convertView.getTag();
			}

	    	if (zybez_NL.isValidSearch()) {
	    		// Header shows the result count, e.g. 12 rows gives "Search Results (12)", which
	    		// also marks results mode.
	    		listHeaderTitle.setText("Search Results (" + zybez_NL.getSearchRowArray().length + ")");	    	
	    		holder.label.setText(zybez_NL.getSearchResultValue(position, "name")); 
	    		
				// Only the string "true" picks the members icon; any other value shows the
				// free-to-play icon.
				if (zybez_NL.getSearchResultValue(position, "members").equals("true")) {
					holder.icon.setImageResource(R.drawable.starp2p);
				}
				else {
					holder.icon.setImageResource(R.drawable.starf2p);
				}
				
	    		invalidateOptionsMenu();
	    	}
	    	
	      return convertView;
	    }
	}
	
	static class resultsViewHolder {	  
		  TextView label;
		  ImageView icon; 
	}    
}
