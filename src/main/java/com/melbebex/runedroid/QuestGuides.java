/*
 * Shows a filterable list of quest guides whose rows open a wiki page and carry a checkbox marking
 * the quest done, with completion kept in a separate preferences file keyed by quest name. On
 * start the activity restores the cached quest list into the Wikia helper and downloads a fresh
 * one if the cache is invalid or older than its stored expiry. Downloads run on a background
 * thread and report back through a main-thread Handler, which then rebuilds the list adapter. A
 * sliding side menu, bulk select/clear options and a footer with update and report links complete
 * the screen.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

public class QuestGuides extends SherlockListActivity {
	/**
	 * Created during field initialisation on the UI thread, so runnables posted here from the
	 * download thread run on the main looper where views may be touched.
	 */
	final Handler mQGHandler = new Handler();
	private Wikia wikiaHelper = new Wikia();
	private ProgressDialog dgQuestGuides;
	private AutoCompleteTextView txtFilter;
	private static final String QUEST_GUIDES_PREFS_NAME = "quest_guides";
	/**
	 * Static so that isQuestCompleted can be called without an instance; both are assigned only in
	 * onCreate, so they must not be used before an instance has been created.
	 */
	private static SharedPreferences mainPrefs,prefsQuestsCompleted;
	private AlertDialog.Builder quest_guides_builder;
	private TextView headerTitle;
	private SlidingMenu sideMenu;
	private LinearLayout viewCheckOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quest_guides);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/* Setup sliding menu */
	    sideMenu = new SlidingMenu(this);
	    sideMenu.setMode(SlidingMenu.LEFT);
	    sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	    sideMenu.setShadowWidthRes(R.dimen.shadow_width);
	    sideMenu.setShadowDrawable(R.drawable.shadow);
	    sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    sideMenu.setFadeDegree(0.7f);
	    sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	    sideMenu.setMenu(R.layout.side_menu);		
		
		txtFilter = (AutoCompleteTextView)findViewById(R.id.txtQG_Filter);
		headerTitle = (TextView)findViewById(R.id.txtQGHeader);
		viewCheckOptions = (LinearLayout)findViewById(R.id.qg_check_options_view);
		quest_guides_builder = new AlertDialog.Builder(this);
		
        mainPrefs = this.getSharedPreferences("SKMobilePrefs", MODE_PRIVATE);
        // Restores the raw list source cached by saveResults, which lets the helper judge validity
        // without a network call.
        wikiaHelper.setQuestListSource(mainPrefs.getString("quests_list_source", ""));
        prefsQuestsCompleted = this.getSharedPreferences(QUEST_GUIDES_PREFS_NAME, MODE_PRIVATE);

        if(wikiaHelper.isValidResults()){
        	/* Check if quest data has expired */
        	if(mainPrefs.getLong("quest_data_timestamp", 0) < System.currentTimeMillis() / 1000){
        		beginQuestListDownload();
        	}
        	else{
        		setListAdapter(new ShowResultsAdapter());        		
        	}        		        	
        }
        else{
        	beginQuestListDownload();
        }
        
        // The bulk selection panel stays hidden until a checkbox is clicked.
        viewCheckOptions.setVisibility(View.GONE);
        setupFooter();

		txtFilter.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {			
				QuestGuides.this.headerTitle.setText("Quest Guides");
				setListAdapter(new ShowResultsAdapter());
			}		
		});        
	}

	private void setupFooter(){
		TextView footer_tip = (TextView)findViewById(R.id.qg_update_tip);
		// The span offsets below index into this exact text, so any change to its wording means
		// recounting them.
		SpannableString text = new SpannableString("Quests missing? Try Updating or Report it.");
		
		ClickableSpan clickableSpanUpdate = new ClickableSpan(){
			@Override
			public void onClick(View widget){
				beginQuestListDownload();
			}
		};
		
		// Characters 20 to 27 are "Updating"; the end index 28 is exclusive.
		text.setSpan(clickableSpanUpdate, 20, 28, 0);	
		text.setSpan(new ForegroundColorSpan(Color.WHITE), 20, 28, 0);

		ClickableSpan clickableSpanReport = new ClickableSpan(){
			@Override
			public void onClick(View widget){
				reportMissingQuests();
			}
		};		
		// Characters 32 to 40 are "Report it", leaving the final period unstyled.
		text.setSpan(clickableSpanReport, 32, 41, 0);
		text.setSpan(new ForegroundColorSpan(Color.WHITE), 32, 41, 0);
		
		// Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
		footer_tip.setMovementMethod(LinkMovementMethod.getInstance());
		footer_tip.setText(text, TextView.BufferType.SPANNABLE);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Keeps the downloaded list source so the next onCreate can skip the download while the
		// data is still within its expiry.
		saveResults();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
        if(this.sideMenu.isMenuShowing()) this.sideMenu.toggle(false);		
	}
	
	private void saveResults(){
		SharedPreferences.Editor editor = mainPrefs.edit();
		editor.putString("quests_list_source", wikiaHelper.getQuestListSource());
		editor.commit();
	}
	
	private boolean getHideCompletedQuests(){
		return mainPrefs.getBoolean("quest_guides_hide_completed", false);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.quest_guides, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		boolean hideCompleted = mainPrefs.getBoolean("quest_guides_hide_completed", false);
		
		// Mirrors the stored preference rather than the item's own state, so the check mark
		// survives invalidateOptionsMenu and recreation.
		if(hideCompleted == true)
			menu.findItem(R.id.ab_hide_completed).setChecked(true);
		else
			menu.findItem(R.id.ab_hide_completed).setChecked(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bReturnVal = true;
		
		switch (item.getItemId()) {
        case android.R.id.home:
            sideMenu.toggle();
            break;
		case R.id.ab_refresh:
			beginQuestListDownload();
			break;
		case R.id.ab_clear:
			txtFilter.setText("");
			break;
		case R.id.ab_hide_completed:
			// isChecked still reports the state before this tap, so hideCompletedQuests receives
			// the old value and stores its inverse.
			hideCompletedQuests(item.isChecked());
			break;
		default:
			// There is something else clicked that we didn't define.
			// Do not consume the event.
			bReturnVal = super.onOptionsItemSelected(item);
		}

		return bReturnVal;
	}
	
	private void hideCompletedQuests(boolean hide){
		SharedPreferences.Editor editor = mainPrefs.edit();
		// Inverts the previous check state; e.g. an unchecked item passes false, so true is stored
		// and completed quests are hidden.
		editor.putBoolean("quest_guides_hide_completed", !hide);
		editor.commit();
		
		headerTitle.setText("Quest Guides");
        if(wikiaHelper.isValidResults()){
    		setListAdapter(new ShowResultsAdapter());        		
        }
		
        /* Change check state */
        invalidateOptionsMenu();
	}
	
	public static boolean isQuestCompleted(String quest){
		// Completion is looked up by the exact quest name shown in the row; names never saved
		// count as not completed.
		return prefsQuestsCompleted.getBoolean(quest,  false);
	}
	
	/* Quest 'Selection Options' actions */
	public void selectionOptionsClickListener(View v){
		Button btnClicked = (Button)v;
		
		TextView optionsHeader = (TextView)findViewById(R.id.qg_selection_options_header);
		// The button's label is carried into this header, and confirmSelectionOption later reads
		// it back to decide which action was chosen.
		optionsHeader.setText("Are you sure? (" + btnClicked.getText().toString() + ")");
		
		LinearLayout optionsNormal = (LinearLayout)findViewById(R.id.qg_check_options);
		optionsNormal.setVisibility(View.GONE);

		LinearLayout optionsConfirm = (LinearLayout)findViewById(R.id.qg_check_options_confirm); 
		optionsConfirm.setVisibility(View.VISIBLE);
	}

	public void confirmSelectionOption(View v){
		boolean selectAll;
		TextView optionsHeader = (TextView)findViewById(R.id.qg_selection_options_header);
		// For example a "Select All" button gives the header "Are you sure? (Select All)", so
		// selectAll is true; any other label falls through to clearing every saved completion.
		selectAll = optionsHeader.getText().toString().contains("Select All");
	
		/* Select or Unselect all quests */
		if(selectAll) selectAllQuests();
		else{
	        SharedPreferences.Editor editor = prefsQuestsCompleted.edit();
	        editor.clear();
	        editor.commit();
		}
		
		/* Refresh results view */
		setListAdapter(new ShowResultsAdapter());
		
		/* Reset options */
		resetSelectionOptionsViews();
		headerTitle.setText("Quest Guides");
	}
	
	private void selectAllQuests(){
        // Uses an empty filter and hide-completed off, the same query the adapter makes with no
        // filter text and hiding disabled.
        String[] quests = wikiaHelper.getQuestsRowArray("", false);
        SharedPreferences.Editor editor = prefsQuestsCompleted.edit();
        
        for(int i=0;i<quests.length;i++)
        	editor.putBoolean(quests[i], true);
        
        editor.commit();
	}
	
	public void cancelSelectionOptions(View v){
		resetSelectionOptionsViews();
	}
	
	private void resetSelectionOptionsViews(){
		/* Set header back to 'Selection Options' */
		TextView optionsHeader = (TextView)findViewById(R.id.qg_selection_options_header);
		optionsHeader.setText("Selection Options");
		
		/* Make 'confirm options' page invisible */
		LinearLayout optionsConfirm = (LinearLayout)findViewById(R.id.qg_check_options_confirm); 
		optionsConfirm.setVisibility(View.GONE);
		
		/* Make 'selection options' page visible */
		LinearLayout optionsNormal = (LinearLayout)findViewById(R.id.qg_check_options);
		optionsNormal.setVisibility(View.VISIBLE);
		
		/* Make the entire 'options view' invisible */
		viewCheckOptions.setVisibility(View.GONE);
	}
		
	private void beginQuestListDownload(){
        /* Close virtual keyboard if open */
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtFilter.getWindowToken(), 0);
        
        // A download starts only when no progress dialog is showing, so repeated taps on refresh
        // or the footer link cannot launch parallel downloads.
        if(dgQuestGuides == null || dgQuestGuides.isShowing() == false){
            /* Keep the current screen orientation while downloading */
            this.setRequestedOrientation(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	dgQuestGuides = ProgressDialog.show(this, "", "Fetching quests..." , true);
        	fetchQuests();			
        }		
	}
	
	protected void fetchQuests() {
	    Thread t = new Thread() {
	    	public void run() {
	    		// Blocking network work stays off the UI thread; the result is handed back only
	    		// through the Handler post.
	    		wikiaHelper.downloadQuestsList();
	    		mQGHandler.post(mUpdateResults);
	    	}
	    };
	    t.start();
	}
	
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
           updateResultsInUi();
        }
    };
    
    private void updateResultsInUi() {
        // Back to the user's orientation
        try { dgQuestGuides.dismiss(); }catch(Exception e){}
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        
        // An empty source is read as the download having returned nothing, which is reported as a
        // connection problem rather than a server fault.
        if(wikiaHelper.getQuestListSource().equals(""))
        	mShowMessage("Network connection error, verify you have an active internet connection.");
        else if(wikiaHelper.isValidResults()){
        	updateQuestDataTimeStamp();
        	setListAdapter(new ShowResultsAdapter());
        }
        else
        	mShowMessage("Unknown error. The webserver may be experiencing problems, try again shortly.");
    }

    private void updateQuestDataTimeStamp(){
		/* Update quest timestamp */
		SharedPreferences.Editor editor = mainPrefs.edit();
		// Sets the expiry one week ahead (604800 seconds); e.g. saving at 1,000,000 stores
		// 1,604,800, and onCreate downloads again once the current seconds exceed that.
		editor.putLong("quest_data_timestamp", (System.currentTimeMillis() / 1000) + 604800);
		editor.commit();
    }
	
	/**
	 * The builder is set in onCreate, so the dialog belongs to this screen.
	 */
	private void mShowMessage(String sMsg){
		// The shared builder is reconfigured on every call, so each dialog takes only the latest
		// message.
		quest_guides_builder.setMessage(sMsg).setTitle("Error").setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	        	 dialog.cancel();
	         }
		});

		AlertDialog alert = quest_guides_builder.create();
        // Showing can throw if the activity is no longer in a state to host a window; that failure
        // is ignored.
        try{ alert.show(); }catch(Exception e){}
	}
	
	private void reportMissingQuests(){
	    try {
	        // The rfc822 type narrows the chooser to mail apps; when none can handle it the
	        // exception is turned into a toast.
	        Intent i = new Intent(Intent.ACTION_SEND);  
	        i.setType("message/rfc822") ;
	        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});  
	        i.putExtra(Intent.EXTRA_SUBJECT, "SwiftKit Mobile Missing Quests");  
	        
	        startActivity(Intent.createChooser(i, "Send mail..."));
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	    }	
	}
	
    public void sideMenuFooterItemClick(View v){
    	switch(v.getId()){
			case(R.id.home):
			{
				Intent intentSideMenuItem = new Intent();
			    // REORDER_TO_FRONT brings an existing Main instance forward instead of stacking a
			    // new copy.
			    intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    intentSideMenuItem.setClass(this, Main.class);
			    
			    startActivity(intentSideMenuItem);	
				break;
			}
			case(R.id.profile):
			{
				UserUtils.showUserSettingsForResult(this, 0);
				break;
			}
			case(R.id.settings):
			{
		        Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
		        startActivity(settingsActivity);			
				break;
			}
    	}
    }	
    
	public void sideMenuSelect(View v){
		/* Check for "RuneScape Forums" menu item selection */
		if(v.getId() == R.id.sm_RsForums){
        	Intent rsForumsIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
        	startActivity(rsForumsIntent);			
		}
		else{
			switch(v.getId()){
			// These entries, this screen's own among them, only show the full-version prompt.
			case(R.id.sm_WorldMap):
			case(R.id.sm_SkillCalc):
			case(R.id.sm_QuestGuides):
				this.AlertProVersion();
				break;	
			default:
			{
				/* Check if the selected class is the current activity to prevent restart */
				if(this.getClass() == SideMenu.selectMenuItem(v))
					sideMenu.toggle();
				else{
					/* Start the selected activity */
					Intent intentSideMenuItem = new Intent();
					intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));

					startActivity(intentSideMenuItem);	
					// This screen is finished after launching another, so it does not remain in
					// the back stack.
					finish();
				}
			}	
			}		
		}
	}
	
	private void AlertProVersion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This feature is not available in the free version.\n\n" +
				"Get the full version to remove the ads and to unlock all tools and features.\n\n" +
				"Check out the full version?")
						.setTitle("Full Version")
						.setCancelable(false)
						.setIcon(R.drawable.icon_full)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										/* Show pro version in market */
										Intent goToMarket = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(getString(R.string.market_url)
														+ "com.melbebex.swiftkit.mobile"));
										startActivity(goToMarket);
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (Exception e) {
		}
	}

	/*
	 * Array Adapters *********************************************************
	 * ************************************************************************
	 * ************************************************************************
	 * ***********************************************************************
	 */
	class ShowResultsAdapter extends ArrayAdapter<Object> {

		/**
		 * Each construction queries the helper with the current filter text and hide-completed
		 * setting, so any change to either is shown by building a new adapter.
		 */
		ShowResultsAdapter() {
			super(QuestGuides.this, R.layout.quest_guides_row, wikiaHelper
					.getQuestsRowArray(txtFilter.getText().toString(),getHideCompletedQuests()));
			getListView().setOnScrollListener(customScrollListener);
			// Lets the label and checkbox inside each row take focus and clicks, rather than the
			// row acting as a single item.
			getListView().setItemsCanFocus(true);
		}

		/**
		 * Rows are recycled through ViewHolder; listeners are attached only at inflation because
		 * they read what they need from the clicked view, not from the position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			if (row == null) {
				row = View.inflate(getContext(), R.layout.quest_guides_row,
						null);
				holder = new ViewHolder();

				holder.label = (TextView) row.findViewById(R.id.qg_label);
				holder.label.setClickable(true);
				holder.label.setFocusable(true);
				holder.label
						.setBackgroundResource(android.R.drawable.menuitem_background);
				holder.label.setOnClickListener(questSelectClickListener);

				holder.chkBox = (CheckBox) row
						.findViewById(R.id.chkQG_completed);
				holder.chkBox.setOnClickListener(questChkBoxClickListener);
				row.setTag(holder);
			} else
				holder = (ViewHolder) row.getTag();

			if (wikiaHelper.isValidResults()) {
				// The count comes from the helper, not from this adapter's item list.
				headerTitle.setText("Quest Guides (" + wikiaHelper.getQuestsCount() + ")");
				holder.label.setText(wikiaHelper
						.getQuestsRowArrayItem(position));
				// The quest name is stored on the checkbox so its click listener knows which
				// preference key to write, even after the row is recycled for another quest.
				holder.chkBox.setTag(holder.label.getText().toString());
				holder.chkBox.setChecked(isQuestCompleted(holder.label
						.getText().toString()));
			}

			/* Toggle background color */
			if ((position % 2) == 0)
				row.setBackgroundResource(R.color.brown_dark);
			else
				row.setBackgroundResource(R.color.brown_light);

			return row;
		}

		/* When a quest is selected, navigate to the web page */
		public View.OnClickListener questSelectClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				/* Close virtual keyboard if open */
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtFilter.getWindowToken(), 0);

				/* Show quest guide page */
				TextView label = (TextView) v;
				// The helper supplies the quest's path, which is appended to the wiki host.
				Intent showGuideIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://runescape.wikia.com"
								+ wikiaHelper.getQuestURL(label.getText()
										.toString())));

				startActivity(showGuideIntent);
			}
		};

		/* Saves or removes the checked quest */
		public View.OnClickListener questChkBoxClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Any checkbox click reveals the bulk selection panel.
				viewCheckOptions.setVisibility(View.VISIBLE);
				CheckBox chkBox = (CheckBox) v;

				/* Save quest checked state */
				saveQuestCheckedState(chkBox.getTag().toString(), chkBox.isChecked());

				// With hiding enabled a newly checked quest must leave the list, so the adapter is
				// rebuilt; unchecking needs no rebuild.
				if(getHideCompletedQuests() && chkBox.isChecked()){
			        headerTitle.setText("Quest Guides");
					// The first visible index and its pixel offset are saved before the rebuild
					// and restored afterward, so the list does not jump back to the top.
					int index = getListView().getFirstVisiblePosition();
					View child = getListView().getChildAt(0);
					int top = (child == null) ? 0 : child.getTop();
					setListAdapter(new ShowResultsAdapter());
					getListView().setSelectionFromTop(index, top);
				}
			}
		};

		private void saveQuestCheckedState(String quest, boolean checked) {
			SharedPreferences.Editor editor = prefsQuestsCompleted.edit();
			editor.putBoolean(quest, checked);
			editor.commit();
		}
		
		private AbsListView.OnScrollListener customScrollListener = new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll that begins collapses the selection panel and cancels a pending
				// confirmation.
				if(scrollState != SCROLL_STATE_IDLE)
					resetSelectionOptionsViews();
			}
		};
	}

	/**
	 * Caches a row's label and checkbox so getView need not look them up again on every recycled
	 * row.
	 */
	static class ViewHolder {
		TextView label;
		CheckBox chkBox;
	}
}
