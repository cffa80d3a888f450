/*
 * Shows the RuneScape news feed as a list, with a sliding side menu and an ad banner, and tracks
 * which articles the user has read. Downloading and parsing run on a background thread through
 * RsNewsGrabber, whose static fields keep the feed for as long as the process lives. The result is
 * posted back to the UI thread, where a fresh IconicAdapter rebuilds every row from that shared
 * state. Tapping a row expands one short story at a time. The full-story button marks the article
 * read in shared preferences, keyed by its decoded title, and opens RsNewsShow.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

public class RsNews extends SherlockListActivity {
	private SlidingMenu sideMenu;
	private ProgressDialog dgRsNews;
	/**
	 * Maps each article's HTML-decoded title to true once it has been read; titles never opened
	 * are simply absent and read as false.
	 */
	private SharedPreferences readNewsList;
	private final static String NEWS_PREFS_NAME = "read_articles";
	
	/**
	 * Made in onCreate; mShowMessage builds on it.
	 */
	private AlertDialog.Builder rs_news_builder;
	/**
	 * Indexed by the value of RsNewsGrabber.getRsNewsCatIconID, so the order must stay: 0 behind
	 * the scenes, 1 customer support, 2 game updates, 3 shop, 4 technical, 5 website.
	 */
	public static int[] iCatIDs = {R.drawable.icon_news_bts, 
							R.drawable.icon_news_customer_support, 
							R.drawable.icon_news_game_updates, 
							R.drawable.icon_news_shop, 
							R.drawable.icon_news_technical, 
							R.drawable.icon_news_website};
	
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * the download thread run on the UI thread.
	 */
	final Handler mRsNewsHandler = new Handler();
	/**
	 * Adapter position of the only row whose short story is expanded, or -1 when none is; getView
	 * reads it so recycled rows show the right state.
	 */
	private int visbleShortStory = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.rs_news);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.70f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);
        AdView adView = (AdView)this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);            
        
        rs_news_builder = new AlertDialog.Builder(this);
        
        readNewsList = getSharedPreferences(NEWS_PREFS_NAME, MODE_PRIVATE);
        
        Bundle extras = getIntent().getExtras(); 
        
        // A caller that passes extras decides explicitly: refresh=true downloads, and any other
        // value shows whatever feed is already cached.
        if(extras !=null) {
            boolean bRefresh = extras.getBoolean("refresh");
            
            if(bRefresh)
            	beginNewsDownload();
        } else {
        	// With no extras, the feed is fetched only when nothing has been downloaded yet in
        	// this process, because the grabber's source is static.
        	if(RsNewsGrabber.getRsNewsSource().equals(""))
        		beginNewsDownload();
        }
          
        // Rows come from the current static feed data, which may be empty until the background
        // download posts its result and a new adapter is set.
        setListAdapter(new IconicAdapter());
        
        // Lets the focusable full-story button inside each row receive clicks as well as the row
        // itself.
        getListView().setItemsCanFocus(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Returning to this screen with the side menu left open closes it without animation.
	    if (sideMenu.isMenuShowing())
	        sideMenu.toggle(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.rs_news, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; only unknown ids fall through to the superclass's answer.
		boolean retVal = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			sideMenu.toggle();
			break;
		case R.id.ab_refresh:
			beginNewsDownload();
			break;
		case R.id.ab_mark_all_read:
			markAllAsRead();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}
	
	private void markAllAsRead() {
		SharedPreferences.Editor editor = readNewsList.edit();
		
		// Walks every parsed row; the loop bound equals i < length, so an empty feed writes
		// nothing.
		for(int i = 0; i <= RsNewsGrabber.sRsNewsRowData.length-1; i++) { 
			editor.putBoolean(Html.fromHtml(RsNewsGrabber.getRsNewsItem(i, "title")).toString(), true);
		}
		
		editor.commit();
		// A new adapter forces every visible row to rebind and hide its unread icon.
		setListAdapter(new IconicAdapter());
	}
	
	/**
	 * The orientation is locked before the progress dialog appears, so a rotation does not
	 * recreate the activity during the download; updateResultsInUi unlocks it.
	 */
	private void beginNewsDownload() {
		int orientation = this.getResources().getConfiguration().orientation;
		// Configuration and ActivityInfo use different values for landscape
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// Portrait needs no mapping, because Configuration.ORIENTATION_PORTRAIT and
		// ActivityInfo.SCREEN_ORIENTATION_PORTRAIT are both 1.
		setRequestedOrientation(orientation);
		dgRsNews = ProgressDialog.show(this, "", 
                "Fetching latest articles...", true);
		fetchRsNews();		
	}
	
    protected void fetchRsNews() {
        // Network work runs off the UI thread. Download must finish before parsing, because
        // parseRsNewsItems reads the source that the download fills.
        Thread t = new Thread() {
            public void run () {
            	RsNewsGrabber.downloadRsNewsFeed();
            	RsNewsGrabber.parseRsNewsItems();
                // UI changes are not allowed from this thread, so the update is handed to the
                // handler bound to the UI thread.
                mRsNewsHandler.post(mUpdateResults);
            }
        };
        t.start();
    }
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	updateResultsInUi();
        }
    };
    
    /**
     * Shared by every row's button; the row is identified by the position string that getView
     * stores in the button's tag.
     */
    public View.OnClickListener showFullStoryClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
        	int position = Integer.parseInt(v.getTag().toString());
        	
        	SharedPreferences.Editor editor = readNewsList.edit();
        	editor.putBoolean(Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "title")).toString(), true);
            editor.commit();    
            
			// ListView children are only the rows on screen, so an adapter position must be
			// shifted to a child index. For example, position 7 with first visible position 5 and
			// no headers gives child 2.
			int firstPosition = getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount(); // This is the same as child #0
			int wantedChild = position - firstPosition;
			
			// The unread icon is hidden directly, without rebuilding the adapter, so the list
			// keeps its scroll position.
			ImageView readIcon = (ImageView)getListView().getChildAt(wantedChild).findViewById(R.id.rs_news_unread);
			readIcon.setVisibility(View.GONE);
        	
        	// The shared article-page field is emptied so the next screen cannot see a page left
        	// from an earlier article.
        	RsNewsGrabber.clearRsNewsItemSource();
        	
        	Intent myIntent = new Intent();
            myIntent.setClassName(RsNews.this, "com.melbebex.runedroid.RsNewsShow");
            myIntent.putExtra("newsTitle", Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "title")).toString());
            myIntent.putExtra("newsLink", RsNewsGrabber.getRsNewsItem(position, "link"));
            startActivity(myIntent);
        }
    };
    
	private void updateResultsInUi() {
		try {
			// Any failure while dismissing is swallowed, for example when the dialog is no longer
			// attached to a window.
			dgRsNews.dismiss();
		} catch (Exception ex) {/*-ignore-*/}
		// An empty source means the request itself failed. A non-empty source without any item
		// means the site answered with something other than the feed.
		if(RsNewsGrabber.getRsNewsSource().equals(""))
			mShowMessage("Network connection error, verify you have an active internet " +
					"connection. If you do try refreshing.");
		else {
			if(!(RsNewsGrabber.isValidLookup()))
				mShowMessage("Unable to load news. The RuneScape website may be experiencing difficulties. " +
						"Please try again shortly. ");
		}
		
		// The adapter is rebuilt on both success and failure; after a failure the parsed row count
		// is zero, so the list is empty.
		setListAdapter(new IconicAdapter());
        // Unlocks the orientation that beginNewsDownload fixed, returning rotation to the user's
        // setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
    
	/**
	 * Reuses the single builder from onCreate, so each call overwrites its message and buttons
	 * before a new dialog is created.
	 */
	private void mShowMessage(String sMsg) {
		rs_news_builder.setMessage(sMsg)
		       .setTitle("Error")
		       .setCancelable(false)
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = rs_news_builder.create();
		try
		{
			alert.show();
		} catch (Exception ex) {/*-ignore-*/}
	}
	
	/**
	 * A new instance is made for each bind in getView, so the captured position always matches the
	 * row currently shown.
	 */
	private class expandShortStoryClickListener implements View.OnClickListener {
        private int position;

        public expandShortStoryClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
            int position = getPosition();
            
            int firstPosition = getListView().getFirstVisiblePosition() - getListView().getHeaderViewsCount(); // This is the same as child #0
        	int wantedChild = position - firstPosition;
        	
        	// Collapse the short story of every visible row
        	for(int i = 0; i <= getListView().getLastVisiblePosition(); i++) {
        		// They're null if they're not visible
        		if(getListView().getChildAt(i) != null) { 
		        	// getChildAt is indexed by child, not by adapter position, and returns null
		        	// past the last child, which the null check above guards against.
		        	LinearLayout viewShortStory = (LinearLayout)getListView().getChildAt(i).findViewById(R.id.rs_news_short);
		        	viewShortStory.setVisibility(View.GONE);
        		}
        	}
        	LinearLayout viewShortStory = (LinearLayout)getListView().getChildAt(wantedChild).findViewById(R.id.rs_news_short);
        	
            // Clicking the expanded row again collapses it and clears the marker. Clicking any
            // other row expands that one instead, since all others were just collapsed.
            if(visbleShortStory == position) {
            	viewShortStory.setVisibility(View.GONE);
                visbleShortStory = -1;
            }
            else
            {
            	viewShortStory.setVisibility(View.VISIBLE);
                visbleShortStory = position;
            }
            
            int rowBottom = v.getHeight() + v.getTop();
            
            // When the clicked row reaches the list's bottom edge, the list scrolls so the
            // expanded row starts halfway down the visible height.
            if(rowBottom >= getListView().getHeight())
            	getListView().setSelectionFromTop(visbleShortStory, (getListView().getHeight()/2));
		}

        public int getPosition() {
            return position;
        }
    }
    
	public void sideMenuFooterItemClick(View v) {
		switch (v.getId()) {
			case R.id.home:
			{
				Intent intentSideMenuItem = new Intent();
				// REORDER_TO_FRONT brings an existing Main instance forward instead of stacking a
				// new one.
				intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentSideMenuItem.setClass(this, Main.class);
				startActivity(intentSideMenuItem);
				break;
			}
			case R.id.settings:
			{
				Intent settingsActivity = new Intent(getBaseContext(),
						Preferences.class);
				startActivity(settingsActivity);
				break;
			}
			case R.id.profile:
				UserUtils.showUserSettingsForResult(this, 0);
				break;
		}
	}

	public void sideMenuSelect(View v) {
		// The forums item opens the forum page in an external browser, not in an activity.
		if(v.getId() == R.id.sm_RsForums) { 
			Intent rsForumsIntent = new Intent("android.intent.action.VIEW",
					Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
			startActivity(rsForumsIntent);
		} else {
			switch (v.getId()) {
			case R.id.sm_SkillCalc:
			case R.id.sm_WorldMap:
			case R.id.sm_QuestGuides:
				AlertProVersion();
				break;
			default:
				// Choosing this screen's own entry only closes the menu. Any other entry starts
				// its activity and finishes this one, so the back stack does not grow.
				if (getClass() == SideMenu.selectMenuItem(v))
					sideMenu.toggle();
				else {
					Intent intentSideMenuItem = new Intent();
					intentSideMenuItem
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentSideMenuItem.setClass(this,
							SideMenu.selectMenuItem(v));
					startActivity(intentSideMenuItem);
					finish();
				}
				break;
			}
		}
	}
    
	private void AlertProVersion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("This feature is not available in the free version.\n\n" + 
					"Get the full version to remove the ads and to unlock all tools and features.\n\n" +
					"Check out the full version?")
				.setTitle("Full Version")
		       .setCancelable(false)
		       .setIcon(R.drawable.icon_full)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The store URL prefix from resources is joined with the package name of
		        	   // the full version.
		        	   Intent goToMarket = new Intent("android.intent.action.VIEW",
	                        Uri.parse(getString(R.string.market_url) 
	                        		+ "com.melbebex.swiftkit.mobile"));
	                startActivity(goToMarket);
		           }
		       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });

		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch (Exception ex) { /* -ignore- */}
	}
    
	class IconicAdapter extends ArrayAdapter<Object> {
		
		IconicAdapter() {
			// The array is used only for its length, which sets the row count; getView reads every
			// field from RsNewsGrabber by position.
			super(RsNews.this, R.layout.rs_news_row, RsNewsGrabber.sRsNewsRowData);
		}

		/**
		 * Recycled row views keep their ViewHolder in the tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// inflate the layout
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.rs_news_row, null);
	
				holder = new ViewHolder();
				holder.lblTitle = (TextView) convertView.findViewById(R.id.rs_news_title);
				holder.lblDate = (TextView) convertView.findViewById(R.id.rs_news_date);
				holder.lblDesc = (TextView) convertView.findViewById(R.id.rs_news_desc);
				holder.lblCat = (TextView) convertView.findViewById(R.id.rs_news_cat);
				holder.btnFullStory = (Button) convertView.findViewById(R.id.rs_news_read_full);
				holder.readIcon = (ImageView)convertView.findViewById(R.id.rs_news_unread);
				holder.icon = (ImageView)convertView.findViewById(R.id.rs_news_cat_icon);
				holder.viewShortStory = (LinearLayout)convertView.findViewById(R.id.rs_news_short);
							
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();			
						
			// The category text picks an index into iCatIDs; unknown categories fall back to index
			// 2.
			holder.icon.setImageResource( iCatIDs[RsNewsGrabber.getRsNewsCatIconID(position)]);
			
			if(position == visbleShortStory)
				holder.viewShortStory.setVisibility(View.VISIBLE);
			else
				holder.viewShortStory.setVisibility(View.GONE);
			
			holder.lblTitle.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "title")));
			holder.lblDate.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "pubDate")));
			holder.lblCat.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "category")));
			// Html.fromHtml decodes entities, and the regex then strips any tags that decoding
			// reveals. For example, "&lt;p&gt;Patch&lt;/p&gt;" becomes "<p>Patch</p>" and then
			// "Patch".
			holder.lblDesc.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItem(position, "description"))
					.toString().replaceAll("\\<.*?>", "").trim());
			
			// The title is looked up by the same decoded text that the click listener and
			// markAllAsRead store.
			if(readNewsList.getBoolean(holder.lblTitle.getText().toString(), false))
				holder.readIcon.setVisibility(View.GONE);
			else
				holder.readIcon.setVisibility(View.VISIBLE);
				
			holder.btnFullStory.setClickable(true);
			holder.btnFullStory.setFocusable(true);
			holder.btnFullStory.setOnClickListener(showFullStoryClickListener);
			// The position is stored as a string; the click listener turns it back into an int
			// with Integer.parseInt.
			holder.btnFullStory.setTag(position + "");
			
			convertView.setClickable(true);
			convertView.setFocusable(true);
			convertView.setOnClickListener(new expandShortStoryClickListener(position));
			
			// Even positions get the dark background and odd ones the light one, so stripes stay
			// consistent on recycled rows.
			if((position % 2) == 0)
				convertView.setBackgroundResource(R.color.brown_dark);
			else
				convertView.setBackgroundResource(R.color.brown_light);
			
			return (convertView);
		}
	}
	
	/**
	 * Caches one row's child views so that rebinding a recycled row skips repeated lookups.
	 */
	static class ViewHolder {
		TextView lblTitle;
		TextView lblDate;
		TextView lblCat;
		TextView lblDesc;
		Button btnFullStory;
		ImageView readIcon;
		ImageView icon;
		LinearLayout viewShortStory;
	}
}
