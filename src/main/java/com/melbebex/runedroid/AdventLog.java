/*
 * Shows one player's Adventurer's Log from a typed name, and otherwise a search history of past
 * names with cached avatars and favourite marks. A lookup runs on a worker thread that fills
 * static state in AdventLogSearch and may cache a resized avatar in the SQLite helper. It then
 * posts back to the UI thread, which picks the error dialog or the results list and builds the
 * Socialize entity and like bar for that name. Which list is showing is recorded only in the text
 * of listHeaderTitle, which each adapter's getView sets. The back key, the options menu, list
 * clicks and the like bar all read that text to decide what to do.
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
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class AdventLog extends SherlockListActivity {

	/**
	 * Preferences file read in onCreate and written in onStop; it holds only the last typed name
	 * under one key.
	 */
	public static final String PREFS_NAME = "SKMobilePrefs";
	// Adventurer's Log icons
	private static int[] iThumbIds = {
		R.drawable.goalicon,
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
		R.drawable.combat,
		R.drawable.musicnote,
		R.drawable.item,
		R.drawable.questicon,
		R.drawable.clue_scroll,
		R.drawable.divination,
		R.drawable.invention
	};		

	// UI controls
	private AutoCompleteTextView txtALUsername;
	/**
	 * Its text, either "Player Log" or "Search History", is the only record of which list is
	 * showing, so string compares against it elsewhere must match the adapters exactly.
	 */
	private TextView listHeaderTitle;
	/**
	 * Made in onCreate and reused across dialogs, so each use resets the fields it needs.
	 */
	private AlertDialog.Builder al_builder;
	/**
	 * Null until the first lookup; while it is showing, performLookup ignores further requests, so
	 * only one lookup thread runs at a time.
	 */
	private ProgressDialog dgAdventLog;

	// Handler and Runnable classes
	final Handler mSLHandler = new Handler();

	// Adaptors
	private ArrayAdapter<String> autoCompAdapterALUsername;

	// Database Helper Class
	private SQLiteSearchHistoryAssistant sqlliteALHistoryHelper;

	// Socialize like field
	private Boolean userLiked = null;
	/**
	 * Keyed on the lowercased, URL-encoded player name and titled with the name as typed, so names
	 * differing only in case share one entity and one set of likes and comments.
	 */
	private Entity socialEntity;

	// Side menu
	private SlidingMenu sideMenu;


	/**
	 * Builds the side menu, ad, dialog builder and database, restores the last name, then shows
	 * results only if AdventLogSearch still holds a valid lookup, else the history. The search
	 * button, the IME search action, Enter and autocomplete picks all call performLookup.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advent_log);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/** Slide Out Menu 'sideMenu' */
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.7f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);

		// Load Adview
		AdView adView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Set the alert box
		al_builder = new AlertDialog.Builder(this);

		// Set up SQLiteHelper
		sqlliteALHistoryHelper = new SQLiteSearchHistoryAssistant(this);
		// Opened here and closed in onDestroy; every adapter and lookup below depends on this
		// connection being open.
		sqlliteALHistoryHelper.openDB();

		// Set controls
		txtALUsername = (AutoCompleteTextView)findViewById(R.id.txtAL_Username);
		// Must run after txtALUsername is bound, because it attaches the autocomplete adapter to
		// that field.
		setSearchHistory();
		registerForContextMenu(txtALUsername);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		txtALUsername.setText(settings.getString("advlogusername", ""));
		listHeaderTitle = (TextView)findViewById(R.id.txtALLookupHeader);
		// The social bar starts hidden and is only revealed by setLikeButtonText once like data
		// has loaded.
		findViewById(R.id.social_bar_view).setVisibility(View.GONE);		

		Socialize.onCreate(this, savedInstanceState);
		// AdventLogSearch keeps its result statically, so a recreated activity can redisplay the
		// last log without fetching again.
		if(AdventLogSearch.isValidLookup()) {
			socialEntity = Entity.newInstance("http://www.appmaker.example/mobile/links/?a=0&q="+ Functions.encodeURL(txtALUsername.getText().toString().toLowerCase()), txtALUsername.getText().toString());
			setupSocialBar();
			setListAdapter(new ShowResultsAdapter());
		} else {
			setListAdapter(new SearchHistoryAdapter());
		}
		// Set listeners
		Button button = (Button)findViewById(R.id.btnALSearch);
		button.setOnClickListener(mALSearch);

		txtALUsername.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the search action is consumed; other IME actions fall through to
						// the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							performLookup();
							handled = true;
						}
						return handled;
					}
				});

		txtALUsername.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Checking ACTION_DOWN alone keeps the key-up half of the same Enter press from
				// starting a second lookup.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					performLookup();
					handled = true;
				}
				return handled;
			}          
		});

		txtALUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				performLookup();				
			}
		});			

		ImageView ivAvatar = (ImageView)findViewById(R.id.avatar);
		ivAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only marks the cached avatar stale; the new image is fetched by
				// fetchPlayerAdventLog on the next lookup.
				sqlliteALHistoryHelper.clearAvatarCache(txtALUsername.getText().toString().trim());
				Toast.makeText(getApplicationContext(), "Player avatar will be refreshed next lookup", Toast.LENGTH_SHORT).show();
			}
		});		

	}

	/**
	 * While the player log is showing, Back returns to the search history instead of leaving the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && listHeaderTitle.getText().toString().equals("Player Log")) {
			findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			setListAdapter(new SearchHistoryAdapter());
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Socialize.onPause(this);
		super.onPause();
	}

	/**
	 * Closes an open side menu without animation so the activity reappears showing its content.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(sideMenu.isMenuShowing())
			sideMenu.toggle(false);
		Socialize.onResume(this);
	}

	/**
	 * Saves the field text, trimmed or not, so onCreate can refill it; commit writes synchronously
	 * before returning.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		// Save user preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("advlogusername", txtALUsername.getText().toString());

		// Commit changes
		editor.commit();
	}

	/**
	 * Pairs with openDB in onCreate; nothing may touch sqlliteALHistoryHelper after this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sqlliteALHistoryHelper.closeDB();
	}


	// Socialize Stuff
	private void setupSocialBar() {
		// Low-density screens drop the comments button, presumably for lack of room; the other
		// buttons stay.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
			findViewById(R.id.social_comments).setVisibility(View.GONE);

		// Runs after Socialize initialises: fetch the entity, fill the view and comment counts,
		// record a view, query the user's like, then wire the like button. If the entity is not
		// found, it is saved and this method runs again.
		Socialize.initAsync(this, new SocializeInitListener() {

			@Override
			public void onInit(Context context, IOCContainer container) {
				EntityUtils.getEntity(AdventLog.this, socialEntity.getKey(), new EntityGetListener() {

					@Override
					public void onGet(Entity result) {
						final EntityStats entityStats = result.getEntityStats();

						final Button btnSocial = (Button)findViewById(R.id.social_views);						
						// Adds one to count the view being recorded below; with 1234 stored views,
						// the English grouping format shows " 1,235".
						btnSocial.setText(" "+NumberFormat.getInstance(Locale.ENGLISH).format(entityStats.getViews()+1));
						final Button btnComments = (Button)findViewById(R.id.social_comments);
						btnComments.setText(" "+entityStats.getComments().toString());
						final Button btnLike = (Button)findViewById(R.id.social_likebtn);						

						// Auth and share dialogs are turned off so a like is posted straight away
						// with no prompt.
						final LikeOptions likeOptions = LikeUtils.getUserLikeOptions(getApplicationContext());
						likeOptions.setShowAuthDialog(false);
						likeOptions.setShowShareDialog(false);
						ViewUtils.view(AdventLog.this, socialEntity, new ViewAddListener() {

							@Override
							public void onCreate(com.socialize.entity.View result) {}

							@Override
							public void onError(SocializeException error) {}
						});								

						// The answer sets userLiked through setLikeButtonText; until it arrives,
						// userLiked stays null.
						LikeUtils.isLiked(AdventLog.this, socialEntity.getKey(), new IsLikedListener() {

							@Override
							public void onLiked(Like like) {
								setLikeButtonText(true, entityStats.getLikes());
							}

							@Override
							public void onNotLiked() {
								setLikeButtonText(false, entityStats.getLikes());

							}
						});

						// Handle like button click
						btnLike.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The button is hidden behind the progress bar until
								// setLikeButtonText runs from one of the callbacks below.
								btnLike.setVisibility(View.INVISIBLE);
								findViewById(R.id.social_progressbar).setVisibility(View.VISIBLE);

								// A null userLiked, meaning no answer yet, is treated as not
								// liked, so the click adds a like.
								if(userLiked != null && userLiked) {
									LikeUtils.unlike(AdventLog.this, socialEntity.getKey(), new LikeDeleteListener() {

										@Override
										public void onDelete() {
											setLikeButton(false);
										}

										@Override
										public void onError(SocializeException error) {
											// A count of -1 makes setLikeButtonText show a network
											// toast and leave the label and userLiked unchanged.
											setLikeButtonText(userLiked, -1);
										}
									});								
								} else {										
									LikeUtils.like(AdventLog.this, socialEntity, likeOptions, new LikeAddListener() {

										@Override
										public void onCreate(Like result) {
											setLikeButton(true);

										}

										@Override
										public void onError(SocializeException error) {
											setLikeButtonText(userLiked, -1);
										}
									});	
								}
							}
						});
					}

					@Override
					public void onError(
							SocializeException error) {
						findViewById(R.id.social_bar_view).setVisibility(View.GONE);
						// A message containing "404" is taken to mean the entity does not exist
						// yet; any other error just leaves the bar hidden.
						if(error != null && error.getLocalizedMessage() != null && 
								error.getLocalizedMessage().contains("404")) {
							EntityUtils.saveEntity(AdventLog.this, socialEntity, new EntityAddListener() {

								@Override
								public void onError(SocializeException error) {}

								@Override
								public void onCreate(Entity result) {
									// The retry fetches the newly saved entity; if saving fails,
									// nothing more happens and the bar stays hidden.
									setupSocialBar();
								}
							});

						}
					}

				});
			}

			@Override
			public void onError(
					SocializeException error) {
				findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			}	
		});
	}

	/**
	 * Fetches fresh stats after a like or unlike so the count shown includes the change just made,
	 * then updates the button.
	 */
	private void setLikeButton(final Boolean liked) {
		EntityUtils.getEntity(AdventLog.this, socialEntity.getKey(), new EntityGetListener() {

			@Override
			public void onGet(Entity result) {
				EntityStats entityStats = result.getEntityStats();
				setLikeButtonText(liked, entityStats.getLikes());

			}

			@Override
			public void onError(SocializeException error) {
				setLikeButtonText(userLiked, -1);
			}
		});

	}

	/**
	 * Restores the like button, hides the progress bar, and sets the label and icon. It shows the
	 * bar only when the history list is not showing, since a slow callback may arrive after the
	 * user has gone back.
	 */
	private void setLikeButtonText(Boolean liked, int likeCount) {
		findViewById(R.id.social_progressbar).setVisibility(View.GONE);
		Button btnLike = (Button)findViewById(R.id.social_likebtn);
		btnLike.setVisibility(View.VISIBLE);
		btnLike.setBackgroundResource(R.drawable.btn_social_bar);
		final float sizeInDip = 8; 
		// Converts 8 dip to pixels for this screen; at density 2.0 that is 16 px of right padding.
		final int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,sizeInDip,getResources().getDisplayMetrics());
		btnLike.setPadding(0, 0, padding, 0);
		// -1 is the error signal used by every failure callback above; no real count is negative.
		if(likeCount == -1) {
			Toast.makeText(getApplicationContext(), 
					"Error setting like...Maybe no network connection?", 
					Toast.LENGTH_LONG).show();
		} else {
			// A count of 0 adds nothing, so the label reads "Like"; a count of 3 gives "Like (3)"
			// or "Unlike (3)".
			String likeCountString = likeCount > 0 ? " (" + likeCount + ")" : "";
			Drawable img;
			if(liked) {
				btnLike.setText("Unlike"+likeCountString);						
				img = getResources().getDrawable(R.drawable.liked);  								 
			} else {
				btnLike.setText("Like"+likeCountString);
				img = getResources().getDrawable(R.drawable.like);   								
			}
			btnLike.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			// Set only on success, so the next click toggles from the last confirmed state.
			userLiked = liked;
			if(!listHeaderTitle.getText().toString().equals("Search History")) {
				findViewById(R.id.social_bar_view).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called from the layout's click attribute; it needs socialEntity, which exists only after a
	 * valid lookup.
	 */
	public void showComments(View v) {
		CommentUtils.showCommentView(this, socialEntity);
	}

	/**
	 * Opens the share dialog for the current player's entity. When the flow is interrupted it asks
	 * for an optional comment, and it confirms each network posted to with a toast.
	 */
	public void shareItem(View v){
		ShareUtils.showShareDialog(this, socialEntity, new SocialNetworkDialogListener() {

			@Override
			public boolean onContinue(Dialog dialog, boolean remember,
					SocialNetwork... networks) {
				// Returning true lets the share flow go on with the networks chosen.
				return true;
			}

			@Override
			public void onFlowInterrupted(
					DialogFlowController controller) {
				// Use a Dialog that prompts the user for an additional comment
				showShareCommentDialog(AdventLog.this, controller);
			}

			@Override
			public void onAfterPost(Activity parent,
					SocialNetwork socialNetwork, JSONObject response) {
				Toast.makeText(getApplicationContext(), "Shared to " + socialNetwork.name(), Toast.LENGTH_SHORT).show();
			}
		});				
	}

	/**
	 * The OK button hands the typed text, which may be empty, back to the share flow; Cancel ends
	 * the flow through the controller.
	 */
	public void showShareCommentDialog(Context context, final DialogFlowController controller) {
		final EditText text = new EditText(context);
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);		
		builder.setTitle("Share");
		builder.setMessage("Enter a comment (Optional)");
		builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				controller.onContinue(text.getText().toString());
			}
		});
		builder.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				controller.onCancel();
			}
		});
		AlertDialog dialog = builder.create();
		try {
			dialog.setView(text);
			dialog.show();
		} catch(Exception e) {}
	}
	// End Socialize Stuff

	public boolean onCreateOptionsMenu(Menu menu) {
		// In history mode the favourite and refresh actions are removed, as there is no current
		// player to act on; otherwise the star is filled when the typed name is a favourite.
		getSupportMenuInflater().inflate(R.menu.adv_log, menu);
		if(listHeaderTitle.getText().toString().equals("Search History")) {
			menu.removeItem(R.id.ab_fav);
			menu.removeItem(R.id.ab_refresh);
		} else {
			boolean isFavorite = sqlliteALHistoryHelper.getSearchItemFavStatus("players","player_name",txtALUsername.getText().toString().trim());
			if(isFavorite)
				menu.findItem(R.id.ab_fav).setIcon(R.drawable.ic_action_star_10);
		}	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			sideMenu.toggle();
			break;
		case R.id.ab_fav:
			setCurrentPlayerAsFav();
			break;
		case R.id.ab_refresh:
			performLookup();
			break;
		case R.id.ab_clear:
			clear();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// Toggles whether or not this current player is a favorite search item
	public void setCurrentPlayerAsFav(){
		// Flips the favourite flag for the trimmed name; an empty name does nothing.
		String player = txtALUsername.getText().toString().trim();
		if(!player.equals("")) {
			// status is the new value: a name already marked favourite gives false and is removed.
			boolean status = sqlliteALHistoryHelper.getSearchItemFavStatus("players","player_name",player) ? false : true;
			if(!status){
				sqlliteALHistoryHelper.setSearchItemFavStatus("players","player_name",player,false);
				Toast.makeText(getApplicationContext(), player + " removed from favorites", Toast.LENGTH_SHORT).show();
			}
			else{
				sqlliteALHistoryHelper.setSearchItemFavStatus("players","player_name",player,true);
				Toast.makeText(getApplicationContext(), player + " added to favorites", Toast.LENGTH_SHORT).show();
			}	
			// Rebuilds the action bar so onCreateOptionsMenu redraws the star with the new state.
			invalidateOptionsMenu();
		}
	}	

	// Clear out text field and reset adapters
	private void clear() {
		// Clears the stored lookup as well as the field, so a later recreation in onCreate shows
		// the history and not the old log.
		txtALUsername.setText("");
		AdventLogSearch.clearSource();
		setListAdapter(new SearchHistoryAdapter());
		findViewById(R.id.social_bar_view).setVisibility(View.GONE);
		resetPlayerAvatar();
	}

	// Loads the search history from the SQLite db
	private void setSearchHistory(){
		// Set up the autocomplete text fields with lookup history
		String[] PLAYERS = sqlliteALHistoryHelper.getAllEntries("players","player_name");		
		// A fresh adapter is built from the database each time, so names added or deleted show up
		// in the autocomplete.
		autoCompAdapterALUsername = new ArrayAdapter<String>(this, R.layout.list_item, PLAYERS);		
		txtALUsername.setAdapter(autoCompAdapterALUsername);
	}

	/**
	 * In log mode a row opens its detail dialog, skipping rows whose item is "-ERROR-". In history
	 * mode the row's name is copied into the field and looked up.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {		
		if (listHeaderTitle.getText().toString().equals("Player Log")) {					
			if(AdventLogSearch.isValidLookup() && !AdventLogSearch.getAdvLogItem(position,"item").equals("-ERROR-")) {
				showLogItemDialog(position);
			}
		} else { // Show search history
			TextView label = (TextView)v.findViewById(R.id.search_history_label); 
			txtALUsername.setText(label.getText().toString());
			ImageView avatar = (ImageView)v.findViewById(R.id.search_history_avatar);
			// Rows without a cached avatar only have a background image
			Drawable avatarDrawable = avatar.getDrawable();
			// Rows with no cached avatar have a null image and only a background, so only a real
			// bitmap is copied to the header avatar.
			if(avatarDrawable instanceof BitmapDrawable) {
				setPlayerAvatar(((BitmapDrawable)avatarDrawable).getBitmap());
			}
			performLookup();
		}
	}

	// Generates the custom alert box for the log item selected
	private void showLogItemDialog(int position) {		    		
		// Reuses the stats dialog layout and hides its progress bar and text, which this log view
		// never needs.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);		
		View layout = inflater.inflate(R.layout.stats_lookup_dialog,(ViewGroup) findViewById(R.id.sl_info_diag));
		ProgressBar progbar = (ProgressBar)layout.findViewById(R.id.sl_inf_prog);
		TextView progtext = (TextView)layout.findViewById(R.id.sl_info_progtext);
		progbar.setVisibility(View.GONE);
		progtext.setVisibility(View.GONE);
		TextView text = (TextView)layout.findViewById(R.id.sl_info_text);					
		text.setText(Html.fromHtml(AdventLogSearch.getAdvLogItem(position,"description").trim()));			

		// The shared builder may still hold a message from mShowMessage, so it is cleared here.
		// The date title has its midnight GMT time suffix stripped.
		al_builder
		.setTitle(AdventLogSearch.getAdvLogItem(position,"pubDate").replace(" 00:00:00 GMT", "").trim())
		.setCancelable(true)
		.setMessage(null)
		.setIcon(iThumbIds[AdventLogSearch.getAdvLogIconID(position)])
		.setView(layout)	               
		.setNeutralButton("Dismiss",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				dialog.cancel();
			}
		});			
		AlertDialog alert = al_builder.create();
		try {
			alert.show();
		} catch(Exception e)
		{
			// Do Nothing
		}
	}	

	// Removes entry from search history and refreshes the autocomplete history.
	private void deleteItemFromSearchHistory(String username) {
		// Refreshes the autocomplete so a deleted name stops being suggested at once.
		sqlliteALHistoryHelper.removeEntry("players","player_name",username);
		setSearchHistory();
		Context context = getApplicationContext();		
		CharSequence text = username + " deleted from history.";
		int duration = Toast.LENGTH_SHORT;		
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();			
	}

	// Listener for the search button
	private View.OnClickListener mALSearch = new View.OnClickListener() {
		public void onClick(View v) {
			performLookup();
		}
	};

	// Lookup
	private void performLookup() {
		// only search if edit controls are filled in
		if(!txtALUsername.getText().toString().equals("")){
			// Skips the request while a lookup dialog is up; an empty field is ignored, but
			// whitespace alone still gets through.
			if(dgAdventLog == null || !dgAdventLog.isShowing()){
				// disables the soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtALUsername.getWindowToken(), 0);
				// Locks the screen to its current orientation while the progress dialog is up;
				// updateResultsInUi sets it back to the user's choice.
				setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				dgAdventLog = ProgressDialog.show(this, "", "Fetching player log...", true);
				fetchPlayerAdventLog();
			}
		}				
	}

	// Method used to get the player adventure log
	protected void fetchPlayerAdventLog(){
		// Runs the network fetch and avatar caching off the UI thread, then posts mUpdateResults
		// to mSLHandler. That handler was made on the UI thread, so the UI update runs there.
		Thread lookupThread = new Thread() {			
			@Override
			public void run() {			              			       
				AdventLogSearch.mSearchItem(txtALUsername.getText().toString());
				// The avatar is downloaded only for a valid log and only when the cache says a
				// refresh is due, for example after the avatar was tapped.
				if(AdventLogSearch.isValidLookup() && sqlliteALHistoryHelper.isAvatarRefreshRequired(txtALUsername.getText().toString())) {					
					AdventLogSearch.downloadPlayerAvatar("http://services.runescape.com/m=avatar-rs/"+Functions.encodeURL(txtALUsername.getText().toString()) + "/chat.png");
					if(AdventLogSearch.playerAvatar != null) {
						// Scale original image to 80x80 pixels
						Bitmap tempImg = Bitmap.createScaledBitmap(AdventLogSearch.playerAvatar, 80, 80, true);
						// Crops transparency from the image
						tempImg = Functions.cropTransFromBitmap(tempImg);
						// After cropping, the image may be smaller than 80x80 and is centred below
						// on a transparent 80x80 canvas.
						tempImg = Functions.cropTransFromBitmap(tempImg);

						// Makes sure resulting image is 80x80 pixels.
						Bitmap.Config conf = Bitmap.Config.ARGB_8888; 								
						Bitmap bmp = Bitmap.createBitmap(80, 80, conf);
						Canvas canvas = new Canvas(bmp);
						// Centring offsets are half the leftover space: a 60x70 crop is drawn at
						// (10, 5).
						canvas.drawBitmap(tempImg, (80-tempImg.getWidth())/2, (80-tempImg.getHeight())/2, null);

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument 0 has no effect on the stored
						// bytes.
						bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);

						// Insert avatar into the cache
						sqlliteALHistoryHelper.insertEntry("players","player_name",txtALUsername.getText().toString().trim());							
						// The name row is inserted first, then the avatar bytes are stored under
						// the trimmed name.
						sqlliteALHistoryHelper.insertAvatar("players",txtALUsername.getText().toString().trim(),bos.toByteArray());
					}
				}				
				// Posted in every outcome, so the progress dialog is dismissed even when the fetch
				// failed.
				mSLHandler.post(mUpdateResults);
			}					
		};
		lookupThread.start();            
	}

	// Need handler for callbacks to the UI thread
	final Runnable mUpdateResults = new Runnable() {
		public void run() {				            			    
			updateResultsInUi();				           
		}
	};

	// Method to update the UI once the player log has been downloaded
	private void updateResultsInUi() {
		// Dismisses the progress dialog, then picks one of three outcomes from the stored source.
		// An empty source means a network failure, a non-empty but invalid one means no public
		// log, and anything else shows the log.
		try {
			dgAdventLog.dismiss();
		} catch(Exception e) {
			// Do Nothing
		}
		// An empty source is read as a failed download, as opposed to a page that loaded but held
		// no usable log.
		if (AdventLogSearch.getAdvLogSource().equals("")) 
		{	        	
			mShowMessage("Network connection error, verify you have an active internet connection.");
			setListAdapter(new SearchHistoryAdapter());

		}
		else if (!AdventLogSearch.isValidLookup()) 
		{	        	
			mShowMessage("This user may not have an active Adventurer's Log. They must be a member and have it set to public.\n\nOR the RuneScape website is experiencing difficulties.");
			setListAdapter(new SearchHistoryAdapter());
		} 
		else 
		{
			// Clears the previous player's avatar first; the ShowResultsAdapter constructor then
			// sets the cached one for the new name, if any.
			resetPlayerAvatar();                	
			// Added before setSearchHistory so the autocomplete built next already includes the
			// name just found.
			sqlliteALHistoryHelper.insertEntry("players","player_name",txtALUsername.getText().toString().trim());
			setSearchHistory();
			setListAdapter(new ShowResultsAdapter());			
			// Rebuilt for each successful lookup so the like bar and comments follow the new
			// player.
			socialEntity = Entity.newInstance("http://www.appmaker.example/mobile/links/?a=0&q="+ Functions.encodeURL(txtALUsername.getText().toString().toLowerCase()), txtALUsername.getText().toString());
			setupSocialBar();
		}

		// Enables auto rotate now that the progress dialog is gone
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	// Shows an error dialog
	private void mShowMessage(String sMsg)
	{		
		// The view left by showLogItemDialog is cleared from the shared builder.
		al_builder.setMessage(sMsg)
		.setView(null)
		.setTitle("Error")
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)       
		.setNeutralButton("Dismiss",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				dialog.cancel();
			}
		});
		// Not cancelable, so the error has to be closed with Dismiss.
		AlertDialog alert = al_builder.create();
		try {
			alert.show();
		} catch(Exception e)
		{
			// Do Nothing
		}
	}		

	// Sets the player avatar
	private void setPlayerAvatar(Bitmap bmp) {		
		// Clears the placeholder background and widens the field's left padding to 40 dp so text
		// clears the larger avatar.
		ImageView avatar = (ImageView)findViewById(R.id.avatar);
		avatar.setBackgroundResource(0);
		avatar.setImageBitmap(bmp);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		// Adding 0.5 before truncation rounds to the nearest pixel: at density 1.5, 40 dp becomes
		// 60 px.
		int leftPaddingPx = (int) (40*logicalDensity + 0.5);
		txtALUsername.setPadding(leftPaddingPx, 0, 0, 0);			
	}

	// Clears the player avatar
	private void resetPlayerAvatar(){		
		// Puts back the default user image and narrows the padding to 35 dp; at density 1.5 that
		// is 52.5 + 0.5, which gives 53 px.
		ImageView avatar = (ImageView)findViewById(R.id.avatar);
		avatar.setImageResource(R.drawable.user);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		int leftPaddingPx = (int) (35*logicalDensity + 0.5);
		txtALUsername.setPadding(leftPaddingPx, 0, 0, 0);			
	}		

	// View holder for search history rows
	static class historyViewHolder {
		/**
		 * Holds the row's views in the row's tag so recycled rows skip the findViewById calls.
		 */
		ImageView avatar;
		TextView label;
		ImageView delete;
		ImageView favIcon;
	}

	/**
	 * Lists every stored player name. Each row shows the cached avatar or a placeholder, a
	 * favourite star, and a delete icon whose tag carries the name.
	 */
	class SearchHistoryAdapter extends ArrayAdapter<Object> {
		/**
		 * Row contents are taken from this array by position, so it must match the list given to
		 * the super constructor; both come from the same query.
		 */
		String[] PLAYER_NAME_HISTORY = sqlliteALHistoryHelper.getAllEntries("players","player_name");

		// Search history listener
		public View.OnClickListener deleteSearchHistoryItemClickListener = new View.OnClickListener() {
			public void onClick(View v) {						
				// Builds a new adapter after deleting so the list matches the database again.
				deleteItemFromSearchHistory(v.getTag().toString());
				setListAdapter(new SearchHistoryAdapter());
			}																	
		};		

		/**
		 * Also syncs the header avatar with whatever name is in the field, using the cached bitmap
		 * or the default image.
		 */
		SearchHistoryAdapter() {
			super(AdventLog.this, R.layout.search_history_row,sqlliteALHistoryHelper.getAllEntries("players","player_name"));
			Bitmap avatar = sqlliteALHistoryHelper.getAvatar(txtALUsername.getText().toString().trim());
			if(avatar != null) {
				setPlayerAvatar(avatar);
			} else {
				resetPlayerAvatar();				
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			historyViewHolder holder;
			findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			listHeaderTitle.setText("Search History");
			invalidateOptionsMenu();
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.search_history_row, null);
				holder = new historyViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.search_history_avatar);				
				holder.label = (TextView) convertView.findViewById(R.id.search_history_label);
				holder.delete = (ImageView) convertView.findViewById(R.id.search_history_trash_icon);
				holder.favIcon = (ImageView) convertView.findViewById(R.id.search_history_fav_icon);
				convertView.setTag (holder);
			} else {
				holder = (historyViewHolder) convertView.getTag();				
			}
			// Every view is reset on each call because recycled rows still hold the previous row's
			// avatar, star and tag.
			holder.label.setText(PLAYER_NAME_HISTORY[position]);			
			holder.delete.setClickable(true);
			holder.delete.setOnClickListener(deleteSearchHistoryItemClickListener);
			// The tag is the name that deleteSearchHistoryItemClickListener removes when this icon
			// is tapped.
			holder.delete.setTag(holder.label.getText().toString());
			Bitmap avatar = sqlliteALHistoryHelper.getAvatar(PLAYER_NAME_HISTORY[position]);
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setBackgroundResource(android.R.color.transparent);
			// The background is cleared above so a cached bitmap is not drawn over the
			// placeholder; without a bitmap, the image is emptied and the placeholder becomes the
			// background.
			if(avatar != null) {				
				holder.avatar.setImageBitmap(avatar);
			} else {
				holder.avatar.setImageDrawable(null);
				holder.avatar.setBackgroundResource(R.drawable.user);							
			}
			if(sqlliteALHistoryHelper.getSearchItemFavStatus("players", "player_name", PLAYER_NAME_HISTORY[position])) {
				holder.favIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favIcon.setVisibility(View.GONE);
			}
			return convertView;
		}		
	}	

	/**
	 * Holds the date, title and icon views of one log row so recycled rows skip lookups.
	 */
	static class resultsViewHolder {
		TextView date;
		TextView label;
		ImageView icon;		
	}

	/**
	 * Shows the rows of the last lookup from AdventLogSearch, laid out as date headers or items,
	 * and syncs the header avatar for the current name.
	 */
	class ShowResultsAdapter extends ArrayAdapter<Object> {
		ShowResultsAdapter() {
			super(AdventLog.this, R.layout.advent_log_row, AdventLogSearch.sAdventLoghRowData);
			Bitmap avatar = sqlliteALHistoryHelper.getAvatar(txtALUsername.getText().toString().trim());
			if(avatar != null) {
				setPlayerAvatar(avatar);
			} else {
				resetPlayerAvatar();				
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			resultsViewHolder holder;			
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.advent_log_row, null);
				holder = new resultsViewHolder();
				holder.date  = (TextView) convertView.findViewById(R.id.al_header_date);
				holder.label = (TextView) convertView.findViewById(R.id.al_label);
				holder.icon = (ImageView)convertView.findViewById(R.id.al_icon);
				convertView.setTag (holder);
			} else {
				holder = (resultsViewHolder) convertView.getTag();				
			}

			// A row whose header value differs from the "-HEADER-" marker is drawn as a date
			// header using that value; rows carrying the marker show a title and icon.
			boolean isHeader = AdventLogSearch.getAdvLogItem(position,"header").equals("-HEADER-") == false;

			if(isHeader)
			{
				convertView.findViewById(R.id.al_row_view_header).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.al_row_view).setVisibility(View.GONE);
				convertView.setClickable(true);
			}
			else
			{				
				convertView.setClickable(false);
				convertView.findViewById(R.id.al_row_view).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.al_row_view_header).setVisibility(View.GONE);
			}

			if(isHeader)
			{				
				holder.date.setText(AdventLogSearch.getAdvLogItem(position,"header"));
			}
			else
			{	       				
				holder.label.setText(Html.fromHtml(AdventLogSearch.getAdvLogItem(position,"title")));
				// The icon id from AdventLogSearch indexes iThumbIds, which has 34 entries, so it
				// must be from 0 to 33.
				holder.icon.setImageResource(iThumbIds[AdventLogSearch.getAdvLogIconID(position)]);
			}
			// Setting the title here is what switches the activity into log mode for back, menu
			// and click handling.
			listHeaderTitle.setText("Player Log");
			invalidateOptionsMenu();
			return convertView;
		}
	}

	// Function which handles the user select item on the side menu.
	// Determines if we should call the next activity or open up a new browser window
	public void sideMenuSelect(View v) { 		
		// Three items only offer the full version, the forums item opens a browser, and any other
		// item maps to an activity class through SideMenu.
		switch (v.getId()){
		case R.id.sm_WorldMap:
		case R.id.sm_SkillCalc:
		case R.id.sm_QuestGuides:
			AlertProVersion();
			break;
		case R.id.sm_RsForums:
			Intent rsForumsIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://services.runescape.com/m=forum/forums.ws"));  
			startActivity(rsForumsIntent);
			break;
		default:
			// Picking the screen already open just closes the menu; any other screen is brought to
			// the front and this activity finishes.
			if(this.getClass() == SideMenu.selectMenuItem(v))
				sideMenu.toggle();
			else {
				Intent intentSideMenuItem = new Intent();                      
				intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentSideMenuItem.setClass(this,SideMenu.selectMenuItem(v));
				startActivity(intentSideMenuItem);  
				finish();
			}
		}

	}

	/**
	 * Home brings the main activity forward without finishing this one; profile opens Socialize
	 * user settings with request code 0, and settings opens the preferences screen.
	 */
	public void sideMenuFooterItemClick(View v) {		
		switch (v.getId()) {
		case R.id.home:
			Intent intentSideMenuItem = new Intent();
			intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentSideMenuItem.setClass(this,Main.class);			
			startActivity(intentSideMenuItem); 
			break;
		case R.id.profile:
			UserUtils.showUserSettingsForResult(AdventLog.this, 0);
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(),Preferences.class);
			startActivity(settingsActivity);
			break;
		}
	}		

	/**
	 * Asks whether to view the full version in the store; Yes opens the store link built from the
	 * market_url string plus the package name.
	 */
	private void AlertProVersion() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
		.setTitle("Full Version")
		.setCancelable(false)
		.setIcon(R.drawable.icon_full)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url)+"com.melbebex.swiftkit.mobile"));
				startActivity(goToMarket);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch(Exception e)
		{
			// Do Nothing
		}
	}	
}
