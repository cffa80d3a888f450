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
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

/**************************************************************
 * Class:			ItemLookup											
 * Description:		ItemLookup activity handles all ui processes
 * 					for the search history and search results.
 *************************************************************/
public class ItemLookup extends SherlockListActivity
{	
	/** class attribute: Item Lookup Handler */
	final Handler mILHandler = new Handler();
	
	private TextView listHeaderTitle;
	
	/** class attribute: Search Item View */
	private AutoCompleteTextView txtItem;
	
	/** class attribute: Progress Dailogue */
	private ProgressDialog dgItemLookup;
	
	/** class attributes: SQLLite helper object */
	private SQLiteSearchHistoryAssistant sqlliteItemHistoryHelper;
	
	/** class attributes: Item list to use with autocomplete */
	private  ArrayAdapter<String> autoCompAdapterItem;
	
	/** class attributes: Alert Builder */
	private AlertDialog.Builder il_builder;
    
	/** class attributes: Search results object */
	private volatile Zybez zybez_IL = new Zybez(); 
	
	/** class attributes: Side Menu */
	private SlidingMenu sideMenu;
	
	/** class attribute: search button click listener */
	private View.OnClickListener mItemSearch = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mSearchItems();
		}
	};
	
	/**
	 * Called when the activity is first created.
	 * Initialize objects and resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_lookup);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		sideMenu = new SlidingMenu(this);
        sideMenu.setMode(SlidingMenu.LEFT);
        sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); 
        sideMenu.setShadowWidthRes(R.dimen.shadow_width);
        sideMenu.setShadowDrawable(R.drawable.shadow);
        sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sideMenu.setFadeDegree(0.7f);
        // SLIDING_CONTENT slides only the content area and leaves the action bar in place.
        sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sideMenu.setMenu(R.layout.side_menu);
        
        AdView adView = (AdView)this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// mShowMessage reuses this builder, so it must be set here before any message can be
		// shown.
		il_builder = new AlertDialog.Builder(this);
		
		// create/open our search history db
		sqlliteItemHistoryHelper = new SQLiteSearchHistoryAssistant(this);
		// The database stays open for the whole life of the activity because the adapters and the
		// favorite checks query it; it is closed in onDestroy.
		sqlliteItemHistoryHelper.openDB();
		
		// load UI 
		txtItem = (AutoCompleteTextView) findViewById(R.id.txtIL_Item);
		
		// populate auto complete based on search history
      	setSearchHistory();
      	
      	// register context menu
  		registerForContextMenu(txtItem);
	
  		// restore last look up data
  		SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
	    txtItem.setText(settings.getString("item",""));
	    zybez_IL.setSearchSource(settings.getString("item_source", ""));
	
	    listHeaderTitle = (TextView) findViewById(R.id.txtItemLookupHeader);
	    
	    // if last lookup was successful, show results, if not broken or blank
	    //  show search history
	  	if (zybez_IL.isValidSearch())
	  		setListAdapter(new ShowResultsAdapter());
	  	else
	  		setListAdapter(new SearchHistoryAdapter());
	  	
	  	// populate previous search field and execute
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A search string passed in the intent replaces the text restored from preferences and
			// is searched at once.
			txtItem.setText(extras.getString("itemSearchString"));
			mSearchItems();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		Button button = (Button) findViewById(R.id.btnItemSearch);
		button.setOnClickListener(mItemSearch);
		
		// set ui listeners for enter button or search button pressed
		txtItem.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					mSearchItems();
					handled = true;
				}
				return handled;
			}
		});
		
		txtItem.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						mSearchItems();
						return true;
					}
				}
				return false;
			}
		});
		
		// listener for autocomplete lists
		txtItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				mSearchItems();
			}
		});
	}

	
	/**
	 * When the back key is pressed while search results are shown,
	 * return to the search history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// restore list to search history
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& listHeaderTitle.getText().toString().contains("Search Results"))
		{
			setListAdapter(new SearchHistoryAdapter());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Called before the activity gets destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		sqlliteItemHistoryHelper.closeDB();
	}
	
	
	/**
	 * Store last successful lookup and searched item in preferences when
	 * the activity is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// store last lookup info
		saveResults();
	}
	

	/**
	 * When this activity has resumed, hide the slide menu if it's showing
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Closes the side menu without animation so a returning user sees the content.
		if(sideMenu.isMenuShowing())
			sideMenu.toggle(false);
	}
	
	
	/**
	 * Gets all the search history entries from the local DB.
	 * Sets the autocomplete list saved in the local DB
	 * fetched from the DB. Adapter is set and autocomplete
	 * is bound to the UI.
	 */
	private void setSearchHistory()
	{
		// get search item history 
	  	String[] ITEMHISTORY = sqlliteItemHistoryHelper.getAllEntries("items", 
	  			"item_name");  // used in auto complete AND listview history
	  	
	  	// load search item history for autocomplete
	  	autoCompAdapterItem = new ArrayAdapter<String>(this, R.layout.list_item, ITEMHISTORY);
	  	// The suggestions are rebuilt from the database each time, so entries that were inserted
	  	// or deleted appear at once.
	  	txtItem.setAdapter(autoCompAdapterItem);
	}
	
	
	/**
	 * Saves the search item and search results to shared preferences.
	 * This will restore the items when the user comes back to the activity.
	 */
	private void saveResults()
	{
		SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString("item", txtItem.getText().toString());
	    editor.putString("item_source", zybez_IL.getSearchSource());

	    // Commit the edits!
	    editor.commit();
	}

	
	/**
	 * Called when the action bar wants to create the app nav items.
	 * Based on the active ui load the correct menu items. The top menu
	 * items will differ for the search history view and search results.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		getSupportMenuInflater().inflate(R.menu.item_lookup, menu);
		
		if (listHeaderTitle.getText().toString().equals("Search History"))
		{
			// remove unnecessary items for search history
			menu.removeItem(R.id.ab_fav);
			menu.removeItem(R.id.ab_refresh);
		}
		else
		{
			// update favorites icon and label if item is favorite
			if (sqlliteItemHistoryHelper
					.getSearchItemFavStatus("items", 
							"item_name", txtItem.getText().toString()))
				menu.findItem(R.id.ab_fav).setIcon(R.drawable.ic_action_star_10);
		}

		return super.onCreateOptionsMenu(menu);
    }
	
	
	/**
	 * Called on item selection of long menu source.
	 */
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      switch (item.getItemId())
      {
      	case android.R.id.home:
      		// app icon in action bar clicked; toggle the side menu
      		sideMenu.toggle();
            break;
      	case R.id.ab_fav:
      		setLookupItemAsFav();
      		break;
         case R.id.ab_refresh:
        	 mSearchItems();
            break;
         case R.id.ab_clear:
        	 clear();
            break;
         default:
            return super.onOptionsItemSelected(item);
      }
      
      // Returning true marks the handled items as consumed.
      return true;
   }
   
   
   /**
    * Calls the db and toggles the item selected to be a favorite item.
    */
   public void setLookupItemAsFav()
   {
	   // get the currently displayed item string
	   String item = txtItem.getText().toString().trim();
	   
	   // Blank text is ignored. The trimmed text is the key, which matches what updateResultsInUi
	   // inserts into history.
	   if (!item.equals(""))
	   {
		   // get favorite status of item, toggle it and show a status toast message
		   boolean status = sqlliteItemHistoryHelper
						.getSearchItemFavStatus("items", 
								"item_name", item);
		   if (status)
		   {
			   sqlliteItemHistoryHelper.setSearchItemFavStatus(
					   	"items", 
						"item_name", item, false);
			   Toast.makeText(getApplicationContext(), item + " removed from favorites", 
					      	  Toast.LENGTH_SHORT).show();
		   }
		   else
		   {
			   sqlliteItemHistoryHelper.setSearchItemFavStatus(
					   	"items", 
						"item_name", item, true);
			   Toast.makeText(getApplicationContext(), item + " added to favorites", 
				      	   	  Toast.LENGTH_SHORT).show();
		   }
		   
		   // update the icon to show it's favorited
		   invalidateOptionsMenu();
	   }
   }
	

	/**
	 * List item click listener. Based on the list header title
	 * act differently. Selecting an item in search history will
	 * execute a new item search. Selecting an item in the search
	 * results view will go to the item detail.
	 * 
	 * @param l 
	 * 			list view - result list
	 * @param v
	 * 			view - selected row
	 * @param position
	 * 			position - the position of the selected row
	 * @param id
	 * 			id - selected row id value
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		if (listHeaderTitle.getText().toString().equals("Search History"))
		{
			TextView label = (TextView) v.findViewById(R.id.search_history_label);
			txtItem.setText(label.getText().toString());			
			mSearchItems();
		}
		else
			showSelectedItemInfo(position);
	}
	

	/**
	 * Opens the item detail view. Starts a new intent and passes it
	 * item ID and the item name.
	 * 
	 * @param position
	 * 			position - the position of the selected row
	 */
	private void showSelectedItemInfo(int position)
	{
		// The row id must exist and be non-empty before the detail activity is started; position
		// must be within the row array.
		if ((zybez_IL.getSearchRowArray() != null) && 
			(!zybez_IL.getSearchRowArray()[position].equals("")))
		{
			Intent myIntent = new Intent();
            myIntent.setClassName(this, "com.melbebex.runedroid.ItemLookupShow");
			myIntent.putExtra("itemID", zybez_IL.getSearchRowArray()[position]);
			myIntent.putExtra("itemName", zybez_IL.getSearchResultValue(position, "name"));

			// clear last search - item detail wasn't launched from search results
			//  need to restore search history on back key pressed or other nav item back selected
			zybez_IL.clearLookupSource();
			
			startActivity(myIntent);
		}
	}
	
	
	/**
	 * Clears any current search item, search results and search source.
	 */
	private void clear()
	{
		txtItem.setText("");
		zybez_IL.setSearchSource("");
		setListAdapter(new SearchHistoryAdapter());
		saveResults();
	}
	
	
	/**
	 * Starts a search for items based on the text input in txtItem input field.
	 */
	private void mSearchItems()
	{
		// The trimmed text needs at least 3 characters, so " ab " (2 after trim) is rejected and
		// "abc" is accepted.
		if (txtItem.getText().toString().trim().length() < 3)
			mShowMessage("Your search string must be more than 3 characters.");
		else
		{
			// Only one search at a time: the Enter key, the IME search action, the button and a
			// suggestion click can all call this, and a visible progress dialog means a search is
			// already running.
			if (dgItemLookup == null || !dgItemLookup.isShowing()) 
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtItem.getWindowToken(), 0); // hide keyboard
				
				// Holds the current orientation while the search runs; every path through
				// updateResultsInUi releases it with SCREEN_ORIENTATION_USER.
				setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
				dgItemLookup = ProgressDialog.show(this, "", "Searching...", true);
				
				fetchItemSearchResults();
			}
		}
	}
	
	
	/**
	 * Deletes the item param passed in from the items table
	 * search history.
	 */
	private void deleteItemFromSearchHistory(String item)
  	{    	
    	sqlliteItemHistoryHelper.removeEntry("items", 
    			"item_name", item);
    	setSearchHistory();
    	
    	Context context = getApplicationContext();
    	CharSequence text = item + " deleted from history.";
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast = Toast.makeText(context, text, duration);  
    	toast.show();
  	}

	
	/**
	 * Starts a thread to begin an asynchronous item lookup.
	 */
	protected void fetchItemSearchResults()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Each search builds a new Zybez instead of reusing the old one, so results from
				// the previous search never carry over; it replaces the field only once filled, so
				// rows bound meanwhile read the old results.
				Zybez zybez = new Zybez();
				zybez.Search("items?term=", txtItem.getText().toString());
				zybez_IL = zybez;
				// mILHandler was created with the activity on the main thread, so
				// updateResultsInUi runs on the UI thread and can touch views.
				mILHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	
	/**
	 * runnable called on search thread completion.
	 */
	final Runnable mUpdateResults = new Runnable()
	{
		public void run() {
			updateResultsInUi();
		}
	};
	
	
	/**
	 * Dismisses the progress dialogue. Depending upon the search
	 * results, the appropriate action will be taken; either show
	 * an error, show the item detail or the search results.
	 */
	private void updateResultsInUi()
	{
		// catch dismiss errors
		try
		{
			// Any exception from dismissing is swallowed so the result handling below still runs.
			dgItemLookup.dismiss();
		}
		catch(Exception e)
		{}
		
		// search source was empty, bad source or couldn't connect
		if (zybez_IL.getSearchSource().equals(""))
		{
			mShowMessage("Network connection error, verify you have an active internet connection.");
			setListAdapter(new SearchHistoryAdapter());
		}
		// no results found; show previous search history
		else if (zybez_IL.getSearchSource().equals("{ \"results\": [] }"))
		{
			mShowMessage("No items found, try a different search string.");
			setListAdapter(new SearchHistoryAdapter());
		}
		// valid results; add item to history and show results or item detail
		else if (zybez_IL.isValidSearch())
		{	
			// add item to search history
			sqlliteItemHistoryHelper.insertEntry("items", 
	    			"item_name", txtItem.getText().toString().trim());
			setSearchHistory();
			
			// show search results
			setListAdapter(new ShowResultsAdapter());
			
			// if there's only one result, go straight the item detail
			if (zybez_IL.sSearchRowData.length == 1)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				showSelectedItemInfo(0);
				return;
			}
		}
		// no idea exactly what went wrong
		else
		{
			mShowMessage("Unknown error. Tip.it may be experiencing problems, try again shortly.");
			setListAdapter(new SearchHistoryAdapter());
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	
	/**
	 * Builds an alert dialogue with a passed in message
	 * 
	 * @param sMsg
	 * 			String message to display in the alert
	 */
	private void mShowMessage(String sMsg)
	{
		il_builder.setMessage(sMsg)
		       .setTitle("Error")
		       .setCancelable(false)
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setNeutralButton("Dismiss", new DialogInterface.OnClickListener()
		           {public void onClick(DialogInterface dialog, int id)
		        	   {dialog.cancel();}
		           });
		AlertDialog alert = il_builder.create();
		// Any exception from showing the alert is swallowed, so a failed error dialog does not
		// stop the caller.
		try 
		{alert.show();}
		catch (Exception e)
		{}
	}

	
	/**
	 * Called when the footer menu items are pressed inside the sliding menu.
	 * 
	 * @param View
	 *            view - the selected action item
	 */
	public void sideMenuFooterItemClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.home:
				Intent intentSideMenuItem = new Intent();
		    	// REORDER_TO_FRONT brings an existing Main instance forward instead of stacking a
		    	// new one.
		    	intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				intentSideMenuItem.setClass(this, Main.class);
				startActivity(intentSideMenuItem);
				break;
			case R.id.profile:
				UserUtils.showUserSettingsForResult(this, 0);
				break;
			case R.id.settings:
				Intent settingsActivity = new Intent(getBaseContext(),
			               com.melbebex.runedroid.Preferences.class);
				startActivity(settingsActivity);
				break;
		}
	}
	
	
	/**
	 * Called when a menu item is pressed inside the sliding menu.
	 * 
	 * @param View
	 *            view - the selected action item
	 */
	public void sideMenuSelect(final View v)
	{
		if (v.getId() == R.id.sm_RsForums)
		{
			Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
			startActivity(rsForumsIntent);
		}
		else
		{
			// These ids are locked in this build and show the upgrade prompt instead of opening
			// the screen.
			switch (v.getId()) // disable locked activities for free version
			{
				case R.id.sm_SkillCalc:
				case R.id.sm_WorldMap:
				case R.id.sm_QuestGuides:
					AlertProVersion();
					break;
				default:
					// same activity selected, no point in going back into it
					if (getClass() == SideMenu.selectMenuItem(v))
						sideMenu.toggle();
					else
					{
						Intent intentSideMenuItem = new Intent();
				    	intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
						intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
						startActivity(intentSideMenuItem);
						// This activity finishes after switching, so only the target stays on the
						// stack.
						finish();
					}
					break;
			}
		}
	}
	
	
	/**
	 * Alerts the user they have clicked on a locked feature. Opens the market 
	 * to buy the full version if interested by the user.
	 */
	private void AlertProVersion()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ItemLookup.this);
		
		builder.setMessage("This feature is not available in the free version.\n\n" +
				"Get the full version to remove the ads and to unlock all tools and features.\n\n" +
				"Check out the full version?")
		       .setTitle("Full Version")
		       .setCancelable(false)
		       .setIcon(R.drawable.icon_full)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id)
		    	   {
		    		   Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
		    				   Uri.parse(getString(R.string.market_url) + "com.melbebex.swiftkit.mobile"));
		    		   startActivity(goToMarket);
		    	   }
		       	})
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id)
		    	   {
		    		   dialog.cancel();
		    	   }
		       });
		AlertDialog alert = builder.create();
		try 
		{alert.show();}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 
	 * Class:	SearchHistoryAdapter 
	 * Desc:	Binds item search history results to the ui.
	 *
	 */
	class SearchHistoryAdapter extends ArrayAdapter<Object>
	{
	    /**
	     * A fixed snapshot of the history taken at construction; any change to the table needs a
	     * new adapter, as the delete listener below builds one.
	     */
	    String[] ITEMHISTORY = sqlliteItemHistoryHelper.
	    		getAllEntries("items", 
	    				"item_name");
  		
	    public View.OnClickListener deleteSearchHistoryItemClickListener = new View.OnClickListener() 
		{
		    public void onClick(View v)
		    {
				deleteItemFromSearchHistory(v.getTag().toString());
				// The old adapter's ITEMHISTORY snapshot still holds the deleted name, so a new
				// adapter is built.
				setListAdapter(new SearchHistoryAdapter());
		    }
		};
		
		
	    /**
	     * Constructor:	 SearchHistoryAdapter()
	     * Desc:		 Binds history view and gets the data entries
	     * 				 from the local DB
	     */
		SearchHistoryAdapter()
		{
			super(ItemLookup.this, R.layout.search_history_row, 
					sqlliteItemHistoryHelper
					.getAllEntries("items", 
									"item_name"));
		}

	
		/**
		 * Function:	 getView()
		 * Desc:		 Loads the search history view and binds data
		 *				 view holder. First time view is created it will
		 * 				 initialize the view holder and set the view holder tag.
		 * 				 Populates individual rows and shows the favorite
		 * 				 icon for favorite items.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			historyViewHolder holder;
			// The header text is the only record of which list is showing; onKeyDown,
			// onCreateOptionsMenu and onListItemClick all compare against it. With an empty
			// history no row is bound, so the header keeps whatever text it had before.
			listHeaderTitle.setText("Search History");
			// Rebuilds the action bar so onCreateOptionsMenu sees the new header; this runs once
			// for every row bound.
			invalidateOptionsMenu();
			
			if (convertView == null)
			{	
				convertView = View.inflate(getContext(), R.layout.search_history_row, null);
				
				// create and populate a new ViewHolder
				holder = new historyViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.search_history_label);
				holder.delete = (ImageView) convertView.findViewById(R.id.search_history_trash_icon);
				holder.favIcon = (ImageView) convertView.findViewById(R.id.search_history_fav_icon);
				
				// cache the view holder in the tag
				convertView.setTag(holder);
			}
			else
			{
				// ViewHolder already exists, re-use cached data
				holder = (historyViewHolder) convertView.getTag();
			}

			holder.label.setText(ITEMHISTORY[position]);
	        holder.delete.setClickable(true);
			holder.delete.setOnClickListener(deleteSearchHistoryItemClickListener);
			// Rows are recycled, so the tag carrying the item name is reset on every bind; the
			// delete listener reads it to know which entry to remove.
			holder.delete.setTag(holder.label.getText().toString());
			
			// update favorites icon if item is favorite
			if (sqlliteItemHistoryHelper.getSearchItemFavStatus("items", 
							"item_name", ITEMHISTORY[position]))
				holder.favIcon.setVisibility(ImageView.VISIBLE);
			else
				holder.favIcon.setVisibility(ImageView.GONE);
			
			return convertView;
		}
	}
	
	
	/**
	 * 
	 * Class:	historyViewHolder 
	 * Desc:	View holder Used in @getView to mitigate 
	 * 			crapify on listview scrolling
	 */
	static class historyViewHolder
	{
	    TextView label;
	    ImageView delete;
	    ImageView favIcon;
	}
	
	
	/**
	 * 
	 * Class:	ShowResultsAdapter 
	 * Desc:	Binds item search results to the ui.
	 *
	 */
	class ShowResultsAdapter extends ArrayAdapter<Object>
	{
		ShowResultsAdapter()
		{
			// One row for each entry in the search row array.
			super(ItemLookup.this, R.layout.item_lookup_row, zybez_IL.getSearchRowArray());
		}
	
		/**
		 * Function:	 getView()
		 * Desc:		 Loads the search results view and binds data to a 
		 * 				 view holder. First time view is created it will
		 * 				 initialize the view holder and set the view holder tag.
		 * 				 Bind row data to views for each item in search data.
		 * 				 Sets the list header based on the amount of search results.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			resultsViewHolder holder;
			
			if (convertView == null)
			{	
				convertView = View.inflate(getContext(), R.layout.item_lookup_row, null);
				
				// create and populate a new ViewHolder
				holder = new resultsViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.il_row_label);
				holder.icon = (ImageView) convertView.findViewById(R.id.il_row_icon);
				
				// cache the view holder in the tag
				convertView.setTag(holder);
			}
			else
			{
				// ViewHolder already exists, re-use cached data
				holder = (resultsViewHolder) convertView.getTag();
			}

			// The row text and the header count are bound only when the search data is valid.
			if (zybez_IL.isValidSearch()) // make sure data is good
			{
				// For example, 12 rows give "Search Results (12)".
				listHeaderTitle.setText("Search Results (" + zybez_IL.getSearchRowArray().length + ")");
				holder.label.setText(zybez_IL.getSearchResultValue(position, "name"));
				// Only the exact string "true" gets the members icon; every other value gets the
				// free icon.
				if (zybez_IL.getSearchResultValue(position, "members").equals("true"))
					holder.icon.setImageResource(R.drawable.starp2p);
				else
					holder.icon.setImageResource(R.drawable.starf2p);
			}
			
			invalidateOptionsMenu();
			
			return convertView;
		}
	}
	
	
	/**
	 * 
	 * Class:	resultsViewHolder 
	 * Desc:	View holder Used in @getView to mitigate 
	 * 			crapify on listview scrolling
	 *
	 */
	static class resultsViewHolder
	{
	    TextView label;
	    ImageView icon;
	}
}
