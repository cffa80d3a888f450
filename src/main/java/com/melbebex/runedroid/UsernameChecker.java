/*
 * Shows a screen where the user types a game username and learns whether it is free, with a side
 * menu and an ad banner around it. A check starts from the search button, the keyboard search
 * action, Enter or the refresh menu item. It runs on a worker thread that stores a status code in
 * usernameAvailable and posts back to the UI thread, where updateResultsInUi turns that code into
 * text, an icon and possibly an error dialog. The typed name and the code are saved to shared
 * preferences when the screen stops and restored when it is created.
 */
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

public class UsernameChecker extends SherlockActivity {
	
	private SlidingMenu sideMenu;
	/**
	 * Also serves as the busy flag: while this dialog is showing, beginUsernameCheck starts no new
	 * check.
	 */
	private ProgressDialog dgUsrChker; 
	private AlertDialog.Builder usr_chker_builder;
	
	/**
	 * Created together with the activity on the main thread, so runnables posted to it from the
	 * worker thread run where views may be touched.
	 */
	final Handler mUsrChkerHandler = new Handler();
	
	private EditText txtUsername;
	/**
	 * Status code read by updateResultsInUi: 0 shows the prompt, 1 means available, 2 means taken
	 * and -1 means a network error. onCreate always replaces the initial value.
	 */
	private byte usernameAvailable = 9;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.username_checker);
        
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);// Enable home-button
        
        //****** Side menu ******//
        sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.70f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);
		
		//***** Ad ****//
		AdView adView = (AdView)this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
        
		//**Variables**//
		txtUsername = ((EditText)findViewById(R.id.txtUC_Username));
		usr_chker_builder = new AlertDialog.Builder(this);
		
        // Same preferences file and keys that saveResults writes.
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        txtUsername.setText(settings.getString("uc_username", ""));
        
        // An empty stored value means nothing was saved yet, so the screen starts with the prompt.
        if(settings.getString("uc_availability", "").toString() == "") {
        	usernameAvailable = 0;
        } else {
        	// The stored string comes from saveResults via Byte.toString, so it parses back to the
        	// same code. A saved network error (-1) is no result, so it comes back as 0.
        	usernameAvailable = Byte.valueOf(settings.getString("uc_availability", ""));
        	if(usernameAvailable == -1) {
        		usernameAvailable = 0;
        	}
        }
        
		//**Buttons**//
        Button btnSearch = (Button)findViewById(R.id.btnUCSearch);
		btnSearch.setOnClickListener(mUsernameCheck);
		
		// Draws the restored code before any check runs and releases any orientation lock.
		updateResultsInUi();
		
		// Both this listener and the key listener below start a check. A repeat while the progress
		// dialog is showing is ignored by beginUsernameCheck.
		txtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	beginUsernameCheck();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		txtUsername.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean handled = false;
		        // Only the key-down half of an Enter press is handled, so one press starts one
		        // check.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	beginUsernameCheck();
		            handled = true;
		        }
		        return handled;
		    }
		});
    }
    
    @Override
	protected void onStop(){
		super.onStop();
		// Persists the name and the latest code each time the screen leaves view. A stored -1 is
		// read back as 0 by onCreate.
		saveResults();
	}
	
	@Override
	protected void onResume() {
		 super.onResume();
		 // Closes the side menu without animation, so returning to this screen shows the content
		 // rather than the menu.
		 if(sideMenu.isMenuShowing() == true) {
			 sideMenu.toggle(false);
		 }
    }
	
	private void saveResults() {
		// We need an Editor object to make preference changes.
        // All objects are from android.context.Context
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uc_username", txtUsername.getText().toString());
        editor.putString("uc_availability", Byte.toString(usernameAvailable));
        editor.commit();
	}
	
	private View.OnClickListener mUsernameCheck = new View.OnClickListener() {
		public void onClick(View view) {
			beginUsernameCheck();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.username_checker, menu);

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = true;
		switch(item.getItemId()) {
			default:
				// Ids not listed below fall through to the superclass, and its answer is returned.
				// The listed ids leave bHandled true.
				bHandled = super.onOptionsItemSelected(item);
			break;
			case android.R.id.home:
				sideMenu.toggle();
			break;
			case R.id.ab_refresh:
				beginUsernameCheck();
			break;
			case R.id.ab_clear:
				clear();
			break;
		}
		
		return bHandled;
	}
	
	private void clear() {
		txtUsername.setText("");
		// Resetting to 0 brings the prompt back. The empty name and code are saved at once rather
		// than waiting for onStop.
		usernameAvailable = 0;
		saveResults();
		updateResultsInUi();
	}
	
	private void beginUsernameCheck() {
		// An empty name starts nothing.
		if(txtUsername.getText().toString().equals("") == false) {
			if(dgUsrChker == null || dgUsrChker.isShowing() == false) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so the result area below the text box can be seen.
				imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
				
				// Locks the screen to its current orientation while the check runs.
				// updateResultsInUi sets it back to SCREEN_ORIENTATION_USER when the result
				// arrives.
				setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				dgUsrChker = ProgressDialog.show(this, "", "Checking username availability...", true);
				checkUsername();
			}
		}
	}
	
    protected void checkUsername() {
        Thread t = new Thread() {
            public void run() {
            	// The name is read on the worker thread at the moment the check runs. The code
            	// returned by RsHighscores replaces the shared field, which is then shown through
            	// the handler.
            	usernameAvailable = RsHighscores.getUsernameAvailability(txtUsername.getText().toString());
            	mUsrChkerHandler.post(mUpdateResults);
            }
        };
        t.start();
    }
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	try {
        		// Any exception from dismiss is dropped so that the result is still drawn.
        		dgUsrChker.dismiss();
			} catch (Exception e) {}
        	updateResultsInUi();
        }
    };
    
    private void updateResultsInUi() {
    	TextView txtResultsTitle = (TextView)findViewById(R.id.txtUCResultsTitle);
    	// The title and icon start hidden on every call and are made visible only for codes 1 and
    	// 2.
    	txtResultsTitle.setVisibility(android.view.View.GONE);
    	
    	ImageView imgResults = (ImageView)findViewById(R.id.imgUCResults);
    	imgResults.setVisibility(android.view.View.GONE);
    	
		TextView txtResults = (TextView)findViewById(R.id.txtUCResults);
    	
		// For -1 only the error dialog appears. The result text keeps whatever it showed before,
		// and the title and icon stay hidden.
		if(usernameAvailable == -1) {
			mShowMessage("Network connection error, verify you have an active internet connection. If you do try refreshing.");
		}
		
		if(usernameAvailable == 0) {
			txtResults.setText("Enter a username into the text box above to check if it's available or not."); 
		}
		if(usernameAvailable == 2) {
			txtResultsTitle.setVisibility(android.view.View.VISIBLE);
	    	imgResults.setVisibility(android.view.View.VISIBLE);
	    	
			imgResults.setImageResource(R.drawable.cross);
			txtResults.setText("Sorry but this username has already been taken.");
		}
		if(usernameAvailable == 1) {
			txtResultsTitle.setVisibility(android.view.View.VISIBLE);
	    	imgResults.setVisibility(android.view.View.VISIBLE);
	    	
			imgResults.setImageResource(R.drawable.tick);
			txtResults.setText("Congratulations! This username is available. If you want it you should grab it quick before someone else does.");
		}
		
		// Ends the orientation lock set in beginUsernameCheck, letting the device rotate freely
		// again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
	/**
	 * Reuses the builder from onCreate, overwriting its message and button on each call. A failure to show is ignored.
	 */
	private void mShowMessage(String sMsg) {    	
		usr_chker_builder.setMessage(sMsg)
			   .setTitle("Error")
		       .setCancelable(false)
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = usr_chker_builder.create();
		try {
			alert.show();
		} catch (Exception e) {}
	}
	
	/*************************************/
	/***** Side menu **********************/
	/*************************************/
	public void sideMenuFooterItemClick(View view) {
		// Home reuses a running Main activity through FLAG_ACTIVITY_REORDER_TO_FRONT instead of
		// stacking a new one, and this screen stays open. Profile and settings open on top of it.
		switch(view.getId()) {
			case R.id.home:
				Intent intentMain = new Intent();
				intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intentMain.setClass(this, Main.class);
				startActivity(intentMain);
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
	
	public void sideMenuSelect(View view) {
		// The forums item opens the browser and leaves this screen open.
		if(view.getId() == R.id.sm_RsForums) {
        	Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
        	startActivity(rsForumsIntent);
        } else {
        	switch(view.getId()) {
        		// These three items only show the full version dialog.
        		case R.id.sm_SkillCalc:
        		case R.id.sm_WorldMap:
        		case R.id.sm_QuestGuides:
        			AlertProVersion();
        			break;
        			
        		default:
        			// SideMenu.selectMenuItem returns the activity class for the tapped item. If
        			// that class is this one, the menu just closes. Otherwise that screen is
        			// brought forward and this one finishes.
        			if(this.getClass() == SideMenu.selectMenuItem(view)) {
        				sideMenu.toggle();
        			} else {
        				Intent intentSideMenuItem = new Intent();
        				intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        				intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(view));
        				startActivity(intentSideMenuItem);
        				finish();
        			}
        			break;
        	}
        }
	}
	
	/**
	 * Builds a new dialog on each call. "Yes" opens the market_url string with the full version's
	 * package id appended, "No" closes the dialog, and a failure to show is ignored.
	 */
	private void AlertProVersion() {
		AlertDialog.Builder mAlertProVersion = new AlertDialog.Builder(this);
		mAlertProVersion.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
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
		AlertDialog alert = mAlertProVersion.create();
		try {
			alert.show();
		} catch (Exception e) {}
	}
}
