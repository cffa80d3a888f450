/*
 * Shows one news article named by intent extras, with an ad and a social bar of view, comment and
 * like counts from Socialize. onCreate reads the title and link and builds a Socialize Entity
 * keyed by the link. It then sets up the social bar and loads the article. When RsNewsGrabber
 * holds no source, a worker thread fetches it and posts mUpdateResults back through a Handler;
 * otherwise the cached source is rendered at once. Articles with images render twice: imgURLGetter
 * collects image URLs, a second worker downloads them into newsImgs, and mUpdateImages re-renders
 * with imgSetter.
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
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RsNewsShow extends SherlockActivity {
	/**
	 * Created in both branches of onCreate, so mShowMessage can always build its error dialog from
	 * it.
	 */
	private AlertDialog.Builder rsNewsShow_builder;
	/**
	 * Both handlers are created on the UI thread, so runnables that worker threads post through
	 * them run on the main thread, where views may be touched.
	 */
	volatile Handler mRsNewsShowHandler            = new Handler();
	volatile Handler mDlImgsHandler				   = new Handler();
	/**
	 * Set only when a fetch starts; both onPause and updateResultsInUi dismiss it.
	 */
	private ProgressDialog dgRsNewsShow;
	/**
	 * Keyed by newsLink, so every opening of the same link shares one set of views, likes and
	 * comments.
	 */
	private Entity socialEntity;
	private String newsTitle = "";
	private String newsLink  = "";
	
	/**
	 * Null until setLikeButtonText first succeeds, then the like state last shown on the button;
	 * the click handler treats null as not liked.
	 */
	private Boolean userLiked = null;
	
	/**
	 * Parallel lists: newsImgs.get(i) is the downloaded drawable for imgURLs.get(i), since
	 * downloadArticleImages appends in the iteration order of imgURLs.
	 */
	private List<String> imgURLs = new ArrayList<String>();
	private List<Drawable> newsImgs = new ArrayList<Drawable>();
	
	/**
	 * First-pass getter, called by Html.fromHtml once per img tag: it records sources containing
	 * "http" and returns a placeholder, so sources without "http" show the placeholder but are
	 * never downloaded.
	 */
	private Html.ImageGetter imgURLGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
        	if(source.contains("http")){
        		imgURLs.add(source);
        	}
        	
		    // Bounds must be set, because a drawable with empty bounds draws nothing inside the
		    // text.
		    Drawable d = getResources().getDrawable(R.drawable.picture);
		    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    return d;
	    }
	};
	
	/**
	 * Second-pass getter: returns the drawable at the first index whose URL equals the source, or
	 * null when no URL matches.
	 */
	private Html.ImageGetter imgSetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
        	Drawable d = null;
        	for (int i = 0; i < imgURLs.size(); i++) {
				if(imgURLs.get(i).equals(source) && !imgURLs.get(i).equals(null)){
					d = newsImgs.get(i);
					break;
				}
        	}
        	if(d != null){
        		// Only the width is clamped to the display; the height stays intrinsic, e.g. a
        		// 600x300 image on a 480 px display gets bounds 480x300, while a 200 px wide image
        		// keeps its own size.
        		Display display = getWindowManager().getDefaultDisplay();
        		int width = display.getWidth();
        		if(width > d.getIntrinsicWidth()){
        			width = d.getIntrinsicWidth();
        		}
        		d.setBounds(0, 0, width, d.getIntrinsicHeight());
        	}
	        return d;
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs_news_show);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // With no extras nothing is loaded, and the error dialog's Dismiss button finishes the
        // screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	rsNewsShow_builder = new AlertDialog.Builder(this);
        	
        	mRsNewsShowHandler = new Handler();
        	
        	AdView adView = (AdView)this.findViewById(R.id.ad);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        	
        	// increaseFontSize also writes the choice back to the same preference and rebuilds the
        	// menu, so applying it here keeps the menu check in step.
        	SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
	        if (settings.getBoolean("increase_font_size", false)) {
	            increaseFontSize(true);
	        }else{
	        	increaseFontSize(false);
	        }
	        
	        // Passing the title through fromHtml and toString turns entities and tags into plain
	        // text for the title label and the entity name.
	        newsTitle = Html.fromHtml(extras.getString("newsTitle")).toString();
	        newsLink  = extras.getString("newsLink");
	        // Clearing the cached source makes mLoadNewsArticle fetch this article instead of
	        // rendering whatever source RsNewsGrabber still holds.
	        if(extras.getBoolean("newsDirect"))
        		RsNewsGrabber.clearRsNewsItemSource();
	        
	        // Must be built before setupSocialBar, which reads its key in async callbacks.
	        socialEntity = Entity.newInstance(newsLink, newsTitle);
	        
	        Socialize.onCreate(this, savedInstanceState);  
	        
	        setupSocialBar();
        
        	mLoadNewsArticle();
        }else{
        	rsNewsShow_builder = new AlertDialog.Builder(this);
        	mShowMessage("Lookup error. Invalid news article or Network connection error.");
        }
    }
    
    /**
     * Initialises Socialize, fetches the entity's stats, then fills the buttons, records a view,
     * reads the like state and wires the like button. A 404 hides the bar, saves the entity and
     * reruns this method once the save succeeds.
     */
    private void setupSocialBar() {
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
        	findViewById(R.id.social_comments).setVisibility(android.view.View.GONE);
        }
    	
        Socialize.initAsync(this, new SocializeInitListener() {
           @Override 
           public void onInit(Context context, IOCContainer container) {
        	   
        	   EntityUtils.getEntity(RsNewsShow.this, socialEntity.getKey(), new EntityGetListener() {
				
					@Override
					public void onGet(Entity result) {
						final EntityStats entityStats = result.getEntityStats();
						// Shown again after a 404 hid it and the entity was saved
						RsNewsShow.this.findViewById(R.id.social_bar_view).setVisibility(android.view.View.VISIBLE);
						final Button btnSocial = (Button)RsNewsShow.this.findViewById(R.id.social_views); 
                		// Adds one for the view recorded just below, e.g. 1234 stored views show
                		// as " 1,235" with English digit grouping.
                		btnSocial.setText(" " + NumberFormat.getInstance(java.util.Locale.ENGLISH).format(entityStats.getViews()+1));
						
						Button btnComments = (Button)RsNewsShow.this.findViewById(R.id.social_comments); 
                		btnComments.setText(" " + entityStats.getComments().toString());
                		
                		final Button btnLike = (Button)RsNewsShow.this.findViewById(R.id.social_likebtn); 
                		// Auth and share prompts are turned off, so a tap likes at once without a
                		// dialog.
                		final LikeOptions likeOptions = LikeUtils.getUserLikeOptions(getApplicationContext());
                		likeOptions.setShowAuthDialog(false);
                		likeOptions.setShowShareDialog(false);
	                        
	                	ViewUtils.view(RsNewsShow.this, socialEntity, new ViewAddListener() {

	    					@Override
	    					public void onCreate(View result) {
	    					}

	    					@Override
	    					public void onError(SocializeException error) {

	    					}
	    				});
	                		
	                	// The label uses the like count from this stats fetch; setLikeButton
	                	// refetches it after each change.
	                	LikeUtils.isLiked(RsNewsShow.this, socialEntity.getKey(), new IsLikedListener() {

	    					@Override
	    					public void onLiked(Like like) {
	    						setLikeButtonText(true, entityStats.getLikes());
	    					}

	    					@Override
	    					public void onNotLiked() {
	    						setLikeButtonText(false, entityStats.getLikes());
	    					}
	    				});
	                		
	                	// The button hides and a spinner shows while the request runs; every
	                	// success and error path ends in setLikeButtonText, which restores both.
	                	btnLike.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(android.view.View view) {
								btnLike.setVisibility(android.view.View.INVISIBLE);
		                        RsNewsShow.this.findViewById(R.id.social_progressbar).setVisibility(android.view.View.VISIBLE);
		                		
								if(userLiked != null && userLiked) {
									LikeUtils.unlike(RsNewsShow.this, socialEntity.getKey(), new LikeDeleteListener() {

				    					@Override
				    					public void onDelete() {
				    						setLikeButton(false);
				    					}

				    					@Override
				    					public void onError(SocializeException error) {
				    						// -1 makes setLikeButtonText show an error toast and
				    						// leave the label and userLiked unchanged.
				    						setLikeButtonText(userLiked, -1);
				    					}
				    				});
								}else {
									LikeUtils.like(RsNewsShow.this, socialEntity, likeOptions, new LikeAddListener() {
	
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
					public void onError(SocializeException error) {
						RsNewsShow.this.findViewById(R.id.social_bar_view).setVisibility(android.view.View.GONE);
						if(error != null && error.getLocalizedMessage() != null) {
							// A 404 is detected only by text in the error message; any other error
							// leaves the bar hidden.
							if (error.getLocalizedMessage().contains("404")) {
							   	 // If you get a 404 then the entity doesn't yet exist.
			                     // Just create it and get its updated stats.
								EntityUtils.saveEntity(RsNewsShow.this, socialEntity, new EntityAddListener() {
	
									@Override
									public void onError(SocializeException error) {
										
									}
	
									@Override
									public void onCreate(Entity result) {
										// Re-entering setupSocialBar fetches the now existing
										// entity; if the save fails, the bar stays hidden.
										setupSocialBar();
									}
								});
							}
						}
					}
        	   });
           }
           @Override
           public void onError(SocializeException error) {
           	// An init failure leaves no social bar at all.
           	RsNewsShow.this.findViewById(R.id.social_bar_view).setVisibility(android.view.View.GONE);
           }
        });
    }
    
    /**
     * Runs after a like or unlike succeeds; liked is the new state, and the count comes from a
     * fresh fetch so it includes the change.
     */
    private void setLikeButton(final Boolean liked) {
    	EntityUtils.getEntity(this, socialEntity.getKey(), new EntityGetListener() {
    		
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
    
    private void setLikeButtonText(Boolean liked, int likeCount){
    	RsNewsShow.this.findViewById(R.id.social_progressbar).setVisibility(android.view.View.GONE);
        Button btnLike = (Button)RsNewsShow.this.findViewById(R.id.social_likebtn); 
        btnLike.setVisibility(android.view.View.VISIBLE);
        btnLike.setBackgroundResource(R.drawable.btn_social_bar);
        float sizeInDip = 8f;
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Converts 8dp to pixels for the right padding, e.g. 12 px at a density of 1.5.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, displayMetrics);
        btnLike.setPadding(0, 0, px, 0);
        
        // Update like count if we got it
        if(likeCount == -1){
        	// -1 flags a failed request, so only the toast appears and the previous label stays.
        	Toast.makeText(getApplicationContext(), "Error setting like...Maybe no network connection?", Toast.LENGTH_LONG).show();
        }else{
        	String likeCountString = "";
        	// A count of zero shows no number: 0 gives "Like", 3 gives "Like (3)".
        	if(likeCount > 0){ likeCountString = " ("+likeCount+")"; }
        	Drawable img;
        	
        	if(liked){ 
        		btnLike.setText("Unlike"+likeCountString);
        		img = getResources().getDrawable( R.drawable.liked );
        	}else{
        		btnLike.setText("Like"+likeCountString); 
        		img = getResources().getDrawable( R.drawable.like );
        	}
        	
        	btnLike.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        	// Updated only here, so the next tap toggles from the state the label shows.
        	userLiked = liked;
        }
    }
    
    /**
     * The single View parameter matches the signature that android:onClick handlers need.
     */
    public void showComments(android.view.View v) {
        CommentUtils.showCommentView(this, socialEntity);
    }
    
    public void shareItem(android.view.View v){
        ShareUtils.showShareDialog(this, socialEntity, new SocialNetworkDialogListener() {
			@Override
			public boolean onContinue(Dialog dialog, boolean isPostPost,
					SocialNetwork... networks) {
				return true;
			}
			@Override
			public void onFlowInterrupted(final DialogFlowController controller) {
				// The flow resumes only when the dialog below calls onContinue or onCancel on this
				// controller.
				showShareCommentDialog(RsNewsShow.this, controller);
			}
			@Override
			public void onAfterPost(Activity parent, SocialNetwork socialNetwork,
					JSONObject jsonObject) {
				Toast.makeText(RsNewsShow.this, "Shared to " + socialNetwork.name(), Toast.LENGTH_SHORT).show();
			}
        });
	}
	/**
	 * OK passes the typed text to the controller, possibly empty since the comment is optional;
	 * Cancel calls onCancel.
	 */
	public void showShareCommentDialog(Context context, final DialogFlowController controller) {
		
		final EditText text = new EditText(context);
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Share");
		builder.setMessage("Enter a comment (Optional)");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				controller.onContinue(text.getText().toString());
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				controller.onCancel();
			}
		});

		AlertDialog dialog = builder.create();
		// Any exception from attaching the view or showing the dialog is caught and ignored.
		try {
			dialog.setView(text);
			dialog.show();
		} catch (Exception e) {
			
		}
	}
        
    @Override
    protected void onPause() {
    	Socialize.onPause(this);
    	super.onPause();
    	
		// Dismissed here as well; if a fetch is still running, updateResultsInUi dismisses it
		// again when the result arrives.
		if (dgRsNewsShow != null) { dgRsNewsShow.dismiss(); }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Pending result posts are dropped when the screen goes. The worker threads themselves
		// keep running.
		mRsNewsShowHandler.removeCallbacks(mUpdateResults);
		mDlImgsHandler.removeCallbacks(mUpdateImages);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Socialize.onResume(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.rs_news_show, menu);
        
        TextView lblBody = (TextView) findViewById(R.id.rs_news_show_body);
        // getTextSize is in pixels. It equals 12sp in pixels, under any font scale, for the small
        // setting, which leaves the font item unchecked.
        if(lblBody.getTextSize() == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())){
        	menu.findItem(R.id.ab_news_font).setChecked(false);
        }else{
        	menu.findItem(R.id.ab_news_font).setChecked(true);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
        boolean bResult = true;
    	
		// The font item flips on its current check state, where checked means the larger size;
		// saveFontSize then rebuilds the menu so the check follows the new size.
		switch (item.getItemId()) {
		case android.R.id.home:
        	finish();
        	break;
        case R.id.ab_news_font:            
        	increaseFontSize(!item.isChecked());
            break;
        case R.id.ab_news_browser:
        	// Opens the article link in whatever app handles ACTION_VIEW for it.
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsLink));
        	startActivity(browserIntent);
        	break;
        default:
	    	bResult = super.onOptionsItemSelected(item);
        }
        
        return bResult;
    }
    
    /**
     * 14sp when increased, 12sp otherwise; the 12 must match the value onCreateOptionsMenu
     * compares against.
     */
    private void increaseFontSize(boolean bIncrease){
		TextView lblBody = (TextView) findViewById(R.id.rs_news_show_body);
		if(bIncrease){
			lblBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}else{
			lblBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		
		saveFontSize(bIncrease);
    }
    
	private void saveFontSize(boolean bIncreased) {
		SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("increase_font_size", bIncreased);
		// commit writes synchronously, so the choice is stored before the menu is rebuilt.
		editor.commit();
		
		// Makes onCreateOptionsMenu run again and re-read the body's text size.
		invalidateOptionsMenu();
	}
	
	/**
	 * An empty cached source starts a fetch with orientation locked and a progress dialog; any
	 * other source is rendered at once.
	 */
	private void mLoadNewsArticle(){
		if(RsNewsGrabber.RsNewsItemSource.equals("")){
			// Lock the current orientation while the article loads
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			dgRsNewsShow = ProgressDialog.show(RsNewsShow.this, "", "Loading news...", true);
			fetchRsNewsItemResults();
		}else{
			mShowNewsArticle(false);
		}
	}
	
	/**
	 * bSetImages is false for the first render and true for the re-render after images download.
	 */
	private void mShowNewsArticle(Boolean bSetImages) {
		TextView lblTitle   = (TextView) findViewById(R.id.rs_news_show_title);
		TextView lblCat		= (TextView) findViewById(R.id.rs_news_show_cat);
		TextView lblDate	= (TextView) findViewById(R.id.rs_news_show_date);		
		TextView lblBody	= (TextView) findViewById(R.id.rs_news_show_body);

		lblTitle.setText(newsTitle);
		lblCat.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItemCat())+"  ");
		lblDate.setVisibility(1);
		lblDate.setText(Html.fromHtml(RsNewsGrabber.getRsNewsItemDate())+"  ");
		
		// The header part runs from the content article tag to the articleContent div; the body
		// runs from articleContentText to the tags div, falling back to the share div when the
		// first result is empty.
		String articleTop = Functions.StringBetween(RsNewsGrabber.getRsNewsItemSource(), "<article class=\"content\">", "<div class=\"articleContent\">");		
		String articleHTML = Functions.StringBetween(RsNewsGrabber.getRsNewsItemSource(), "<div class=\"articleContentText\">", "<div class=\"tags\">");
		if(articleHTML == ""){
			articleHTML = Functions.StringBetween(RsNewsGrabber.getRsNewsItemSource(), "<div class=\"articleContentText\">", "<div class=\"share\">");
		}
		articleHTML = articleTop + articleHTML;
				
		// Makes each list item end on a new line in the rendered text.
		articleHTML = articleHTML.replace("</li>", "<br />");
		
		/* Show YouTube videos as links */ 
		if(articleHTML.contains("<iframe") && articleHTML.contains("youtube")){
			String iframeHTML = Functions.StringBetween(articleHTML, "<iframe", "</iframe>");
			String youtubeLink = Functions.StringBetween(iframeHTML, "src=\"", "\" ");
			String youtubeHTML = ("<a href=\""+"http:"+youtubeLink+"\">Click here for youtube video</a><br /><br />")
								.replace("/embed/", "/watch?v=")
								.replace("?rel=0", "")
			                    .replace("http:http://", "http://")
			                    .replace("http:https://", "https://");
			articleHTML = articleHTML.replace("<iframe"+iframeHTML+"</iframe>", youtubeHTML);
		}
		/* End of youtube link replacement */
		
		if (!bSetImages && articleHTML.contains("<img")){
			lblBody.setText(correctLinkPaths(Html.fromHtml(articleHTML, imgURLGetter, null)));
		}else{
			if (bSetImages && articleHTML.contains("<img")){
				lblBody.setText(correctLinkPaths(Html.fromHtml(articleHTML, imgSetter, null)));
			}else{
				lblBody.setText(correctLinkPaths(Html.fromHtml(articleHTML)));
			}
		}
		
		// Makes the URL spans respond to taps.
		lblBody.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Downloads start only on the first pass, so the re-render does not fetch again.
		if (!bSetImages && articleHTML.contains("<img")){
			Toast.makeText(RsNewsShow.this, "Downloading images in the background...", Toast.LENGTH_SHORT).show();
			fetchRsNewsItemImages();
		}
	}
	
	public Spanned correctLinkPaths(Spanned spantext){
		// A span is an addition to the text, e.g.  bold, href, etc.
	    Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);
	    for(Object span:spans) {
	        int start = spantext.getSpanStart(span);
	        int end = spantext.getSpanEnd(span);
	        int flags = spantext.getSpanFlags(span);

	        // Handle URLs
	        if (span instanceof URLSpan) {
	            URLSpan urlSpan = (URLSpan) span;
	            
	            // Root-relative links get the article link's scheme and host. Other relative links
	            // are joined to the article link by plain string joining, not URL resolution.
	            if (!urlSpan.getURL().startsWith("http")){
	                // We have a bad link path, repair start by prepending the article's site or link
	            	if(urlSpan.getURL().startsWith("/")){
	            		Uri articleUri = Uri.parse(newsLink);
	            		urlSpan = new URLSpan(articleUri.getScheme()+"://"+articleUri.getAuthority()+urlSpan.getURL());
	            	}else{
	            		urlSpan = new URLSpan(newsLink+urlSpan.getURL());
	            	}
	            }
	            ((Spannable) spantext).removeSpan(span);
	            ((Spannable) spantext).setSpan(urlSpan, start, end, flags);
	        }            
	    }
	    return spantext;
	}
	
	/**
	 * Downloads off the UI thread, then posts mUpdateImages so the second render runs on the main
	 * thread.
	 */
	private void fetchRsNewsItemImages() {
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread t = new Thread() {
			public void run() {
				downloadArticleImages();
				mDlImgsHandler.post(mUpdateImages);				
			}
		};
		t.start();
	}
	
	final Runnable mUpdateImages = new Runnable() {
		public void run() {
			updateImagesInUi();
		}
	};
	
	private void updateImagesInUi(){
		mShowNewsArticle(true);
	}
	
	/**
	 * Downloads one URL at a time, adding exactly one drawable per URL to keep both lists aligned
	 * by index.
	 */
	private void downloadArticleImages(){
		for (Iterator<String> i = imgURLs.iterator(); i.hasNext();) {		
			String theURL = i.next();
			Drawable d = new BitmapDrawable(Functions.loadImageFromUrl(theURL));
			newsImgs.add(d);
			Log.w("myApp", "Added - "+theURL);
		}	
	}
	
	/**
	 * Both lists are emptied before the fetch, so the coming first render collects URLs from
	 * scratch.
	 */
	private void fetchRsNewsItemResults() {
		// Fire off a thread to do some work that we shouldn't do directly in the UI thread
		Thread t = new Thread() {
			public void run() {
				newsImgs.clear();
				imgURLs.clear();
				RsNewsGrabber.mGrabNewsItem(newsLink);
				mRsNewsShowHandler.post(mUpdateResults);				
			}
		};
		t.start();
	}
	
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};
	
    /**
     * Runs on the UI thread once the fetch ends: an empty source and a failed lookup each end in
     * an error dialog, and the orientation lock is released in every case.
     */
    private void updateResultsInUi() {    	
    	dgRsNewsShow.dismiss();
      	if(RsNewsGrabber.getRsNewsItemSource().equals("")){
    		mShowMessage("Lookup error. Invalid news article or Network connection error.");
    	}else if (RsNewsGrabber.isValidNewsItemLookup()) {
    		mShowNewsArticle(false);
		}else{
			mShowMessage("Unknown error. RuneScape website may be experiencing problems, try again shortly.");
		}
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }    
    
	/**
	 * The dialog cannot be cancelled; its only button closes the dialog and finishes the screen,
	 * and any exception from showing it is ignored.
	 */
	private void mShowMessage(String sMsg) {
		rsNewsShow_builder.setMessage(sMsg)
				.setTitle("Error")
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								RsNewsShow.this.finish();
							}
		});
		AlertDialog alert = rsNewsShow_builder.create();
		
			try {
				alert.show();
			} catch (Exception e) {
			}
	}
}
