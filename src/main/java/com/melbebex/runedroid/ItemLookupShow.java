/*
 * Shows one item's details from a Zybez lookup, with a social bar, a favourite toggle and price
 * graphs. onCreate reads the item ID and name from the intent extras. It then either reuses a
 * Zybez kept across a configuration change, or starts a worker thread that fills a new one and
 * posts back to the UI thread through mILHandler, where mShowItemInfo copies the lookup results
 * into the views. The Socialize bar is built asynchronously, and like callbacks funnel into
 * setLikeButtonText, which owns the userLiked flag. Tapping a price-change row swaps the details
 * for a WebView graph, and Back or Up swaps them back.
 */
package com.melbebex.runedroid;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ItemLookupShow extends SherlockActivity {
	private AlertDialog.Builder il_builder; // Build a message box.
	private String itemID, itemName; // incoming item id, name
	/**
	 * Written by the fetch thread and read on the UI thread, hence volatile; it is also the object
	 * handed over to the next instance through onRetainNonConfigurationInstance.
	 */
	private volatile Zybez zybez_IL_Show;
	/**
	 * dgShowItemLookup covers the network fetch and graph_progress covers the graph page load;
	 * onPause dismisses both so neither outlives the window.
	 */
	private ProgressDialog dgShowItemLookup, graph_progress;
	private SQLiteSearchHistoryAssistant sqlliteItemHistoryHelper;
	/**
	 * Stays null when the intent has no extras, since it is only built in that branch of onCreate.
	 */
	private Entity socialEntity;

	// Declare Handler
	volatile Handler mILHandler = new Handler();

	// Declare a boolean for user has liked this page
	private Boolean userLiked = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Returns whatever onRetainNonConfigurationInstance gave back before a rotation, so a
		// lookup that already finished is shown again by mLoadItemInfo without another network
		// call.
		Zybez previousZybez = (Zybez) getLastNonConfigurationInstance();

		if (previousZybez != null) {
			zybez_IL_Show = previousZybez;
		} else {
			zybez_IL_Show = new Zybez();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_lookup_show);

		// Up navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		/* Setup a dialog message */
		il_builder = new AlertDialog.Builder(this);

		// Fresh Handler instance
		mILHandler = new Handler();

		// Opened here and closed in onDestroy; the options menu and the favourite toggle read and
		// write through it for the life of the activity.
		sqlliteItemHistoryHelper = new SQLiteSearchHistoryAssistant(this);
		sqlliteItemHistoryHelper.openDB();

		// Click event on price change to view graph
		View btnShowGraph30 = findViewById(R.id.il_info_pricechange1month);
		// All three rows share one listener, which tells them apart by view ID to choose 30, 90 or
		// 180 days.
		btnShowGraph30.setOnClickListener(priceChangeTextViewListerner);

		View btnShowGraph90 = findViewById(R.id.il_info_pricechange3month);
		btnShowGraph90.setOnClickListener(priceChangeTextViewListerner);

		View btnShowGraph180 = findViewById(R.id.il_info_pricechange6month);
		btnShowGraph180.setOnClickListener(priceChangeTextViewListerner);

		// Retrieve Item ID from extras
		Bundle extras = getIntent().getExtras();
		// Without extras no social entity is made and no lookup runs; only the error dialog
		// appears, and its Dismiss button finishes the activity.
		if (extras != null) {
			itemID = extras.getString("itemID");
			itemName = extras.getString("itemName");

			getSupportActionBar().setTitle(itemName);

			Socialize.onCreate(this, savedInstanceState);
			// The entity key is derived from the encoded item name, so every screen for the same
			// name shares one set of views, likes and comments.
			socialEntity = Entity.newInstance("http://www.app-host.example/mobile/links/?a=1&q=" + Functions.encodeURL(itemName), itemName);

			setupSocialBar();

			// Load new item info
			mLoadItemInfo();
		} else {
			mShowMessage("Lookup error. Invalid item ID or Network connection error.");
		}
	}

	/**
	 * Chains three asynchronous steps: Socialize initialisation, fetching the entity by key, then
	 * filling the views, likes and comments buttons. When the fetch fails with a 404, the entity
	 * is saved and this method runs again, so the second pass finds it.
	 */
	private void setupSocialBar() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// On low-density screens there is too little width, so the comments button is dropped from
		// the bar.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			// Hide social comments button on low density screens
			findViewById(R.id.social_comments).setVisibility(View.GONE);
		}

		Socialize.initAsync(this, new SocializeInitListener() {
			@Override
			public void onInit(Context context, IOCContainer container) {
				EntityUtils.getEntity(ItemLookupShow.this, socialEntity.getKey(), new EntityGetListener() {
					@Override
					public void onGet(Entity entity) {
						final EntityStats entityStats = entity.getEntityStats();
						// Shown again after a 404 hid it and the entity was saved
						findViewById(R.id.social_bar_view).setVisibility(View.VISIBLE);

						// Views button
						Button btnSocial = (Button) findViewById(R.id.social_views);
						// Adds one for this visit, which is recorded by ViewUtils.view below,
						// after these stats were fetched; for example, stats of 1233 views display
						// as " 1,234" through the English number format.
						btnSocial.setText(" " + NumberFormat.getInstance(Locale.ENGLISH).format(entityStats.getViews() + 1));

						// Comments button
						Button btnComments = (Button) findViewById(R.id.social_comments);
						btnComments.setText(" " + entityStats.getComments().toString());

						// Like button
						final Button btnLike = (Button) findViewById(R.id.social_likebtn);
						// Both dialogs are turned off so a tap on Like posts straight away without
						// prompting.
						final LikeOptions likeOptions = LikeUtils.getUserLikeOptions(getApplicationContext());
						likeOptions.setShowAuthDialog(false);
						likeOptions.setShowShareDialog(false);

						// Record a view of the entity
						ViewUtils.view(ItemLookupShow.this, socialEntity, new ViewAddListener() {
							public void onError(SocializeException error) {
							}

							public void onCreate(final com.socialize.entity.View view) {
							}
						});

						// Has entity been liked?
						LikeUtils.isLiked(ItemLookupShow.this, socialEntity.getKey(), new IsLikedListener() {
							@Override
							public void onLiked(Like like) {
								setLikeButtonText(true, entityStats.getLikes());
							}

							@Override
							public void onNotLiked() {
								setLikeButtonText(false, entityStats.getLikes());
							}
						});

						btnLike.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Hidden while the request runs so it cannot be tapped twice;
								// every callback below ends in setLikeButtonText, which shows it
								// again and hides the progress bar.
								btnLike.setVisibility(View.INVISIBLE);

								findViewById(R.id.social_progressbar).setVisibility(View.VISIBLE);

								// Like / Unlike
								if (userLiked != null && userLiked) {
									LikeUtils.unlike(ItemLookupShow.this, socialEntity.getKey(), new LikeDeleteListener() {
										public void onDelete() {
											// Goes through setLikeButton so the count is fetched
											// fresh instead of adjusting the stale entityStats
											// captured above.
											setLikeButton(false);
										}

										public void onError(SocializeException error) {
											// A count of -1 tells setLikeButtonText to raise an
											// error toast and leave the text and userLiked as they
											// were.
											setLikeButtonText(userLiked, -1);
										}
									});
								} else {
									LikeUtils.like(ItemLookupShow.this, socialEntity, likeOptions, new LikeAddListener() {
										public void onCreate(Like like) {
											setLikeButton(true);
										}

										public void onError(SocializeException error) {
											setLikeButtonText(userLiked, -1);
										}
									});
								}
							}
						});
					}

					@Override
					public void onError(SocializeException error) {
						// Hide social bar bar view
						findViewById(R.id.social_bar_view).setVisibility(View.GONE);

						// Entity not found: create it, then set up the bar again
						if (error != null && error.getLocalizedMessage() != null && error.getLocalizedMessage().contains("404")) {
							EntityUtils.saveEntity(ItemLookupShow.this, socialEntity, new EntityAddListener() {
								public void onError(SocializeException saveError) {
								}

								public void onCreate(Entity entity) {
									// Runs the whole setup again, and its onGet makes the hidden
									// bar visible.
									setupSocialBar();
								}
							});
						}
					}
				});
			}

			@Override
			public void onError(SocializeException ex) {
				// Hide social bar bar view
				findViewById(R.id.social_bar_view).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Re-reads the entity after a like or unlike so the count in the button text matches the
	 * server; a failed read falls back to the error path with -1.
	 */
	private void setLikeButton(final Boolean liked) {
		EntityUtils.getEntity(this, socialEntity.getKey(), new EntityGetListener() {
			@Override
			public void onGet(Entity entity) {
				final EntityStats entityStats = entity.getEntityStats();
				setLikeButtonText(liked, entityStats.getLikes());
			}

			@Override
			public void onError(SocializeException error) {
				setLikeButtonText(userLiked, -1);
			}
		});
	}

	/**
	 * Always restores the button and hides the progress bar, then either shows an error toast for
	 * -1 or rewrites the text, icon and userLiked. For example, (true, 3) gives "Unlike (3)" with
	 * the liked icon, and (false, 0) gives plain "Like", since a zero count adds no bracket.
	 */
	private void setLikeButtonText(final Boolean liked, final int likeCount) {
		// Hide like progress bar
		findViewById(R.id.social_progressbar).setVisibility(View.GONE);

		// Show the button;
		final Button btnLike = (Button) findViewById(R.id.social_likebtn);
		btnLike.setVisibility(View.VISIBLE);

		// Adjust padding around icon
		btnLike.setBackgroundResource(R.drawable.btn_social_bar);
		// Converts 8dp to pixels for the current screen; at a density factor of 2.0 this yields 16
		// pixels of right padding.
		int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		btnLike.setPadding(0, 0, padding_in_px, 0);

		// Latest like count text
		if (likeCount == -1) {
			Toast.makeText(getApplicationContext(), "Error setting like...Maybe no network connection?", Toast.LENGTH_LONG).show();
		} else {
			String likeCountString = "";
			if (likeCount > 0) {
				likeCountString = " (" + likeCount + ")";
			}

			Drawable img;

			// Update the button text
			if (liked) {
				btnLike.setText("Unlike" + likeCountString);
				img = getResources().getDrawable(R.drawable.liked);
			} else {
				btnLike.setText("Like" + likeCountString);
				img = getResources().getDrawable(R.drawable.like);
			}

			btnLike.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

			// Set userLiked boolean
			userLiked = liked;
		}
	}

	public void showComments(View v) {
		CommentUtils.showCommentView(this, socialEntity);
	}

	public void shareItem(View v) {
		// Shows the Socialize share dialog; when the flow pauses, a comment prompt is shown, and
		// after each post a toast names the network it went to.
		ShareUtils.showShareDialog(this, socialEntity, new SocialNetworkDialogListener() {
			@Override
			public void onFlowInterrupted(DialogFlowController controller) {
				// Ask the user for an optional share comment
				showShareCommentDialog(ItemLookupShow.this, controller);
			}

			@Override
			public boolean onContinue(Dialog dlg, boolean remember, SocialNetwork... networks) {
				return true;
			}

			@Override
			public void onAfterPost(Activity parent, SocialNetwork socialNetwork, JSONObject response) {
				// A share has just happened (We can get the network name here)
				Toast.makeText(ItemLookupShow.this, "Shared to " + socialNetwork.name(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showShareCommentDialog(Context context, final DialogFlowController controller) {
		// Set an EditText view to get user input
		final EditText text = new EditText(context);
		// Five lines tall with text anchored to the top, so the box looks like a multi-line
		// comment field.
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Share");
		builder.setMessage("Enter a comment (Optional)");

		// OK hands the typed text, which may be empty, back to the share flow, and Cancel stops
		// it; one of these two calls is what lets the flow continue.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// OK
				controller.onContinue(text.getText().toString());
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				controller.onCancel();
			}
		});

		AlertDialog dialog = builder.create();

		try {
			dialog.setView(text);
			dialog.show();
		} catch (Exception e) {
		}
	}

	// Action: Back press
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open graph and restores the item details, consuming the key; only
		// when the graph is already GONE does the default Back behaviour run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			LinearLayout layGraph = (LinearLayout) findViewById(R.id.ge_graph_layout);

			if (layGraph.getVisibility() != View.GONE) {
				layGraph.setVisibility(View.GONE);
				findViewById(R.id.item_info_scrollview).setVisibility(View.VISIBLE);

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The retained object is the field's value at the moment of the change; if the fetch
		// thread has not yet replaced it, the new instance sees an empty lookup source and starts
		// its own fetch.
		return zybez_IL_Show;
	}

	/**
	 * Clicks on any other view fall through the switch and do nothing.
	 */
	private View.OnClickListener priceChangeTextViewListerner = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.il_info_pricechange1month:
					showGraphs(30);
					break;
				case R.id.il_info_pricechange3month:
					showGraphs(90);
					break;
				case R.id.il_info_pricechange6month:
					showGraphs(180);
					break;
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void showGraphs(Integer days) {
		LinearLayout layGraph = (LinearLayout) findViewById(R.id.ge_graph_layout);
		layGraph.setVisibility(1);
		findViewById(R.id.item_info_scrollview).setVisibility(View.GONE);

		WebView webView = (WebView) findViewById(R.id.webGraph);
		WebSettings webSettings = webView.getSettings();
		// The graph page needs JavaScript to draw, hence the lint suppression on this method.
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			// Loads every followed link in this same WebView and reports it handled, so navigation
			// stays inside the graph pane instead of leaving the app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// graph_progress may already be gone by the time the page finishes, after onPause
				// dismissed it, so both null and showing are checked.
				if (graph_progress != null) {
					if (graph_progress.isShowing()) {
						graph_progress.dismiss();
					}
				}
			}
		});

		// Show the graph
		webView.loadUrl("http://www.app-host.example/client/utils/gegraphs/index.php?&view=mob&id=" + zybez_IL_Show.getLookupResult("item_price_id").toString() + "&days=" + days);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Assigned after loadUrl; the page callbacks arrive later on the UI thread, once this
		// method has returned, so onPageFinished sees this dialog.
		graph_progress = ProgressDialog.show(ItemLookupShow.this, "", "Loading. Please wait...", true);
	}

	// Social
	@Override
	protected void onPause() {
		// Socialize
		super.onPause();
		// Dismissing here keeps the dialogs from leaking their window when the activity is paused
		// or recreated; any exception from dismiss is caught and ignored.
		Socialize.onPause(this);

		// Common
		try {
			if (dgShowItemLookup != null)
				dgShowItemLookup.dismiss();
			if (graph_progress != null)
				graph_progress.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		// Socialize
		super.onResume();
		Socialize.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleanup SQL helper
		sqlliteItemHistoryHelper.closeDB();
	}

	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.item_lookup_show, menu);

		// Check current favourite status
		boolean status = sqlliteItemHistoryHelper.getSearchItemFavStatus("items", "item_name", itemName);
		if (status) {
			menu.findItem(R.id.ab_fav).setIcon(R.drawable.ic_action_star_10);
		}

		return super.onCreateOptionsMenu(menu);
	}

	// Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up mirrors Back: with the graph open it returns to the details, otherwise it
				// finishes the activity.
				if (findViewById(R.id.ge_graph_layout).getVisibility() == View.VISIBLE) {
					findViewById(R.id.ge_graph_layout).setVisibility(View.GONE);
					findViewById(R.id.item_info_scrollview).setVisibility(View.VISIBLE);
				} else {
					finish();
				}

				return true;
			case R.id.ab_fav:
				setLookupItemAsFav();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Set look up item as a favourite
	public void setLookupItemAsFav() {
		// The favourite flag is stored per item name in the "items" table, so each call reads the
		// current value and writes its opposite.
		boolean status = sqlliteItemHistoryHelper.getSearchItemFavStatus("items", "item_name", itemName);

		// Toggle result
		if (status) {
			sqlliteItemHistoryHelper.setSearchItemFavStatus("items", "item_name", itemName, false);
			Toast.makeText(getApplicationContext(), itemName + " removed from favorites", Toast.LENGTH_SHORT)
					.show();
		} else {
			sqlliteItemHistoryHelper.setSearchItemFavStatus("items", "item_name", itemName, true);
			Toast.makeText(getApplicationContext(), itemName + " added to favorites", Toast.LENGTH_SHORT).show();
		}

		// Recreate menu
		invalidateOptionsMenu();
	}

	// Load item info to screen (try fetch from network if no loco data available)
	private void mLoadItemInfo() {
		// An empty lookup source means the Zybez holds no result yet, as with a freshly created
		// one; a retained one with data is shown at once without a network call.
		if (zybez_IL_Show.getLookupSource().equals("")) {
			// Dismissed in updateResultsInUi once the fetch thread posts back.
			dgShowItemLookup = ProgressDialog.show(ItemLookupShow.this, "", "Loading item info...", true);
			fetchItemShowResults();
		} else {
			mShowItemInfo();
		}
	}

	// Show item info details
	private void mShowItemInfo() {
		TextView txtMembers = (TextView) findViewById(R.id.il_info_members);
		txtMembers.setText(zybez_IL_Show.yesNo(zybez_IL_Show.getLookupResult("members")));

		TextView txtTradable = (TextView) findViewById(R.id.il_info_tradable);
		txtTradable.setText(zybez_IL_Show.yesNo(zybez_IL_Show.getLookupResult("item_tradable")));

		TextView txtEquipable = (TextView) findViewById(R.id.il_info_equipable);
		txtEquipable.setText(zybez_IL_Show.yesNo(zybez_IL_Show.getLookupResult("item_equipable")));

		TextView txtWeight = (TextView) findViewById(R.id.il_info_weight);
		txtWeight.setText(zybez_IL_Show.getLookupResult("item_weight") + "kg");

		TextView txtExamine = (TextView) findViewById(R.id.il_info_examine);
		txtExamine.setText(zybez_IL_Show.getLookupResult("item_examine_text_en"));

		/* Item Prices */
		TextView txtPrice = (TextView) findViewById(R.id.il_info_marketprice);
		// Only a value that parses as an integer goes through formatPrice; any other text, such as
		// a placeholder, is shown as received.
		if (Functions.isParsableToInt(zybez_IL_Show.getLookupResult("item_current_market_price").toString())) {
			txtPrice.setText(zybez_IL_Show.formatPrice(zybez_IL_Show.getLookupResult("item_current_market_price")));
		} else {
			txtPrice.setText(zybez_IL_Show.getLookupResult("item_current_market_price"));
		}

		TextView txtHighAlch = (TextView) findViewById(R.id.il_info_highalc);
		txtHighAlch.setText(zybez_IL_Show.formatPrice(zybez_IL_Show.getLookupResult("item_price_alchemy_max")));

		TextView txtLowAlch = (TextView) findViewById(R.id.il_info_lowalc);
		txtLowAlch.setText(zybez_IL_Show.formatPrice(zybez_IL_Show.getLookupResult("item_price_alchemy_min")));

		TextView txtGenStoreSell = (TextView) findViewById(R.id.il_info_genstoresell);
		txtGenStoreSell.setText(zybez_IL_Show.formatPrice(zybez_IL_Show.getLookupResult("item_sell_price")));

		TextView txtGenStoreBuy = (TextView) findViewById(R.id.il_info_genstorebuy);
		txtGenStoreBuy.setText(zybez_IL_Show.formatPrice(zybez_IL_Show.getLookupResult("item_buy_price")));

		// A usable price ID, neither "N/A" nor "0", is what the graph URL is built from. With one,
		// the change rows get an underlined "View Graph" link and are clickable; without one,
		// today's change reads N/A and setClickable(false) keeps the shared listener from firing.
		if (!zybez_IL_Show.getLookupResult("item_price_id").equals("N/A") && !zybez_IL_Show.getLookupResult("item_price_id").toString().equals("0"))
		{
			TextView txtPriceChangeToday = (TextView) findViewById(R.id.il_info_pricechange_today);
			// Percent signs are removed from today's change only; the monthly rows keep whatever
			// formatPriceChange returns.
			txtPriceChangeToday.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_today")).replace("%", "")), TextView.BufferType.SPANNABLE);

			TextView txtPriceChange1Month = (TextView) findViewById(R.id.il_info_pricechange1month);
			txtPriceChange1Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_month")) + " (<u>View Graph</u>)"), TextView.BufferType.SPANNABLE);
			txtPriceChange1Month.setClickable(true);

			TextView txtPriceChange3Month = (TextView) findViewById(R.id.il_info_pricechange3month);
			txtPriceChange3Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_3_month")) + " (<u>View Graph</u>)"), TextView.BufferType.SPANNABLE);
			txtPriceChange3Month.setClickable(true);

			TextView txtPriceChange6Month = (TextView) findViewById(R.id.il_info_pricechange6month);
			txtPriceChange6Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_6_month")) + " (<u>View Graph</u>)"), TextView.BufferType.SPANNABLE);
			txtPriceChange6Month.setClickable(true);
		}
		else 
		{
			TextView txtPriceChangeToday = (TextView) findViewById(R.id.il_info_pricechange_today);
			txtPriceChangeToday.setText(Html.fromHtml("N/A"), TextView.BufferType.SPANNABLE);

			TextView txtPriceChange1Month = (TextView) findViewById(R.id.il_info_pricechange1month);
			txtPriceChange1Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_month"))), TextView.BufferType.SPANNABLE);
			txtPriceChange1Month.setClickable(false);

			TextView txtPriceChange3Month = (TextView) findViewById(R.id.il_info_pricechange3month);
			txtPriceChange3Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_3_month"))), TextView.BufferType.SPANNABLE);
			txtPriceChange3Month.setClickable(false);

			TextView txtPriceChange6Month = (TextView) findViewById(R.id.il_info_pricechange6month);
			txtPriceChange6Month.setText(Html.fromHtml(zybez_IL_Show.formatPriceChange(zybez_IL_Show.getLookupResult("item_price_change_6_month"))), TextView.BufferType.SPANNABLE);
			txtPriceChange6Month.setClickable(false);
		}

		TextView txtBuyLimit = (TextView) findViewById(R.id.il_info_pricebuylimit);
		txtBuyLimit.setText(zybez_IL_Show.getLookupResult("buy_limit"));

		// Show stats
		if (!zybez_IL_Show.getLookupResult("item_compiled").equals("[]") || !zybez_IL_Show.getLookupResult("item_compiled").equals("")) {
			showStatBonuses();
		}

		// Uses/made by/obtained from
		TextView txtUses = (TextView) findViewById(R.id.il_info_uses);
		txtUses.setText(Html.fromHtml("<b>Uses:</b> " + zybez_IL_Show.getLookupResult("uses")));

		TextView txtMadeBy = (TextView) findViewById(R.id.il_info_madeby);
		txtMadeBy.setText(Html.fromHtml("<b>Made by:</b> " + zybez_IL_Show.getLookupResult("made_by")));

		TextView txtObtained = (TextView) findViewById(R.id.il_info_obtained);
		txtObtained.setText(Html.fromHtml("<b>Obtained from:</b> " + zybez_IL_Show.getLookupResult("item_source_text_en")));

		TextView txtNotes = (TextView) findViewById(R.id.il_info_notes);
		// Html.fromHtml collapses plain newlines, so each is turned into a <br /> to keep the
		// notes' line breaks.
		txtNotes.setText(Html.fromHtml("<b>Notes:</b> " + zybez_IL_Show.getLookupResult("item_notes").replaceAll("\n", "<br />")));

		TextView txtCredits = (TextView) findViewById(R.id.il_info_credits);
		txtCredits.setText(Html.fromHtml("<b>Credits:</b> " + zybez_IL_Show.getLookupResult("item_credits")));

		ImageView imgIcon = (ImageView) findViewById(R.id.il_info_icon);
		// The bitmap was downloaded by the fetch thread, and only for a valid lookup.
		imgIcon.setImageBitmap(zybez_IL_Show.bmImg);
	}

	/**
	 * Walks four parallel arrays by index, one entry per stat. Stats that carry a value get their
	 * row shown, and the divider under the previous shown row is revealed, so no divider trails
	 * the last row. For example, if only stats 0, 3 and 7 have values, dividers 0 and 3 are shown.
	 * There are only eleven dividers because the twelfth stat has no row below it.
	 */
	private void showStatBonuses() {
		/* Stats - Start */

		// Stat keys matched up to resource IDs and displayed on ui if not empty

		// Mapped ui resources
		int[] bonusTextViewIDs = new int[] { R.id.il_stat_1, R.id.il_stat_2, R.id.il_stat_3, R.id.il_stat_4, R.id.il_stat_5, R.id.il_stat_6, R.id.il_stat_7, R.id.il_stat_8, R.id.il_stat_9, R.id.il_stat_10, R.id.il_stat_11, R.id.il_stat_12 };
		int[] bonusRowDividerIDs = new int[] { R.id.il_tblrowbdr_stat_1, R.id.il_tblrowbdr_stat_2, R.id.il_tblrowbdr_stat_3, R.id.il_tblrowbdr_stat_4, R.id.il_tblrowbdr_stat_5, R.id.il_tblrowbdr_stat_6, R.id.il_tblrowbdr_stat_7, R.id.il_tblrowbdr_stat_8, R.id.il_tblrowbdr_stat_9, R.id.il_tblrowbdr_stat_10, R.id.il_tblrowbdr_stat_11 };
		String[] bonusIDtoJSONString = new String[] { "damage", "hit_bonus", "style", "class", "speed", "ammo", "armour", "life_bonus", "prayer_bonus", "melee_crit", "ranged_crit", "magic_crit" };
		String[] bonusIDtoString = new String[] { "Damage", "Hit Bonus", "Style", "Type", "Speed", "Ammo", "Armour", "Life Bonus", "Prayer Bonus", "Melee Crit", "Ranged Crit", "Magic Crit" };

		// Loop through the stat fields, pairing each with its ui resources.
		int lastVisibleRowID = -1;

		for (int i = 0; i < bonusTextViewIDs.length; i++) {
			String statBonus = zybez_IL_Show.getEOCData("eoc_stats", bonusIDtoJSONString[i]);

			// "0", "N/A" and "--" all mean the item has no such stat, so the row is skipped.
			if (!statBonus.equals("0") && !statBonus.equals("N/A") && !statBonus.equals("--")) {
				// Show the "Item Stats" header
				findViewById(R.id.il_header_item_stats).setVisibility(View.VISIBLE);

				// Show the stat bonus
				TextView txtBonus = (TextView) findViewById(bonusTextViewIDs[i]);
				txtBonus.setVisibility(View.VISIBLE);

				// Formatting. Add % to crit bonuses.
				txtBonus.setText(bonusIDtoString[i] + ": " + formatStatBonus(statBonus, i));

				if (i != bonusTextViewIDs.length && lastVisibleRowID != -1) {
					// Show the previous row divider	
					findViewById(bonusRowDividerIDs[lastVisibleRowID]).setVisibility(1);
				}

				lastVisibleRowID = i;
			}
		}
	}

	/**
	 * Indexes 9 to 11 are the crit stats in bonusIDtoString, so they get a percent sign; for
	 * example, "5" at index 10 becomes "5%". Reordering the arrays requires changing these cases
	 * too.
	 */
	private String formatStatBonus(String bonus, int statIndex) {
		String newBonus = bonus;

		switch (statIndex) {
			case 9:
			case 10:
			case 11:
				// Melee Crit, Ranged Crit, Magic Crit
				newBonus += "%";
				break;
		}

		return newBonus;
	}

	protected void fetchItemShowResults() {
		// The lookup, icon download and price replacement all run on this thread to keep network
		// work off the UI thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Item lookup, filled before it replaces the field, so a rotation meanwhile keeps
				// no half-filled lookup
				Zybez zybez = new Zybez();
				zybez.LookupID("items_id?term=", itemID);

				// The icon and the price replacement are only attempted for a valid lookup; an
				// invalid one is still published so updateResultsInUi can report it.
				if (zybez.isValidLookup()) {
					// Download item icon
					zybez.downloadItemIcon("http://open.tip.it/" + zybez.getLookupResult("img_url"));

					// Same price-ID test as in mShowItemInfo, so the price is replaced only for
					// items that also get graph links.
					if (!zybez.getLookupResult("item_price_id").equals("N/A") && !zybez.getLookupResult("item_price_id").equals("0"))
					{
						zybez.replacePriceWithGEPrice(zybez.getLookupResult("item_price_id").toString());
					}
				}
				zybez_IL_Show = zybez;

				// Views may only be touched on the UI thread, so the result is handed over through
				// the handler rather than displayed here.
				mILHandler.post(mUpdateResults);
			}
		};

		thread.start();
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Picks one of three outcomes: an empty lookup source means nothing came back at all, a valid
	 * lookup is displayed, and anything else reports a server-side problem.
	 */
	private void updateResultsInUi() {
		// Shown by mLoadItemInfo before the fetch started; this is the first and only place it is
		// closed after a successful run.
		dgShowItemLookup.dismiss();

		if (zybez_IL_Show.getLookupSource().equals("")) {
			// No loco, no network
			mShowMessage("Lookup error. Invalid item ID or Network connection error.");
		} else if (zybez_IL_Show.isValidLookup()) {
			mShowItemInfo();
		} else {
			mShowMessage("Unknown error. Tip.It may be experiencing problems, try again shortly.");
		}
	}

	/**
	 * Not cancelable, so the only way out is Dismiss, which also finishes the activity; this is
	 * the exit path for every lookup error. If showing fails, the exception is ignored and no
	 * dialog appears.
	 */
	private void mShowMessage(String sMsg) {
		// il_builder is made in onCreate. Every call overwrites its message and button.
		il_builder.setMessage(sMsg)
				.setTitle("Error")
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						finish();
					}
				});

		AlertDialog alert = il_builder.create();

		try {
			alert.show();
		} catch (Exception e) {
		}
	}
}
