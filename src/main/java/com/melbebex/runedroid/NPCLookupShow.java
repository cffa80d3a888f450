/*
 * Shows one NPC's details, fetched by ID on a background thread, with a social bar for views,
 * comments, likes and shares and a favorite toggle kept in the local search-history database.
 * onCreate reads the npcID and npcName extras, builds the social entity from the encoded name,
 * sets up the bar, and then either redraws a retained lookup or starts a fetch. The fetch thread
 * fills a new Zybez and posts back through the UI handler, which dismisses the progress dialog and
 * either fills the views or shows an error dialog that closes the activity. The like state is kept
 * in userLiked and changes only after a like count has been drawn.
 */
package com.melbebex.runedroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.socialize.CommentUtils;
import com.socialize.EntityUtils;
import com.socialize.LikeUtils;
import com.socialize.ShareUtils;
import com.socialize.Socialize;
import com.socialize.ViewUtils;
import com.socialize.android.ioc.IOCContainer;
import com.socialize.api.action.like.LikeOptions;
import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.entity.EntityStats;
import com.socialize.entity.Like;
import com.socialize.entity.View;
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

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class NPCLookupShow extends SherlockActivity {
	private String npcID;
	private String npcName;
	private SQLiteSearchHistoryAssistant sqlliteNPCHistoryHelper;
	private ProgressDialog dgShowNPCLookup;
	private AlertDialog.Builder nl_builder;
	volatile Handler mNLHandler = new Handler();
	/**
	 * Written by the fetch thread and read on the UI thread, and handed across configuration
	 * changes through onRetainNonConfigurationInstance.
	 */
	private volatile Zybez zybez_NL_Show;
	private Entity socialEntity;
	/**
	 * Null until the first like state has been drawn; the click handler treats null as not liked
	 * and so sends a like.
	 */
	private Boolean userLiked = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Save class variables if we have them
		Zybez previousZybez = (Zybez) getLastNonConfigurationInstance();
		// A retained instance already holds its lookup, so mLoadNPCInfo redraws it instead of
		// fetching again after a rotation.
		if (previousZybez != null) {zybez_NL_Show = previousZybez;
		} else {zybez_NL_Show = new Zybez();}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.npc_lookup_show);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView)this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		sqlliteNPCHistoryHelper = new SQLiteSearchHistoryAssistant(this);
		// Opened here and closed in onDestroy; the options menu and the favorite toggle use it in
		// between.
		sqlliteNPCHistoryHelper.openDB(); 
		
		// The builder binds error dialogs to this activity.
		nl_builder = new AlertDialog.Builder(this);
		
		// Created on the UI thread, so runnables posted from the fetch thread run on the UI
		// thread.
		mNLHandler = new Handler();
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is fetched, and dismissing the error dialog ends the activity.
		if (extras != null) {
			npcID = extras.getString("npcID");
			npcName = extras.getString("npcName");
			
			//Set action bar title
			getSupportActionBar().setTitle(npcName);

			Socialize.onCreate(this, savedInstanceState);
			
			// Socialize Link
			String encodedURL = Functions.encodeURL(npcName);
			// The key depends only on the encoded name, so every screen for the same NPC name
			// shares one set of likes, views and comments.
			socialEntity = Entity.newInstance("http://www.swiftkit.net/mobile/links/?a=2&q="+encodedURL, npcName);
			setupSocialBar();
			
			// Runs after the social bar is set up; the bar fills in asynchronously and does not
			// wait for the lookup.
			mLoadNPCInfo();  
		} else {
			mShowMessage("Lookup error. Invalid item ID or Network connection error.");
			
		}
	}
	
	/**
	 * Fills the social bar once Socialize has initialised: it fetches the entity's stats, sets the
	 * view and comment counts, records a view, draws the like state and wires the like button. If
	 * the entity does not exist yet (an error message containing 404), it saves the entity and
	 * calls itself again; any other failure leaves the bar hidden.
	 */
	private void setupSocialBar() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
	    	findViewById(R.id.social_comments).setVisibility(android.view.View.GONE);
	    }
	    
		Socialize.initAsync(this, new SocializeInitListener() {
			@Override
			public void onInit(Context context, IOCContainer iocContainer) {
				EntityUtils.getEntity(NPCLookupShow.this, socialEntity.getKey(), new EntityGetListener() {				
					@Override
					public void onGet(final Entity entity) {
						final EntityStats entityStats = entity.getEntityStats();
						// Shown again after a 404 hid it and the entity was saved
						findViewById(R.id.social_bar_view).setVisibility(android.view.View.VISIBLE);
						// Set views
				    	Button btnViews = (Button) findViewById(R.id.social_views);
					    // Adds one because this visit's view is registered below, after the stats
					    // were read; with 1233 fetched views the button shows 1,234 in English
					    // grouping.
					    btnViews.setText(" " + NumberFormat.getInstance(Locale.ENGLISH).format(entityStats.getViews().intValue() + 1));
					    // Set comments
					    Button btnComments = (Button) findViewById(R.id.social_comments);
					    btnComments.setText(" " + entityStats.getComments().toString());
					    // Like button clicked
				        final Button btnLike = (Button) findViewById(R.id.social_likebtn);
				        // Turning off the auth and share prompts makes a tap send the like
				        // straight away, without extra dialogs.
				        final LikeOptions likeOptions = LikeUtils.getUserLikeOptions(getApplicationContext());
					    likeOptions.setShowAuthDialog(false);
					    likeOptions.setShowShareDialog(false);
					    // Register view
					    ViewUtils.view(NPCLookupShow.this, socialEntity, new ViewAddListener() {
							@Override
							public void onCreate(View result) {}
							@Override
							public void onError(SocializeException error) {}
					    });
					    // Set like button text
					    LikeUtils.isLiked(NPCLookupShow.this, socialEntity.getKey(), new IsLikedListener() {
							@Override
							public void onLiked(Like like) {
								setLikeButtonText(true, entityStats.getLikes());
							}
							@Override
							public void onNotLiked() {
								setLikeButtonText(false, entityStats.getLikes());
							}
						});
					    
					    // Hides the button and shows the progress bar until a listener redraws the
					    // button through setLikeButtonText.
					    btnLike.setOnClickListener(new android.view.View.OnClickListener() {
						    @Override
			        		public void onClick(android.view.View v) {
						    	//Toggle like button
						    	btnLike.setVisibility(android.view.View.INVISIBLE);
						    	NPCLookupShow.this.findViewById(R.id.social_progressbar).setVisibility(android.view.View.VISIBLE);
						    	// userLiked is a Boolean, so it is checked for null before being
						    	// compared; a null state falls into the like branch.
						    	if (userLiked != null && userLiked == true) {
						    		LikeUtils.unlike(NPCLookupShow.this, socialEntity.getKey(), new LikeDeleteListener() {
										@Override
										public void onDelete() {
											setLikeButton(false);
										}
										@Override
										public void onError(SocializeException error) {setLikeButtonText(userLiked, -1);}
									});
						    	} else {
							    	LikeUtils.like(NPCLookupShow.this, socialEntity, likeOptions, new LikeAddListener() {
									    @Override
										public void onCreate(Like result) {setLikeButton(true);}
									    @Override
										public void onError(SocializeException error) {setLikeButtonText(userLiked, -1);}
									});
								}
					    	}
					    });
					}

					@Override
					public void onError(SocializeException error) {
						// Hidden on any error; onGet shows it again once the entity exists.
						findViewById(R.id.social_bar_view).setVisibility(android.view.View.GONE);
						// Only a message containing 404 is taken to mean the entity was never
						// saved; after the save, setupSocialBar runs the whole init and fetch
						// again.
						if (error != null && error.getLocalizedMessage() != null && error.getLocalizedMessage().contains("404")) {
							//Entity doesn't exist, create it and then call setupSocialBar()
							EntityUtils.saveEntity(NPCLookupShow.this, socialEntity, new EntityAddListener() {
								@Override
								public void onError(SocializeException error) {}
								@Override
								public void onCreate(Entity result) {
									setupSocialBar();
								}
							});
						}
					}					
				});
			}
			@Override
			public void onError(SocializeException error) {
				findViewById(R.id.social_bar_view).setVisibility(android.view.View.GONE);
			}
		});
	}
	
	/**
	 * Refetches the entity so the count drawn after a like or unlike includes the change; on
	 * failure it passes -1, which keeps the previous state and shows the error toast.
	 */
	private void setLikeButton(final Boolean liked) {
		EntityUtils.getEntity(this, socialEntity.getKey(), new EntityGetListener() {
			@Override
			public void onGet(Entity entity) {
				EntityStats entityStats = entity.getEntityStats();
				setLikeButtonText(liked, entityStats.getLikes());
			}
			@Override
			public void onError(SocializeException error) {
				setLikeButtonText(userLiked, -1);
			}
		});
	}
	
	/**
	 * Always hides the progress bar and shows the like button again, so every listener path ends
	 * the spinner. A likeCount of -1 marks failure: only the toast is shown and userLiked stays as
	 * it was. Otherwise the count appears in brackets only when positive, so 3 likes with liked
	 * true gives "Unlike (3)" and 0 likes with liked false gives "Like".
	 */
	private void setLikeButtonText(Boolean liked, int likeCount) {
		NPCLookupShow.this.findViewById(R.id.social_progressbar).setVisibility(android.view.View.GONE);
    	Button btnLike = (Button) findViewById(R.id.social_likebtn);
    	btnLike.setVisibility(android.view.View.VISIBLE);
    	btnLike.setBackgroundResource(R.drawable.btn_social_bar);
    	
    	// Add padding to button
    	float sizeInDip = 8;
        // Converts 8 dp to pixels for this screen; at a density of 2.0 that is 16 px of right
        // padding.
        int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, getResources().getDisplayMetrics());
    	btnLike.setPadding(0, 0, sizeInPixels, 0); // left, top, right, bottom
		if (likeCount == -1) {
			Toast.makeText(getApplicationContext(), "Error setting like...Maybe no network connection?", Toast.LENGTH_LONG).show();
		} else {
    		// Setup string for social button
			String likeCountString = "";
			if (likeCount > 0) {likeCountString = " (" + likeCount + ")";}
    		Drawable img;
    		if (liked == true) {
    			btnLike.setText("Unlike" + likeCountString);
    	    	img = getResources().getDrawable(R.drawable.liked);
    		} else {
    			btnLike.setText("Like" + likeCountString);
    	    	img = getResources().getDrawable(R.drawable.like);
    		}
	    	btnLike.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
	    	// userLiked changes only here, after a successful draw, so the next click picks the
	    	// opposite action.
	    	userLiked = liked;
    	}
	}

	//Button onClick event from the social bar
	public void showComments(android.view.View v) {CommentUtils.showCommentView(this, socialEntity);}
	
	//Button onClick event from the social bar
	public void shareItem(android.view.View v) {
		// Returning true from onContinue lets the share flow go on; an interrupted flow asks for
		// an optional comment before resuming.
		ShareUtils.showShareDialog(this, socialEntity, new SocialNetworkDialogListener() {
		    @Override
		    public boolean onContinue(final Dialog dialog, final boolean isPost, final SocialNetwork... socialNetworks) {return true;}
		    @Override	    
		    public void onFlowInterrupted(DialogFlowController controller) {showShareCommentDialog(NPCLookupShow.this, controller);}
		    @Override
		    public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject responseObject) {Toast.makeText(NPCLookupShow.this, "Shared to " + socialNetwork.name(), Toast.LENGTH_SHORT).show();}
		});
	}
	
	/**
	 * Shows a five-line text box; OK resumes the share flow with the typed text, which may be
	 * empty, and Cancel stops the flow.
	 */
	public void showShareCommentDialog(final Context context, final DialogFlowController controller){
		final EditText text = new EditText(context);
		
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Share");
		builder.setMessage("Enter a comment (Optional)");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {controller.onContinue(text.getText().toString());}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {controller.onCancel();}
		});

		AlertDialog dialog = builder.create();
		// Any exception from setting the view or showing the dialog is ignored.
		try {
			dialog.setView(text);
			dialog.show();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Hands the lookup to the next instance after a configuration change, where onCreate reads it
	 * back with getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {return zybez_NL_Show;}
	
	protected void onPause() {
    	Socialize.onPause(this);
    	super.onPause();
		// The progress dialog exists only when a fetch was started, so the dismiss is wrapped to
		// ignore a missing or detached dialog.
		try {dgShowNPCLookup.dismiss();} catch (Exception e) {}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		sqlliteNPCHistoryHelper.closeDB();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Socialize.onResume(this);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.npc_lookup_show, menu);
		
		// Set star icon based on item favorite status
		if (sqlliteNPCHistoryHelper.getSearchItemFavStatus("npcs", "npc_name", npcName)) {
			menu.findItem(R.id.ab_fav).setIcon(R.drawable.ic_action_star_10);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
    	switch (item.getItemId()) {
        	case R.id.ab_fav:
        		setLookupItemAsFav();
        		break;
        	case android.R.id.home:
        		// Home finishes this activity and so returns to whichever screen started it.
        		finish();
        		break;
        	default:
        		result = super.onOptionsItemSelected(item);
        		break;
    	}
    	return result;
	}
	
    /**
     * Flips the favorite flag for npcName in the npcs table and shows a toast. An empty name
     * changes nothing.
     */
    public void setLookupItemAsFav() {
    	boolean addItemToFavorites;
    	String item = npcName;
    	if (!item.equals("")) {
	    	if (!sqlliteNPCHistoryHelper.getSearchItemFavStatus("npcs", "npc_name", item)) {
				addItemToFavorites = true;
			} else {
				addItemToFavorites = false;
			}
	    	if (!addItemToFavorites) {
	    		sqlliteNPCHistoryHelper.setSearchItemFavStatus("npcs", "npc_name", item, false);
	    		Toast.makeText(getApplicationContext(), item + " removed from favorites", Toast.LENGTH_SHORT).show();
	    	} else {
	    		sqlliteNPCHistoryHelper.setSearchItemFavStatus("npcs", "npc_name", item, true);
	    		Toast.makeText(getApplicationContext(), item + " added to favorites", Toast.LENGTH_SHORT).show();
	    	}
	    	// Makes the menu be built again, so onCreateOptionsMenu redraws the star for the new
	    	// state.
	    	invalidateOptionsMenu();
    	}
    }
	    
    private void mLoadNPCInfo() {
		// An empty lookup source means nothing has been fetched yet, so a fresh instance starts a
		// fetch while a retained one is redrawn.
		if (zybez_NL_Show.getLookupSource().equals("")) {
			dgShowNPCLookup = ProgressDialog.show(this, "", "Loading NPC info...", true);
			fetchNPCShowResults();
      	} else {
   		   mShowNPCInfo();
   	   }
    }
    
    /**
     * Copies the lookup fields into the views. Members and aggression go through yesNo, hp is
     * grouped when it parses as an integer, and the text sections are rendered as HTML after a
     * bold label. Notes are trimmed and their newlines become line breaks, since HTML rendering
     * would drop them. The icon view is hidden when no bitmap was downloaded.
     */
    private void mShowNPCInfo() {
		TextView txtMembers = (TextView) findViewById(R.id.nl_info_members);
		txtMembers.setText(zybez_NL_Show.yesNo(zybez_NL_Show.getLookupResult("members")));
		
		TextView txtCombat = (TextView) findViewById(R.id.nl_info_combat);
		txtCombat.setText(zybez_NL_Show.getLookupResult("combat"));
		
		TextView txtLifepoints = (TextView) findViewById(R.id.nl_info_lifepoints);
		String hp = zybez_NL_Show.getLookupResult("hp");
		if (Functions.isParsableToInt(hp)) {
			// Uses the default locale's grouping, so "12500" shows as 12,500 in English; a value
			// that does not parse is shown as it is.
			txtLifepoints.setText(NumberFormat.getInstance().format(Integer.parseInt(hp)).toString());
		} else {
			txtLifepoints.setText(hp);
		}
		
		TextView txtAggressive = (TextView) findViewById(R.id.nl_info_aggressive);
		txtAggressive.setText(zybez_NL_Show.yesNo(zybez_NL_Show.getLookupResult("npc_is_aggresive")));
		
		TextView txtAttStyle = (TextView) findViewById(R.id.nl_info_attstyle);
		txtAttStyle.setText(zybez_NL_Show.getNPCAttackStyle(zybez_NL_Show.getLookupResult("attack_style")));
		
		TextView txtWeakness = (TextView) findViewById(R.id.nl_info_weakness);
		txtWeakness.setText(zybez_NL_Show.getEOCData("eoc_data", "weakness"));
		
		TextView txtMaxHit = (TextView) findViewById(R.id.nl_info_maxhit);
		txtMaxHit.setText(zybez_NL_Show.getEOCData("eoc_data", "max_hit"));
		
		TextView txtExamine = (TextView) findViewById(R.id.nl_info_examine);
		txtExamine.setText(zybez_NL_Show.getLookupResult("examine"));
		
		TextView txtFound = (TextView) findViewById(R.id.nl_info_found);
		txtFound.setText(Html.fromHtml("<b>Found:</b> " + zybez_NL_Show.getLookupResult("locstring")));
		
		TextView txtTopDrops = (TextView) findViewById(R.id.nl_info_topdrops);
		txtTopDrops.setText(Html.fromHtml("<b>Top Drops:</b> " + zybez_NL_Show.getLookupResult("npc_top_drops_en")));
		
		TextView txtDrops = (TextView) findViewById(R.id.nl_info_drops);
		txtDrops.setText(Html.fromHtml("<b>Drops:</b> " + zybez_NL_Show.getLookupResult("npc_drops_en")));
		
		TextView txtNotes = (TextView) findViewById(R.id.nl_info_notes);
		txtNotes.setText(Html.fromHtml("<b>Notes:</b> " + zybez_NL_Show.getLookupResult("npc_notes_en").trim().replaceAll("\n", "<br />")));
		
		TextView txtCredits = (TextView) findViewById(R.id.nl_info_credits);
		txtCredits.setText(Html.fromHtml("<b>Credits:</b> " + zybez_NL_Show.getLookupResult("npc_credits")));		
	    
		ImageView imgIcon = (ImageView) findViewById(R.id.nl_info_icon);
		if (zybez_NL_Show.bmImg == null) {
			imgIcon.setVisibility(android.view.View.GONE);
		} else {
			imgIcon.setVisibility(android.view.View.VISIBLE);
			// Get item icon
			imgIcon.setImageBitmap(zybez_NL_Show.bmImg);
		}
	}
    
    // Fetch data...
    private void fetchNPCShowResults() {
    	// The network lookup and the icon download run off the UI thread; the result returns
    	// through mNLHandler.
    	Thread t = new Thread() {
    		public void run() {
				// A fresh instance replaces any earlier result once filled, so a rotation meanwhile
				// keeps no half-filled lookup.
				Zybez zybez = new Zybez();
				zybez.LookupID("monsters_id?term=",npcID);
				// The icon is only downloaded for a valid lookup, so otherwise bmImg stays null
				// and mShowNPCInfo hides the icon view.
				if (zybez.isValidLookup()) {zybez.downloadItemIcon("http://open.tip.it/"+zybez.getLookupResult("img_url"));}
				// Assigned before the post, so updateResultsInUi reads the new instance.
				zybez_NL_Show = zybez;
				mNLHandler.post(mUpdateResults);
    		}
    	};
    	t.start();
    }
    
    final Runnable mUpdateResults = new Runnable() {
	    public void run() {updateResultsInUi();}
    };

   	/**
   	 * Runs on the UI thread. An empty source is reported as an ID or network error, and a
   	 * non-empty but invalid lookup as a server-side problem.
   	 */
   	private void updateResultsInUi() {
        dgShowNPCLookup.dismiss();
        if (zybez_NL_Show.getLookupSource().equals("")) {
			mShowMessage("Lookup error. Invalid item ID or Network connection error.");
        } else {
        	if (zybez_NL_Show.isValidLookup()) {
        		mShowNPCInfo();
		   	} else {
		    	mShowMessage("Unknown error. Tip.it may be experiencing problems, try again shortly.");
        	}
        }
    }
        
   	/**
   	 * Reuses the activity's builder. The dialog cannot be cancelled by Back, and its only button
   	 * closes the activity. An exception while showing it is ignored.
   	 */
   	private void mShowMessage(String sMsg) {
    	nl_builder.setMessage(sMsg)
    			.setTitle("Error")
    			.setCancelable(false)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		dialog.cancel();
		        		finish();
		        	}
    	});
    	
    	AlertDialog alert = nl_builder.create();
		try{
			alert.show();
		} catch (Exception e) {}
		
    }
}
