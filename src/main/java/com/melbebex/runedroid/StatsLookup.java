/*
 * Runs a player stats lookup screen: the user types or picks a name, a background thread fetches
 * the hiscores into a fresh RsHighscores and caches an avatar, and a Handler brings the result
 * back to the UI thread, which shows either the stats list or an error dialog. The list holds one
 * of two adapters, search history from the SQLite helper or the 41 stat rows, and the header text
 * each adapter sets is the shared mode flag that back handling, the options menu, row clicks and
 * the social bar all read. After a valid lookup a Socialize entity for the player is built, and
 * setupSocialBar loads view, comment and like data, with like and unlike round trips refreshing
 * the button. The last name, lookup source and old school setting are saved in onStop and read in
 * onCreate to restore the previous results. A sliding side menu, an ad banner and a full version
 * prompt complete the screen.
 */
package com.melbebex.runedroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.CommentUtils;
import com.socialize.EntityUtils;
import com.socialize.LikeUtils;
import com.socialize.ShareUtils;
import com.socialize.Socialize;
import com.socialize.UserUtils;
import com.socialize.ViewUtils;
import com.socialize.android.ioc.IOCContainer;
import com.socialize.api.action.like.LikeOptions;
import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.entity.EntityStats;
import com.socialize.entity.Like;
import com.socialize.error.SocializeException;
import com.socialize.listener.SocializeInitListener;
import com.socialize.listener.entity.EntityAddListener;
import com.socialize.listener.entity.EntityGetListener;
import com.socialize.listener.like.IsLikedListener;
import com.socialize.listener.like.LikeAddListener;
import com.socialize.listener.like.LikeDeleteListener;
import com.socialize.listener.view.ViewAddListener;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class StatsLookup extends SherlockListActivity 
{     
	/**
	 * Shared dialog builder: showStatDialog replaces it with a new one each time, and
	 * updateResultsInUi reuses whatever it last held for the error dialog.
	 */
	private AlertDialog.Builder builder;	
	private TextView listHeaderTitle;
	/**
	 * Progress dialog shown during a lookup; performLookup treats it showing as a lookup in
	 * progress and skips new requests, and updateResultsInUi dismisses it.
	 */
	private ProgressDialog dgStatsLookup;
	private AutoCompleteTextView txtSLUsername;
	private ArrayAdapter<String> autoCompAdapterSLUsername;
	/**
	 * Created while the activity is constructed on the main thread, so runnables the lookup thread
	 * posts to it run on the UI thread.
	 */
	final Handler mSLHandler = new Handler();
	private SlidingMenu sideMenu;
	/**
	 * Opened in onCreate and closed in onDestroy; every history, favourite and avatar call in this
	 * class goes through it.
	 */
	private SQLiteSearchHistoryAssistant sqlliteHistoryHelper;
	/**
	 * Social entity for the player currently shown; rebuilt after each valid lookup and read by
	 * the social bar, comments and share actions.
	 */
	private Entity socialEntity;
	/**
	 * Like state last shown on the button: null until a like result has been displayed, and a like
	 * click treats null as not liked.
	 */
	private Boolean userLiked = null;
	/**
	 * Read from preferences on each resume; when true, the max level checks are skipped and
	 * progress always comes from getPercentFromNextLevel.
	 */
	private Boolean prefUseVirtualLevels = false;
	/**
	 * Current lookup result; the lookup thread replaces it as a whole rather than refilling it.
	 */
	private RsHighscores player = new RsHighscores();
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_lookup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The menu slides the whole content from the left, opens only from a touch at the screen
        // margin, and is toggled by the home button in onOptionsItemSelected.
        sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
        sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sideMenu.setShadowWidthRes(R.dimen.shadow_width);
        sideMenu.setShadowDrawable(R.drawable.shadow);
        sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sideMenu.setFadeDegree(0.70f);
        sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        sideMenu.setMenu(R.layout.side_menu);
        
     // Look up the AdView as a resource and load a request
  		AdView adView = (AdView)this.findViewById(R.id.ad);
  		AdRequest adRequest = new AdRequest.Builder().build();
  		adView.loadAd(adRequest);
  		
        // Pins the current orientation while the activity is set up and a lookup may start. It is
        // released further down in onCreate, where SCREEN_ORIENTATION_USER is set.
        this.setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Setup Dialog box
        builder = new AlertDialog.Builder(this);
        
        //Setup SQLite database and autocomplete
        sqlliteHistoryHelper = new SQLiteSearchHistoryAssistant(this);
        // Must be opened before setSearchHistory and the adapters below query it.
        sqlliteHistoryHelper.openDB();
        
        txtSLUsername = (AutoCompleteTextView) findViewById(R.id.txtSL_Username);
        
        // Loads stored player names as autocomplete suggestions.
        setSearchHistory();
        registerForContextMenu(txtSLUsername);
        
        //restore previous autocomplete
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        // Restores the name and raw source of the previous lookup written by saveResults, so the
        // old results can show without fetching again.
        txtSLUsername.setText(settings.getString("username", ""));
        player.setSource(settings.getString("source", ""));
        listHeaderTitle = (TextView)findViewById(R.id.txtSLLookupHeader);
        // The social bar stays hidden until setupSocialBar has loaded the entity for a shown
        // player.
        findViewById(R.id.social_bar_view).setVisibility(View.GONE);
        
        Boolean clearStats = false;
        // Saved results were fetched under one mode; if the old school setting has changed since,
        // they are not shown. Example: saved oldSchool false, preference now true, so clearStats
        // is true and the history list shows instead.
        if (settings.getBoolean("oldSchool", false) != PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool", false))
        {
        	clearStats = true;
        }
        
        //Initialize Socialize widget
        Socialize.onCreate(this, savedInstanceState);
        
        // Shows the restored stats only when the saved source still forms a valid lookup and the
        // mode is unchanged; the social entity is built the same way updateResultsInUi builds it
        // after a fresh lookup.
        if (player.isValidLookup() && !clearStats)
        {
        	socialEntity = Entity.newInstance("http://www.mobile-links.example/mobile/links/?a=0&q=" + Functions.encodeURL(txtSLUsername.getText().toString().toLowerCase()), txtSLUsername.getText().toString());
        	setupSocialBar();
        	this.setListAdapter(new ShowResultsAdapter());
        }
        else
        {
        	// With nothing to restore, the screen opens on the search history list.
        	this.setListAdapter(new SearchHistoryAdapter());
        }
        
        
        // A caller can pass a name under usernameSearchString to start a lookup at once; it
        // replaces the restored name.
        Bundle extras = getIntent().getExtras(); 
        if(extras != null)
		{
			txtSLUsername.setText(extras.getString("usernameSearchString"));
			performLookup();
		}
        
        //rotation per users preference
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        
        // A search can start from this button, the keyboard search action, the Enter key or a
        // picked suggestion; performLookup's own checks stop empty or overlapping searches.
        Button button = (Button) this.findViewById(R.id.btnSLSearch); 
		button.setOnClickListener(mSLSearch);
        
        //Search if keyboard search button pressed
        txtSLUsername.setOnEditorActionListener(new OnEditorActionListener() 
        {
	        @Override	 
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	if (actionId == EditorInfo.IME_ACTION_SEARCH)
	        	{
	        		performLookup(); 
                    return true;  
                }	          
	            return false;  
	        }	 
	    });
        
        txtSLUsername.setOnKeyListener(new OnKeyListener() 
        {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) 
	        {
	        	// Only the down event starts a lookup, so one Enter press starts one search.
	        	if (event.getAction() == KeyEvent.ACTION_DOWN)
	        	{
		            if (keyCode == KeyEvent.KEYCODE_ENTER)
		            {
		            	performLookup(); 
	                    return true;   
		            }	     
	        	}    
	            return false;
	        }
	    });
	        
        txtSLUsername.setOnItemClickListener(new OnItemClickListener()
        {
            // Picking a suggestion has already filled the box, so the lookup runs for the picked
            // name.
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            	 performLookup(); 
            }
        });
        
        ImageView ivAvatar = (ImageView)findViewById(R.id.avatar);
        // Tapping the avatar drops the cached avatar for the typed name; a later lookup fetches a
        // new one when isAvatarRefreshRequired reports that it is needed.
        ivAvatar.setOnClickListener(new OnClickListener() {
            public void onClick(View view) 
            {
            	sqlliteHistoryHelper.clearAvatarCache(txtSLUsername.getText().toString().trim());
            	Toast.makeText(getApplicationContext(), "Player avatar will be refreshed next lookup", Toast.LENGTH_SHORT).show();
            }
        });
   }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back while stats are showing returns to the search history instead of leaving; contains
    	// matches both the normal and the old school stats header.
    	if (keyCode == KeyEvent.KEYCODE_BACK && listHeaderTitle.getText().toString().contains("Player Stats"))
		{
			findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			setListAdapter(new SearchHistoryAdapter());
			return true;
		}
	    return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
        // Socialize lifecycle calls mirror the activity's own in onPause, onResume and onDestroy.
        Socialize.onPause(this);
    }
	
	@Override
    protected void onResume() 
    {
		super.onResume();
		
		// Closes a side menu left open so the screen resumes with its content showing.
		if (sideMenu.isMenuShowing())
	    {
	    	sideMenu.toggle(false);
	    }
		
        Socialize.onResume(this);
        // Re-read on each resume so a change made in the settings screen applies to the next list
        // binding and stat dialog.
        prefUseVirtualLevels = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableVirtualLevels", false); 
    } 
	
	@Override
	protected void onStop() 
	{
	    super.onStop();
	    // Saving on every stop keeps the last name and result for onCreate even if the process is
	    // later ended.
	    saveResults();
	}
    
    @Override
    protected void onDestroy() 
    {
    	// Closed only here, matching the open in onCreate.
    	sqlliteHistoryHelper.closeDB();
        Socialize.onDestroy(this);
    	super.onDestroy();
    }

    /** Save the results of current lookup */
    private void saveResults()
    {
    	// Create an editor we'll put preference values into
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        // Writes the three values onCreate reads back: the typed name, the raw source of the
        // current result, and the current old school preference that onCreate compares on restart.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", txtSLUsername.getText().toString());
        editor.putString("source", player.getSource());
        editor.putBoolean("oldSchool", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool", false));
        
        // Commit values
        editor.commit();
    }
    
    /**
     * Builds the social bar for socialEntity in a chain of callbacks: initialise Socialize, fetch
     * the entity, fill the view and comment counts, log a view, then load the like state and wire
     * the like button. When the entity does not exist yet, it is saved and this method runs again.
     */
    private void setupSocialBar()
    {
    	Log.i("setupSocialBar", "Doing setupSocialBar");
    	
    	//Hide the comments button on low density screens
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
        {
        	findViewById(R.id.social_comments).setVisibility(View.GONE);
        }
        
    	// Initialisation runs asynchronously; if it fails the bar stays hidden.
    	Socialize.initAsync(this, new SocializeInitListener() 
		{	
			public void onInit(Context context, IOCContainer container) 
			{
				EntityUtils.getEntity(StatsLookup.this,
						socialEntity.getKey(),
						new EntityGetListener() 
						{	
							public void onGet(Entity entity) 
							{
								EntityStats entityStats = entity.getEntityStats();
								//setup views
								Button btnSocial = (Button) findViewById(R.id.social_views);
								// Shows one more than the stored view count, matching the view
								// logged below. Example: 1234 stored views show as 1,235 with
								// English grouping.
								btnSocial.setText(" "+ NumberFormat.getInstance(Locale.ENGLISH).format(entityStats.getViews() +1));
								
								//setup comments
								Button btnComments = (Button) findViewById(R.id.social_comments);
								btnComments.setText(" "+ entityStats.getComments().toString());
								
								//setup likes
								final Button btnLike = (Button) findViewById(R.id.social_likebtn);
								// Like options from the user's settings with the auth and share
								// dialogs turned off, so a like is posted without extra prompts.
								final LikeOptions likeOptions = LikeUtils.getUserLikeOptions(getApplicationContext());
								likeOptions.setShowAuthDialog(false);
								likeOptions.setShowShareDialog(false);
								
								//Log player view
								ViewUtils.view(StatsLookup.this,
										socialEntity,
										new ViewAddListener() 
										{	
											@Override
											public void onError(SocializeException error) 
											{
											}
											
											@Override
											public void onCreate(com.socialize.entity.View view)
											{	
											}
										});
								
								// The user may have returned to the history list while the
								// requests ran; the bar is shown and the button wired only if the
								// stats list is still up.
								if (!listHeaderTitle.getText().toString().equals("Search History"))
								{
									findViewById(R.id.social_bar_view).setVisibility(View.VISIBLE);
									
									// Sets the button text from the liked state plus the like
									// count fetched with the entity.
									LikeUtils.isLiked(StatsLookup.this,
											socialEntity.getKey(),
											new IsLikedListener()
											{	
												@Override
												public void onLiked(Like like) 
												{
													setLikeButtonText(true, entityStats.getLikes());
												}
												
												@Override
												public void onNotLiked() 
												{
													setLikeButtonText(false, entityStats.getLikes());
												}
											});
									
									btnLike.setOnClickListener(new Button.OnClickListener() 
									{
										public void onClick(View v) 
										{
											// Hides the button behind a spinner until a callback
											// calls setLikeButtonText, which restores it; an
											// invisible button also takes no second tap while a
											// request is pending.
											btnLike.setVisibility(View.INVISIBLE);
											findViewById(R.id.social_progressbar).setVisibility(View.VISIBLE);
											
											// Unlikes only when the button last showed a liked
											// state; null or false sends a like.
											if (userLiked != null && userLiked == true)
											{
												LikeUtils.unlike(StatsLookup.this,
														socialEntity.getKey(),
														new LikeDeleteListener() 
														{	
															public void onError(SocializeException error) 
															{
																// A count of -1 makes setLikeButtonText show an
																// error toast and keep the previous like state.
																setLikeButtonText(userLiked, -1);
															}

															@Override
															public void onDelete() 
															{
																// Re-fetches the entity so the count shown includes
																// this change.
																setLikeButton(false);
															}
														});
											}
											else
											{
												LikeUtils.like(StatsLookup.this,
														socialEntity,
														likeOptions,
														new LikeAddListener()
														{
															public void onCreate(Like result) 
															{
																
																setLikeButton(true);
															}
				
															public void onError(SocializeException error) 
															{
																setLikeButtonText(userLiked, -1);
															}
														});
											}
										}
									});
								}
							}
							
							// A message containing 404 means the entity does not exist on the
							// server yet: it is saved, and setupSocialBar runs again on success.
							// Other errors, and a failed save, leave the bar hidden.
							public void onError(SocializeException error) 
							{
								findViewById(R.id.social_bar_view).setVisibility(View.GONE);
								
								if (error != null && error.getLocalizedMessage() != null)
								{
									if (error.getLocalizedMessage().contains("404"))
									{
										EntityUtils.saveEntity(StatsLookup.this,
												socialEntity,
												new EntityAddListener()
												{
													@Override
													public void onError(SocializeException error) 
													{
														
													}

													@Override
													public void onCreate(Entity entity) 
													{
														//save was successful
														setupSocialBar();
													}
												});
									}
								}
							}
			});
				
			}
			
			@Override
			public void onError(SocializeException error) 
			{
				findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			}
		});
			
    }
    
    /**
     * Fetches the current like count for socialEntity and shows it with the given state; on
     * failure the last state stays and an error toast appears.
     */
    private void setLikeButton(final Boolean liked)
    {
    	EntityUtils.getEntity(StatsLookup.this,
    			socialEntity.getKey(),
				new EntityGetListener()
				{
					@Override
					public void onGet(Entity entity) 
					{
						EntityStats entityStats = entity.getEntityStats();
						setLikeButtonText(liked, entityStats.getLikes());
					}

					@Override
					public void onError(SocializeException error) 
					{
						setLikeButtonText(userLiked, -1);
					}
				});
    }
    
    /**
     * Stops the spinner and restores the button the like click hid, then either reports an error
     * for a count of -1 or shows Like or Unlike with the count.
     */
    private void setLikeButtonText(Boolean liked, int likeCount)
    {
    	findViewById(R.id.social_progressbar).setVisibility(View.GONE);
    	Button btnLike = (Button) findViewById(R.id.social_likebtn);
		btnLike.setVisibility(View.VISIBLE);
		btnLike.setBackgroundResource(R.drawable.btn_social_bar);
		// 8 dp of right padding converted to pixels; at a density of 2.0 this is 16 px.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		btnLike.setPadding(0, 0, padding, 0);
				
		if (likeCount == -1)
		{
			Toast.makeText(getApplicationContext(), "Error setting like...Maybe no network connection?", Toast.LENGTH_LONG).show();
		}
		else
		{
			String likeCountString = "";
			// A zero count shows no number. Example: liked with 3 likes reads "Unlike (3)", not
			// liked with 0 likes reads "Like".
			if (likeCount > 0)
			{
				likeCountString = " ("+ likeCount + ")";
			}
			
			Drawable img;
			if (liked)
			{
				btnLike.setText("Unlike" +  likeCountString);
				img = getResources().getDrawable(R.drawable.liked);
			}
			else
			{
				btnLike.setText("Like"+  likeCountString);
				img = getResources().getDrawable(R.drawable.like);
			}
			btnLike.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			// Stored only on success, so the next click toggles from what the button shows.
			userLiked = liked;
			
			// The stats list may have been left while the request ran; the bar reappears only
			// outside the history view.
			if (!listHeaderTitle.getText().toString().equals("Search History"))
			{
				findViewById(R.id.social_bar_view).setVisibility(View.VISIBLE);
			}
		}
    }
	
	/**
	 * Takes the clicked view and opens the comment screen for the shown player's entity.
	 */
	public void showComments(View v)
	{
		CommentUtils.showCommentView(StatsLookup.this, socialEntity);
	}
	
	public void shareItem(View v)
	{
		// Returning true from onContinue lets the share proceed; onFlowInterrupted asks for an
		// optional comment first and hands it back to the controller.
		ShareUtils.showShareDialog(StatsLookup.this, socialEntity, new SocialNetworkDialogListener()
		{
			@Override
			public boolean onContinue(Dialog dialog, boolean cancel, SocialNetwork... network) 
			{
			     return true;
			}

			@Override
			public void onFlowInterrupted(DialogFlowController controller) 
			{
				showShareCommentDialog(StatsLookup.this, controller);
			}

			@Override
			public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) 
			{
				Toast.makeText(StatsLookup.this, "Shared to " + socialNetwork.name(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shows a five line text box; OK passes its text, possibly empty, to controller.onContinue and
	 * Cancel calls controller.onCancel. Any exception while showing the dialog is caught and
	 * dropped.
	 */
	public void showShareCommentDialog(Context context, final DialogFlowController controller) 
	{
		final EditText text = new EditText(context);
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Share");
		builder.setMessage("Enter a comment (Optional)");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				controller.onContinue(text.getText().toString());
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				controller.onCancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		try
		{
			dialog.setView(text);
			dialog.show();	
		}
		catch (Exception e)
		{	
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
    	// Rebuilt each time invalidateOptionsMenu runs, which happens whenever an adapter binds a
    	// row, so the items follow the current mode.
    	getSupportMenuInflater().inflate(R.menu.stats_lookup, menu);
	        
        // In the history view the favourite and refresh items have no player to act on, so they
        // are removed.
        if (listHeaderTitle.getText().toString().equals("Search History")==true)
	    {
	    	menu.removeItem(R.id.sl_fav);
	    	menu.removeItem(R.id.sl_refresh);
	    }
	    else
	    {
	    	// A player marked favourite gets the alternate star icon.
	    	if (sqlliteHistoryHelper.getSearchItemFavStatus("players", "player_name", txtSLUsername.getText().toString()) == true)
		    	menu.findItem(R.id.sl_fav).setIcon(R.drawable.ic_action_star_10);
	    }
        
	    return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        
        boolean retValue = false;
        // Home toggles the side menu, refresh reruns the lookup for the typed name, and clear
        // returns to an empty history view.
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	        	sideMenu.toggle();
	            retValue = true;
                break;
	        case R.id.sl_fav:
	        	setCurrentPlayerAsFav();
	            retValue = true;
	            break;
            case R.id.sl_refresh:
	        	performLookup();
	            retValue = true;
	            break;
            case R.id.sl_clear:
	        	clear();
	            retValue = true;
	            break;
	        default: retValue = super.onOptionsItemSelected(item);   
	        break;   
        }      
        return retValue;    
    }
    
    /**
     * Toggles the favourite flag for the typed, trimmed name and updates the menu star; an empty
     * name does nothing.
     */
    public void setCurrentPlayerAsFav()
    {
    	String playerName = txtSLUsername.getText().toString().trim();
		if (playerName.equals("")==false)
		{
			boolean status = sqlliteHistoryHelper.getSearchItemFavStatus("players", "player_name", playerName);
        	// Flips the stored status: a favourite becomes false and is removed, any other name
        	// becomes true and is added.
        	if (status == false)
        		status = true;
        	else
        		status = false;
        	
        	if (status == false)
			{
				sqlliteHistoryHelper.setSearchItemFavStatus("players", "player_name", playerName, false);
				Toast.makeText(getApplicationContext(), playerName + " removed from favorites", Toast.LENGTH_SHORT).show();
			}
			else
			{
				sqlliteHistoryHelper.setSearchItemFavStatus("players", "player_name", playerName, true);
				Toast.makeText(getApplicationContext(), playerName + " added to favorites", Toast.LENGTH_SHORT).show();
			}
    	
    		// Makes onCreateOptionsMenu run again so the star icon matches the new status.
    		this.invalidateOptionsMenu();
		}
    }
    
    /**
     * In history mode a row click looks up that player; in stats mode it opens the detail dialog
     * for the row's stat. The label check skips history rows that lack a name label.
     */
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
	   //when player name clicked in results list, perform lookup
	   if (listHeaderTitle.getText().toString().equals("Search History")==true && v.findViewById(R.id.search_history_label)!=null)
	   {
	   	  TextView label = (TextView) v.findViewById(R.id.search_history_label);
	   	  txtSLUsername.setText(label.getText().toString());
	   	  ImageView avatar = (ImageView) v.findViewById(R.id.search_history_avatar);
	   	  //Players without a cached avatar have no bitmap to show
	   	  if (avatar.getDrawable() instanceof BitmapDrawable)
	   	  {
	   		  // Shows the cached avatar beside the box at once, before the lookup finishes.
	   		  setPlayerAvatar(((BitmapDrawable) avatar.getDrawable()).getBitmap());
	   	  }
 
	   	  performLookup();
	   }
	   else
	   {
		   // Rows whose level reads N/A are unranked and open no dialog.
		   if (player.isValidLookup() && !player.getStat(position, 1).equals("N/A"))
		   {
			   showStatDialog(position);
		   }
	   }
    } 
    
    /**
     * Resets to an empty name, source and history view and saves this, so the next onCreate starts
     * from an empty name and source.
     */
    private void clear()
    {
    	txtSLUsername.setText("");
        player.setSource("");
		setListAdapter(new SearchHistoryAdapter());
		saveResults();
		findViewById(R.id.social_bar_view).setVisibility(View.GONE);
		resetPlayerAvatar();
    }
    
    /**
     * Rebuilds the autocomplete list from the stored names; callers run it after inserts and
     * deletes because the adapter holds a fixed array.
     */
    private void setSearchHistory()
    {
    	String[] PLAYERS = sqlliteHistoryHelper.getAllEntries("players", "player_name"); 
		autoCompAdapterSLUsername = new ArrayAdapter<String>(this, R.layout.list_item, PLAYERS);
        txtSLUsername.setAdapter(autoCompAdapterSLUsername);
    }
    
    /**
     * Icons by list position, parallel to statstr: 0 is overall, 1 to 27 are skills, 28 to 40 are
     * activity scores. Both arrays have 41 entries and must keep the order of the positions
     * getStat reads.
     */
    private static int[] iThumbIds =
	{
		R.drawable.overall, 
		R.drawable.attack,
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
		R.drawable.invention,
		R.drawable.act_bountyhunters,
		R.drawable.act_bountyhunterrogues,
		R.drawable.act_dominiontower,
		R.drawable.act_thecrucible,
		R.drawable.act_castlewarsgames,
		R.drawable.act_baattackers,
		R.drawable.act_badefenders,
		R.drawable.act_bacollectors,
		R.drawable.act_bahealers,
		R.drawable.act_dueltournament,
		R.drawable.act_mobilisingarmies,
		R.drawable.act_conquest,
		R.drawable.act_fistofguthix
	};
	
	/**
	 * Row labels and dialog titles; ShowResultsAdapter uses this array as its items, so its length
	 * sets the number of rows.
	 */
	private static String[] statstr =
	{
		"Overall", 
		"Attack",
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
		"Invention",
		"Bounty Hunters",
		"Bounty Hunter Rogues",
		"Dominion Tower",
		"The Crucible",
		"Castlewars Games",
		"BA Attackers",
		"BA Defenders",
		"BA Collectors",
		"BA Healers",
		"Duel Tournament",
		"Mobilising Armies",
		"Conquest",
		"Fist of Guthix"
	};
	
	/**
	 * Builds the detail dialog for one row, reading getStat column 0 as rank, 1 as level or score
	 * and 2 as experience. Rows 1 to 27 get level, rank, exp and a progress bar; row 0 adds the
	 * combat level; rows 28 and up show score and rank only.
	 */
	private void showStatDialog(int position)
	{
		String sStatInfo = null;
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
	    // Inflated fresh for each dialog; the bar and its text stay hidden unless a skill row
	    // turns them on below.
	    View layout = inflater.inflate(R.layout.stats_lookup_dialog, (ViewGroup) findViewById(R.id.sl_info_diag));
	    final ProgressBar progbar = (ProgressBar) layout.findViewById(R.id.sl_inf_prog);
	    final TextView progtext = (TextView) layout.findViewById(R.id.sl_info_progtext);
	    progbar.setVisibility(View.GONE);
	    progtext.setVisibility(View.GONE);
		
	    //Building stat info string for showing in dialogue
	    if (position>0 && position<=27)
		{
	    	//Virtual level progress bar stuff, ignoring overall and combat bar
	    	int level = player.getStatInt(position, 1);
	    	Boolean eliteSkill = false;
	    	
	    	sStatInfo = "Level: " + level + "\n" +
						"Rank: " + player.getStat(position, 0) + "\n" +
						"Exp: " + player.getStat(position, 2) + "\n";
	    	
	    	// Row 27 uses the elite experience curve for its next level figures.
	    	if (position == 27)
		    	eliteSkill = true;
	    	
			// With virtual levels, progress and exp to the next level always show, even at 99 or
			// 120.
			if (prefUseVirtualLevels== true)
		    {
				//If prestigable skill...show non-prestige progress
				if (eliteSkill)
		    	{
		    		sStatInfo +=  "Exp to " + (player.getEliteLevelFromXP(player.getStatInt(position, 2)) + 1) + ": " + player.ExpToNextEliteSkillLevel(player.getStatInt(position, 2)) ;
		    	}
		    	else
		    	{
		    		sStatInfo +=  "Exp to " + (player.getLevelFromXP(player.getStatInt(position, 2)) + 1) + ": " + player.ExpToNextLevel(player.getStatInt(position, 2)) ;
		    	}
	        	progbar.setProgress(player.getPercentFromNextLevel(position));
	        	progtext.setText(player.getPercentFromNextLevel(position) + "%");
		    }
			else
			{
				//Max level progress bar stuff
				if (position != 25 && position != 27 && level == 99)
		    	{
					progbar.setProgress(100);
					progtext.setText("Max Level");
		    	}
			    else if ((position == 25 || position == 27) && level == 120)
			    {
			    	progbar.setProgress(100);
					progtext.setText("Max Level");
			    }
				else
				{
					//If prestigable skill...show non-prestige progress
					if (eliteSkill)
			    	{
						sStatInfo +=  "Exp to " + (player.getEliteLevelFromXP(player.getStatInt(position, 2)) + 1) + ": " + player.ExpToNextEliteSkillLevel(player.getStatInt(position, 2)) ;
			    	}
			    	else
			    	{
			    		sStatInfo +=  "Exp to " + (player.getLevelFromXP(player.getStatInt(position, 2)) + 1) + ": " + player.ExpToNextLevel(player.getStatInt(position, 2)) ;
			    	}
		        	progbar.setProgress(player.getPercentFromNextLevel(position));
		        	progtext.setText(player.getPercentFromNextLevel(position) + "%");
				}
		    }
			progtext.setVisibility(View.VISIBLE);
	    	progbar.setVisibility(View.VISIBLE);
	    }
	    
	    // CalcCombat returns N/A when too few combat skills are ranked, and a note then explains
	    // why no combat level shows.
	    if (position==0)
	    {
	    	sStatInfo = "Level: " + player.getStat(position, 1) + "\n" +
					"Rank: " + player.getStat(position, 0) + "\n" +
					"Exp: " + player.getStat(position, 2) + "\n" +
					"\n" +
				    "Combat: " + player.CalcCombat();
	    	if (player.CalcCombat().equals("N/A"))
			{
	    		sStatInfo += "\n\nThis player needs more ranked combat skills for the combat level to be calculated.";
			}
	    }
	    
	    // Activity rows carry a score rather than a level and have no progress bar.
	    if (position>=28)
		{
	    	sStatInfo = "Score: " + player.getStat(position, 1) + "\n" +
					"Rank: " + player.getStat(position, 0);
		}
    
	    TextView text = (TextView) layout.findViewById(R.id.sl_info_text);
	    text.setText(sStatInfo);
          
	    // A new builder each time, so nothing from an earlier dialog carries over; statstr and
	    // iThumbIds give the title and icon for the row.
	    builder = null;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(statstr[position])
	    .setCancelable(true)
	    .setMessage(null)
	    .setIcon(iThumbIds[position])
	    .setView(layout)
	    .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int id) 
	    	{
	    		dialog.cancel();
	    	}
	    });
		
	
		AlertDialog alert = builder.create();
		try
		{
			alert.show();
		}
		catch (Exception e)
		{		
		}	
	}
	
	/**
	 * Removes one name from history, refreshes autocomplete and confirms with a toast; the caller
	 * rebuilds the list.
	 */
	private void deleteItemFromSearchHistory(String username)
    {
    	sqlliteHistoryHelper.removeEntry("players", "player_name", username);
    	setSearchHistory();
    	Context context = getApplicationContext();
    	CharSequence text = username + " deleted from history.";
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
    }
	
    /**
     * Switches the list to results and lets rotation follow the user's setting again after
     * performLookup pinned it.
     */
    private void populateStats()
	{
		//show results in a list
	    this.setListAdapter(new ShowResultsAdapter());
	    
	    //rotation per users preference
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
    
    /**
     * Starts a lookup for the typed name. Empty input and a lookup already in progress return at
     * once; otherwise the keyboard closes, orientation is pinned, a progress dialog opens and
     * fetchPlayerStats starts the fetch.
     */
    private void performLookup()
    {
    	// If there's nothing to search then skip
    	if (txtSLUsername.getText().toString().equals(""))
    		return;
    	
    	// If we are already searching then skip
    	if (dgStatsLookup != null && dgStatsLookup.isShowing())
    		return;
    	
    	//Close keyboard
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSLUsername.getWindowToken(),0);
        
		//pin the current orientation while the lookup runs
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//change window text
	 	dgStatsLookup = ProgressDialog.show(this, "" ,"Fetching player stats...", true);
    	
 		//fetch and populate results
 		fetchPlayerStats();
    }
	
	/**
	 * Fetches on a new thread so the network call stays off the UI thread, then posts
	 * mUpdateResults to mSLHandler to show the outcome on the UI thread. The social bar is hidden
	 * until the new entity loads.
	 */
	protected void fetchPlayerStats() 
    {		
		findViewById(R.id.social_bar_view).setVisibility(View.GONE);
		
	    Thread t = new Thread() 
	    {
            public void run() 
            {
	            // A fresh object per lookup means a failed lookup never shows stats left over from
	            // the previous player. This runs off the UI thread, so the object is filled before
	            // it replaces player and the UI never reads a half-built one.
	            RsHighscores lookedUp = new RsHighscores();
	            // The second argument selects old school lookups when that preference is on.
	            lookedUp.Lookup(txtSLUsername.getText().toString(), PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool", false));
	            player = lookedUp;
	            
	            //Download and process users avatar
	            if (player.isValidLookup())
	            {
	            	// The avatar is downloaded only for a valid player whose cache reports that a
	            	// refresh is needed.
	            	if (sqlliteHistoryHelper.isAvatarRefreshRequired(txtSLUsername.getText().toString()))
	            	{
	            		player.downloadPlayerAvatar("http://services.runescape.com/m=avatar-rs/" + Functions.encodeURL(txtSLUsername.getText().toString()) + "/chat.png");
		            	
		            	if (player.playerAvatar !=null)
		            	{
		            		// Scales to 80 by 80, passes the result through cropTransFromBitmap,
		            		// then centres it on a fresh 80 by 80 canvas, so every stored avatar
		            		// is 80 by 80. Example: a 64 by 72 image is drawn at left 8, top 4.
		            		Bitmap avatarBitmap = Bitmap.createScaledBitmap(player.playerAvatar, 80, 80, true);
		            		avatarBitmap = Functions.cropTransFromBitmap(avatarBitmap);
		            		
		            		avatarBitmap = Functions.cropTransFromBitmap(avatarBitmap);
		            		
		            		//Put scaled bitmap back onto bitmap canvas
		            		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		                	Bitmap bmp = Bitmap.createBitmap(80, 80, conf); // this creates a MUTABLE bitmap
		                	Canvas canvas = new Canvas(bmp);
		                	int left = (80 - avatarBitmap.getWidth()) / 2;
		        	        int top = (80 - avatarBitmap.getHeight()) / 2;
		        	        canvas.drawBitmap(avatarBitmap, left, top, null);
		            	
		            		//Store avatar
		            		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            		// PNG is lossless, so the quality argument of 0 does not change the
		            		// image.
		            		bmp.compress(CompressFormat.PNG, 0, bos);
		            		sqlliteHistoryHelper.insertEntry("players", "player_name", txtSLUsername.getText().toString().trim());
		            		sqlliteHistoryHelper.insertAvatar("players", txtSLUsername.getText().toString().trim(), bos.toByteArray());		
		            	}
	            	}
	            }
	            
                // Posted for valid and failed lookups alike, so updateResultsInUi handles either
                // outcome.
                mSLHandler.post(mUpdateResults);
            }
	    };
	    
	    t.start();
    }
    
    /**
     * Search button handler, the same entry point as the keyboard and suggestion paths.
     */
    private OnClickListener mSLSearch = new OnClickListener() 
    {
        public void onClick(View v) 
        {
        	performLookup();
        }
    };
	
	/**
	 * The runnable the lookup thread posts to mSLHandler, bringing the result back to the UI
	 * thread.
	 */
	final Runnable mUpdateResults = new Runnable() 
	{
        public void run() 
        {
            updateResultsInUi();
        }
    };
    
    /**
     * Runs on the UI thread after each lookup. A valid result adds the name to history, shows the
     * stats list and rebuilds the social entity and bar; otherwise an error dialog tells a missing
     * player apart from a failed connection.
     */
    private void updateResultsInUi() 
    {
		// close loading window
		try
		{
			// Any exception from dismiss is ignored so the results still show.
			dgStatsLookup.dismiss();
		}
		catch(Exception e)
		{
		}
		
		//setup results data
		if (player.isValidLookup())
		{
			// Resets to the default icon first; ShowResultsAdapter's constructor in populateStats
			// then sets the cached avatar if there is one.
			resetPlayerAvatar();
			
			//Add record to search history
			sqlliteHistoryHelper.insertEntry("players", "player_name", txtSLUsername.getText().toString().trim());
			setSearchHistory();
			populateStats();
			
			socialEntity = Entity.newInstance("http://www.mobile-links.example/mobile/links/?a=0&q=" + Functions.encodeURL(txtSLUsername.getText().toString().toLowerCase()), txtSLUsername.getText().toString());
			
			setupSocialBar();
		}
		else
		{
			String sMsg = "";
			// couldConnect separates a reachable server without this player from having no
			// connection.
			if (player.couldConnect() == true)
			{
				sMsg = "The user " + txtSLUsername.getText().toString() + " was not found on the hiscores. They need to be a member and show up on the official RuneScape hiscores.";
			}
			else
			{
				sMsg = "Network connection error, verify you have an active internet connection.";
			}
			
			//Alert user there are no results for that user
	    	builder.setMessage(sMsg)
	    	.setView(null)
	    	.setTitle("Error")
		    .setCancelable(false)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() 
			{
		    	public void onClick(DialogInterface dialog, int id) 
		    	{
		    		dialog.cancel();	
		    	}
			});
	    
			AlertDialog alert = builder.create();
			try
			{
				alert.show();
			}
			catch (Exception e)
			{		
			}	
		}
    }
	
    /**
     * Caches a stats row's child views in the row tag so recycled rows skip findViewById.
     */
    static class resultsViewHolder 
    {
    	TextView label;
    	ProgressBar progBar;
    	TextView progText;
    	TextView labelCombat;
    	ImageView icon;
    }
    
    /**
     * Same caching for a history row's label, avatar, favourite star and delete icon.
     */
    static class historyViewHolder 
    {
    	TextView label;
    	ImageView avatar;
    	ImageView favIcon;
    	ImageView delete;
    }
    
    /**
     * Shows the given bitmap in place of the default icon and widens the text box's left padding
     * to 40 dp. Example: at density 1.5, 40 × 1.5 + 0.5 = 60.5, cast to 60 px.
     */
    private void setPlayerAvatar(Bitmap bmp)
    {
    	ImageView avatar = (ImageView) findViewById(R.id.avatar);
    	
    	// Clears the background so only the bitmap shows.
    	avatar.setBackgroundResource(0);
    	avatar.setImageBitmap(bmp);
    	
		//add padding to left of edit text box
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		int leftPaddingPx = (int) (40 * logicalDensity + 0.5);
		txtSLUsername.setPadding(leftPaddingPx , 0, 0, 0);
    }
    
    /**
     * Back to the default icon with 35 dp of left padding, the narrower width used when no player
     * avatar shows.
     */
    private void resetPlayerAvatar()
    {
    	ImageView avatar = (ImageView) findViewById(R.id.avatar);
    	avatar.setImageResource(R.drawable.user);
    	
    	//add padding to left of edit text box
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		int leftPaddingPx = (int) (35 * logicalDensity + 0.5);
		txtSLUsername.setPadding(leftPaddingPx , 0, 0, 0);
    }
    
    class ShowResultsAdapter extends ArrayAdapter<Object> 
    {
		ShowResultsAdapter() 
		{
		    // The 41 statstr labels are the items, so there is one row per stat; the constructor
		    // also sets the search box avatar from the cache for the typed name.
		    super(StatsLookup.this, R.layout.stats_lookup_row, statstr);
		    
		    Bitmap avatar = sqlliteHistoryHelper.getAvatar(txtSLUsername.getText().toString().trim());
		    if (avatar != null)
    		{
    			setPlayerAvatar(avatar);
    		}
    		else
    		{
    			resetPlayerAvatar();
    		}
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
		    resultsViewHolder holder;
		 
		    if (convertView == null) {
		        convertView = View.inflate(getContext(), R.layout.stats_lookup_row, null);
		        holder = new resultsViewHolder();
		        holder.label = (TextView) convertView.findViewById(R.id.sl_label);
		        holder.progBar = (ProgressBar) convertView.findViewById(R.id.sl_prog);
		        holder.progText = (TextView) convertView.findViewById(R.id.sl_info_progtext_row);
		        holder.labelCombat = (TextView) convertView.findViewById(R.id.sl_combat);
		        holder.icon = (ImageView) convertView.findViewById(R.id.sl_icon);
		        convertView.setTag(holder);
		    } else {
		        holder = (resultsViewHolder) convertView.getTag();
		    }
		    
		    holder.labelCombat.setVisibility(View.GONE);
		    // Setting the header here marks the list as showing stats; the other methods read this
		    // text to tell which list is up.
		    listHeaderTitle.setText("Player Stats");
		    
		    if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool", false) == true)
		    {
		    	listHeaderTitle.setText("Old School Player Stats");
		    }
		    
	        // Rebuilds the menu so favourite and refresh appear for the stats list.
	        invalidateOptionsMenu();
	        
	        // A failed lookup leaves only labels and icons in each row.
	        if (player.isValidLookup())
	        {
			    //Setup view to hold specific skill level
			    String level = player.getStat(position, 1);

			    // The level is drawn in bold before the stat name, for example a bold 85 followed
			    // by Attack.
			    holder.label.setText(Html.fromHtml("<b>"+ level + "</b> " + statstr[position]));
			    
			    //Populate and display progress bar
			    if (position>0 && position<=27 && !level.equals("N/A"))
				{
			    	holder.progBar.setVisibility(View.VISIBLE);
			         holder.progText.setVisibility(View.VISIBLE);
			         
			         if (prefUseVirtualLevels== true)
				     { 
				    	 holder.progBar.setProgress(player.getPercentFromNextLevel(position));
				     }
				     else
				     {
				    	 //Just set to max if the skill is at its max level
				    	 if (position != 25 && position != 27 && level.equals("99")==true)
				    	 {
				    		 holder.progBar.setProgress(100);
				    	 }
				    	 else if ((position == 25 || position == 27) && level.equals("120")==true)
				    	 {
				    		 holder.progBar.setProgress(100); 
				    	 }
				    	 else
				    	 {
				    		 holder.progBar.setProgress(player.getPercentFromNextLevel(position)); 
				    	 }
				     }
				     // The text reads from the bar, so it matches whichever branch set it.
				     holder.progText.setText(holder.progBar.getProgress() + "%");
				}
			    else
			    {
			    	//Not a valid level
			    	holder.progBar.setVisibility(View.GONE);
			         holder.progText.setVisibility(View.GONE);
			    }
			    
			    //show combat level if overall
				if (position==0)
				{
					holder.labelCombat.setVisibility(View.VISIBLE);
					
					// Old school mode uses its own combat calculation.
					if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool", false) == true)
				    {
						holder.labelCombat.setText(player.CalcCombatOldSchool() + " Combat");
				    }
					else
					{
						holder.labelCombat.setText(player.CalcCombat() + " Combat");
					}
				}
	        }
	        else
	        {
	        	//Does not need to be rebuilt, just there as a fallback
	        	 holder.label.setText(statstr[position]);
	        	 holder.progBar.setVisibility(View.GONE);
		         holder.progText.setVisibility(View.GONE);
	        }
	         
		    // Icon chosen by position from the array parallel to statstr.
		    holder.icon.setImageResource(iThumbIds[position]);   
		    return convertView;
		}
	}
    
	class SearchHistoryAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Names bound to rows, read from the database when the adapter is built, so a change needs
		 * a new adapter.
		 */
		String[] PLAYER_NAME_HISTORY = sqlliteHistoryHelper.getAllEntries("players", "player_name");
		
		public OnClickListener deleteSearchHistoryItemClickListener = new OnClickListener(){
			@Override
			public void onClick(View v)  
			{
				// The trash icon's tag holds the row's name; a new adapter then re-reads the
				// names.
				deleteItemFromSearchHistory(v.getTag().toString());
				setListAdapter(new SearchHistoryAdapter());
		  	}
		};
		
		SearchHistoryAdapter() 
		{
		    // The row count comes from this separate query of the same table, made when the
		    // adapter is built.
		    super(StatsLookup.this, R.layout.search_history_row,sqlliteHistoryHelper.getAllEntries("players", "player_name"));
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Binding a row marks the list as history: the social bar is hidden, the header set
			// and the menu rebuilt without favourite and refresh.
			findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			listHeaderTitle.setText("Search History");
			invalidateOptionsMenu();
		    historyViewHolder holder;
		 
		    if (convertView == null) {
		        convertView = View.inflate(getContext(), R.layout.search_history_row, null);
		        holder = new historyViewHolder();
		        holder.label = (TextView) convertView.findViewById(R.id.search_history_label);
		        holder.avatar = (ImageView) convertView.findViewById(R.id.search_history_avatar);
		        holder.favIcon = (ImageView) convertView.findViewById(R.id.search_history_fav_icon);
		        holder.delete = (ImageView) convertView.findViewById(R.id.search_history_trash_icon);
		        convertView.setTag(holder);
		    } else {
		        holder = (historyViewHolder) convertView.getTag();
		    }
		    
		    holder.label.setText(PLAYER_NAME_HISTORY[position]);
    		holder.delete.setClickable(true);
    		holder.delete.setOnClickListener(deleteSearchHistoryItemClickListener);
    		// Stores the name on the icon so the one shared delete listener knows which entry to
    		// remove.
    		holder.delete.setTag(holder.label.getText().toString());
		    
		    Bitmap avatar = sqlliteHistoryHelper.getAvatar(PLAYER_NAME_HISTORY[position]);
    	    holder.avatar.setVisibility(View.VISIBLE);
    	    // A transparent background clears the default icon a recycled row may still carry.
    	    holder.avatar.setBackgroundResource(android.R.color.transparent);
    	    
		    if (avatar != null)
    		{
		    	holder.avatar.setImageBitmap(avatar);
    		}
    		else
    		{
    			//Clear any avatar left over from a recycled row
    			holder.avatar.setImageDrawable(null);
    			holder.avatar.setBackgroundResource(R.drawable.user);
    		}
		    
		    // The star shows only for favourites; GONE otherwise also clears a recycled row's
		    // star.
		    if (sqlliteHistoryHelper.getSearchItemFavStatus("players", "player_name", PLAYER_NAME_HISTORY[position]) == true)
		    {
		    	holder.favIcon.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	holder.favIcon.setVisibility(View.GONE);
		    }
		    
		    return convertView;
		}
	}
	
	/**
	 * Handles the side menu footer: home brings Main forward, profile opens the Socialize user
	 * settings with request code 0, settings opens Preferences. Other ids do nothing.
	 */
	public void sideMenuFooterItemClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.home:
			Intent intentSideMenuItem = new Intent();
			intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentSideMenuItem.setClass(this, Main.class);
			startActivity(intentSideMenuItem);
			break;
		case R.id.profile:
			UserUtils.showUserSettingsForResult(StatsLookup.this, 0);
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);  
			startActivity(settingsActivity); 
			break;
		}
	}
	
	/**
	 * The forums item opens in a browser; three tools show the full version prompt; any other item
	 * maps to a screen through SideMenu.selectMenuItem. Choosing this screen only closes the menu,
	 * while another screen is started and this activity finishes.
	 */
	public void sideMenuSelect(View v)
	{
		if (v.getId() == R.id.sm_RsForums)
		{
			Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
			startActivity(rsForumsIntent); 
		}
		else
		{
			switch (v.getId()) 
			{
	    	case R.id.sm_SkillCalc:
	    	case R.id.sm_WorldMap:
	    	case R.id.sm_QuestGuides:
	    		AlertProVersion();
	    		break;
	    	default:
	    		{
	    			if (this.getClass() == SideMenu.selectMenuItem(v))
	    			{
	    				sideMenu.toggle();
	    			}
	    			else
	    			{
	    				Intent intentSideMenuItem = new Intent();
	    	    		intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	    		intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
	    	    		startActivity(intentSideMenuItem);
	    	    		this.finish();
	    			}
	    		}
	    		break;
	    	}
		}
	}
	
    /**
     * Asks whether to open the store listing for the full version; Yes builds the link from the
     * market_url string plus a package name, No closes the dialog.
     */
    private void AlertProVersion()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
		.setTitle("Full Version")
	    .setCancelable(false)
	    .setIcon(R.drawable.icon_full)
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url)+"com.melbebex.swiftkit.mobile"));
				startActivity(goToMarket);
		    }
		 })
		 .setNegativeButton("No", new DialogInterface.OnClickListener() 
		 {
		     public void onClick(DialogInterface dialog, int id) 
		     {
		          dialog.cancel();
		     }
		});
		
		AlertDialog alert = builder.create();
		try
		{
			alert.show();
		}
		catch (Exception e)
		{		
		}
	}
}
