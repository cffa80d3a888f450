/*
 * Runs the skill calculators screen. The user picks a skill, then enters a current XP and a target
 * level, or fills them from a hiscores lookup that runs on a background thread. For most skills it
 * reads that skill's CSV raw resource and lists how many of each item are needed to reach the
 * target, after any ticked bonuses. Slayer instead fills a task panel from its own rows. Two
 * screens share one layout: a skill picker and a single calculator, told apart by the visibility
 * of the list header. Text edits drive a chain of populateXPtoTargetFields, beginCalculate, the
 * list adapter, getCalculatedResult and getBonusExp, and the username, source, open skill and
 * per-skill custom modifier persist in the "SKMobilePrefs" preferences.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SkillCalcs extends SherlockListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Hiscores data for the current lookup. fetchPlayerStats swaps in a whole new object from its
	 * worker thread, so the value may change between reads on the UI thread.
	 */
	private RsHighscores player = new RsHighscores();
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the lookup thread run on the UI thread.
	 */
	final Handler mUserStatsHandler = new Handler();
	private AutoCompleteTextView txtSCUsername;
	private ProgressDialog dgUserLookup;
	/**
	 * CSV rows of the open skill, one string per line. ShowCalculatorAdapter and
	 * onLongListItemClick both index into it by list position, so it must be replaced only
	 * together with a new adapter.
	 */
	private String[] calcData = new String[0];
	/**
	 * Indexed by the seventh CSV field of a Summoning row, so that field must be 0 to 3.
	 */
	private int[] charmIcons = { R.drawable.charm_blue, R.drawable.charm_crim, R.drawable.charm_gold, R.drawable.charm_green };
	/**
	 * Order matters: getBonusExp applies the ticked options in this order, so multipliers and flat
	 * additions combine differently depending on which slot a label sits in. The custom modifier
	 * checkbox is last and is also cleared with the others.
	 */
	private int[] bonusOptionInts = new int[] { R.id.chkSC_opt_1,
			R.id.chkSC_opt_2, R.id.chkSC_opt_3, R.id.chkSC_opt_4,
			R.id.chkSC_opt_5, R.id.chkSC_opt_6,
			R.id.chkSC_opt_custom_modifier };

	// Raw calculator data per skill, indexed by stat id
	private int[] rawCalcDataInts = new int[] { -1, -1, -1, -1, -1, -1,
			R.raw.calc_data_prayer, // 6
			R.raw.calc_data_magic, // 7
			R.raw.calc_data_cooking, // 8
			R.raw.calc_data_woodcutting, // 9
			R.raw.calc_data_fletching, // 10
			R.raw.calc_data_fishing, // 11
			R.raw.calc_data_firemaking, // 12
			R.raw.calc_data_crafting, // 13
			R.raw.calc_data_smithing, // 14
			R.raw.calc_data_mining, // 15
			R.raw.calc_data_herblore, // 16
			R.raw.calc_data_agility, // 17
			R.raw.calc_data_thieving, // 18
			R.raw.calc_data_slayer, // 19
			R.raw.calc_data_farming, // 20
			R.raw.calc_data_runecrafting, // 21
			R.raw.calc_data_hunter, // 22
			R.raw.calc_data_construction, // 23
			R.raw.calc_data_summoning, // 24
			-1 // 25
	};

	/**
	 * Prayer altar choices shown in the spinner. Each position lines up with the multiplier at the
	 * same index in prayerXP, and both arrays hold 22 entries.
	 */
	private String[] prayerOptions = new String[] { "No Altar", "Oak - No burners",
			"Oak - 1 Burner", "Oak - 2 Burners", "Teak - No burners",
			"Teak - 1 Burner", "Teak - 2 Burners", "Cloth - No burners",
			"Cloth - 1 Burner", "Cloth - 2 Burners", "Mahogany - No burners",
			"Mahogany - 1 Burner", "Mahogany - 2 Burners",
			"Limestone - No burners", "Limestone - 1 Burner",
			"Limestone - 2 Burners", "Marble - No burners",
			"Marble - 1 Burner", "Marble - 2 Burners", "Gilded - No burners",
			"Gilded - 1 Burner", "Gilded - 2 Burners" };

	/**
	 * Multiplier per altar choice, read by spinner position in getBonusExp. Index 0 ("No Altar")
	 * is 0 but is never applied, because that choice is skipped before multiplying.
	 */
	private double[] prayerXP = new double[] { 0, 1, 1.5, 2, 1.1, 1.6, 2.1,
			1.25, 1.75, 2.25, 1.5, 2.0, 2.5, 1.75, 2.25, 2.75, 2.00, 2.50,
			3.0, 2.50, 3.0, 3.5 };

	/**
	 * Shared by both spinners: the very first onItemSelected callback, from either one, is ignored
	 * and only sets this flag, so later selections recalculate.
	 */
	private boolean listItemChangedFlag = false;

	// XpHelper
	private String[] levelExpHelp = new String[] { "1 - 0", "2 - 83",
			"3 - 174", "4 - 276", "5 - 388", "6 - 512", "7 - 650", "8 - 801",
			"9 - 969", "10 - 1154", "11 - 1358", "12 - 1584", "13 - 1833",
			"14 - 2107", "15 - 2411", "16 - 2746", "17 - 3115",
			"18 - 3523", "19 - 3973", "20 - 4470", "21 - 5018",
			"22 - 5624", "23 - 6291", "24 - 7028", "25 - 7842",
			"26 - 8740", "27 - 9730", "28 - 10824", "29 - 12031",
			"30 - 13363", "31 - 14833", "32 - 16456", "33 - 18247",
			"34 - 20224", "35 - 22406", "36 - 24815", "37 - 27473",
			"38 - 30408", "39 - 33648", "40 - 37224", "41 - 41171",
			"42 - 45529", "43 - 50339", "44 - 55649", "45 - 61512",
			"46 - 67983", "47 - 75127", "48 - 83014", "49 - 91721",
			"50 - 101333", "51 - 111945", "52 - 123660", "53 - 136594",
			"54 - 150872", "55 - 166636", "56 - 184040", "57 - 203254",
			"58 - 224466", "59 - 247886", "60 - 273742", "61 - 302288",
			"62 - 333804", "63 - 368599", "64 - 407015", "65 - 449428",
			"66 - 496254", "67 - 547953", "68 - 605032", "69 - 668051",
			"70 - 737627", "71 - 814445", "72 - 899257", "73 - 992895",
			"74 - 1096278", "75 - 1210421", "76 - 1336443",
			"77 - 1475581", "78 - 1629200", "79 - 1798808",
			"80 - 1986068", "81 - 2192818", "82 - 2421087",
			"83 - 2673114", "84 - 2951373", "85 - 3258594",
			"86 - 3597792", "87 - 3972294", "88 - 4385776",
			"89 - 4842295", "90 - 5346332", "91 - 5902831",
			"92 - 6517253", "93 - 7195629", "94 - 7944614",
			"95 - 8771558", "96 - 9684577", "97 - 10692629",
			"98 - 11805606", "99 - 13034431", "100 - 14391160",
			"101 - 15889109", "102 - 17542976", "103 - 19368992",
			"104 - 21385073", "105 - 23611006", "106 - 26068632",
			"107 - 28782069", "108 - 31777943", "109 - 35085654",
			"110 - 38737661", "111 - 42769801", "112 - 47221641",
			"113 - 52136869", "114 - 57563718", "115 - 63555443",
			"116 - 70170840", "117 - 77474828", "118 - 85539082",
			"119 - 94442737", "120 - 104273167", "121 - 115126838",
			"122 - 127110260", "123 - 140341028", "124 - 154948977",
			"125 - 171077457", "126 - 188884740" };

	private SlidingMenu sideMenu;
	/**
	 * Shared by the lookup error and custom modifier help dialogs. Message, title and buttons are
	 * set again before each create().
	 */
	private AlertDialog.Builder builder;
    /**
     * One reused Toast, so repeated list taps replace the message instead of queueing several.
     */
    private Toast t;
    private EditText txtCurrentXP;
    private EditText txtTargetLevel;
    private TextView txtHeader;
    
    // Protected, Public Methods
	// #pmethods
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Order in this method matters: views and listeners are wired first, the saved screen is
		// restored, and only then are the text watchers attached, so the setText calls made while
		// restoring do not set off recalculation.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skill_calcs);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Create the side menu (SwiftKit)
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.70f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);
		
		// Setup the error dialog box (SwiftKit)
		builder = new AlertDialog.Builder(this);

		txtSCUsername = (AutoCompleteTextView) findViewById(R.id.txtSC_Username);
        // Username, source, visible skill and per-skill modifiers are all kept in this file.
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        // Missing keys give an empty username and an empty source.
        txtSCUsername.setText(settings.getString("sc_username", ""));
        player.setSource(settings.getString("sc_source", ""));

		txtCurrentXP = (EditText) findViewById(R.id.txt_SC_current_xp);
		txtTargetLevel = (EditText) findViewById(R.id.txt_SC_target_level);
		txtHeader = (TextView) findViewById(R.id.txtSCHeader);

		// Must run before the restore below, because restoring a calculator calls beginCalculate
		// and reads the checkboxes these steps prepare.
		setButtonListeners();
		setBonusChkBoxPaddings();

		// Restore view
        if (settings.getString("sc_skill_view_visible", "").equals("")) {
        	setupViewShowSkillSelection();
        } else {
        	// The saved value is the skill name shown in the header, which setupViewShowSingleCalc
        	// writes back into the header.
        	setupViewShowSingleCalc(settings.getString("sc_skill_view_visible", ""));
			beginCalculate(); // Refresh the list
        }
        
        // Populate spinner for bonuses (Prayer calc)
		Spinner spinner = (Spinner) findViewById(R.id.drpdwnSC_opt);
		// Spinner positions must stay in step with prayerXP, since getBonusExp looks up the
		// multiplier by the selected position.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_text, prayerOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Fills the Slayer monster spinner from the first CSV field of each Slayer row; calcSlayer
		// later relies on spinner position matching the row index.
		setSlayerSpinner();
		
		EditText task_amount_text = (EditText)findViewById(R.id.txt_sc_slayer_amount);

		// Long press on item
		ListView lv = getListView();
        // Long press opens an item search for the pressed row; see onLongListItemClick.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        		return onLongListItemClick(v, pos, id);
        	}
        });
		
		// Dynamically update when current xp or target level text changes
		txtTargetLevel.addTextChangedListener(new TextWatcher() {
			// Empty override methods we don't care about
			public void afterTextChanged(Editable s) { if(isSingleCalcViewVisible()) { populateXPtoTargetFields(); beginCalculate(); } }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		// Same reaction as the target level watcher: in the calculator view, recompute the
		// XP-to-target label first, because beginCalculate reads that label and stops early while
		// it is empty.
		txtCurrentXP.addTextChangedListener(new TextWatcher() {
			// Empty override methods we don't care about
			public void afterTextChanged(Editable s) { if(isSingleCalcViewVisible()) { populateXPtoTargetFields(); beginCalculate(); } }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		// Dynamically update when custom modifier text changes
        EditText custom_modifier = (EditText) findViewById(R.id.txt_SC_custom_modifier);
        // An unticked modifier has no effect on results, so typing in the box only recalculates
        // while its checkbox is ticked.
        custom_modifier.addTextChangedListener(new TextWatcher() {
			// Empty override methods we don't care about
			public void afterTextChanged(Editable s) { 
				CheckBox checkbox = (CheckBox) findViewById(R.id.chkSC_opt_custom_modifier);
				if (checkbox.isChecked())
					beginCalculate(); 
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
        
		// Only the Slayer panel depends on the task amount, so this calls calcSlayer directly
		// instead of rebuilding the item list.
		task_amount_text.addTextChangedListener(new TextWatcher() {
					// Empty override methods we don't care about
					public void afterTextChanged(Editable s) {
						if(isSingleCalcViewVisible()) { calcSlayer(); }
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});

        // Pressing search on lookup
		txtSCUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// The search action from the keyboard starts a lookup and marks the event handled so
			// nothing else acts on it.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performLookup();
					handled = true;
				}
				return handled;
			}
		});

		// Handle enter on the soft keyboard for lookup
		txtSCUsername.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only key-down counts, so one Enter press does not start a second lookup on
				// key-up.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					performLookup();
					handled = true;
				}
				return handled;
	    	}
		});

		// Handle item click
		txtSCUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Picking a suggestion from the dropdown starts a lookup straight away with the chosen
			// name.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				performLookup();
			}
		});
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the calculator view Back returns to the skill picker; in the picker it falls through
		// to the default behaviour.
		boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && isSingleCalcViewVisible()) {
			setupViewShowSkillSelection();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected void onStop() { 
		// Saves on every stop so the open skill and username come back in the next onCreate.
		super.onStop(); 
		saveResults(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the side menu without animation so the screen comes back showing its content.
		if (sideMenu.isMenuShowing())
			sideMenu.toggle(false);
	}

    /**
     * Writes an empty "sc_skill_view_visible" when the picker is showing, which onCreate reads as
     * a request to open the picker.
     */
    private void saveResults() {
    	// Save currently searched user and the visible calculator
        SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sc_username", txtSCUsername.getText().toString());
        editor.putString("sc_source", player.getSource());
        if (isSingleCalcViewVisible())
        	editor.putString("sc_skill_view_visible", getVisibleCalcSkill());
        else
        	editor.putString("sc_skill_view_visible","");
		editor.commit();
    }
    
	private void saveCustomModifier() {
		// Custom modifiers are stored per skill under "sc_custom_modifier_" plus the header text,
		// and nothing is saved while the header is empty.
		if (!getVisibleCalcSkill().equals("")) {
			SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			EditText custom_modifier = (EditText) findViewById(R.id.txt_SC_custom_modifier);
			editor.putString("sc_custom_modifier_" + getVisibleCalcSkill(), custom_modifier.getText().toString());
			editor.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.skill_calcs, menu);
		// The back item only makes sense in the calculator view; invalidateOptionsMenu is called
		// on each screen switch so this runs again.
		if (!isSingleCalcViewVisible()) {
			menu.removeItem(R.id.ab_back);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			sideMenu.toggle(); 
			break;
		case R.id.ab_clear:
			// clear() resets the modifier text to "0" through clearBonuses, so the save that
			// follows stores "0" for the open skill.
			clear();
			saveCustomModifier();
			break;
		case R.id.ab_back:
			setupViewShowSkillSelection();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	protected boolean onLongListItemClick(View v, int pos, long id) {
		// The first CSV field of the row, trimmed, becomes the search text sent to ItemLookup
		// under the "itemSearchString" extra.
		String searchString = calcData[pos].split(",")[0].trim();
		Intent myIntent = new Intent();
        myIntent.setClassName(this,"com.melbebex.runedroid.ItemLookup");
        myIntent.putExtra("itemSearchString", searchString);
        startActivity(myIntent);
		return true;
	}
	
    // Private methods
	// #pmethods
	private void clear() {
		// Clearing the username and the source and then saving means neither is restored on the
		// next start.
		txtSCUsername.setText("");
		player.setSource("");
		// Reset slayer views
		clearSlayerViews();
		// Clear target level details
		clearTargetLevelDetails();
        // Reset options
		clearBonuses();

        saveResults();
	}

	private void clearSlayerViews() {
		// Clear slayer labels
		clearSlayerLabels();
		// Clear slayer spinner
		Spinner slayerSpinner = (Spinner) findViewById(R.id.drpdwnSC_slayer);
		// Selecting position 0 can fire onItemSelected, which recalculates once the first callback
		// has been skipped.
		slayerSpinner.setSelection(0);
		// Clear slayer amount
		EditText task_amount_text = (EditText)findViewById(R.id.txt_sc_slayer_amount);
		task_amount_text.setText("");
	}

	private void clearSlayerLabels() {
		// Every label is blanked here, and the location label gets its prefix back just below.
		int[] slayerTextViews = new int[] {
			R.id.sc_slayer_npccmblvl,
			R.id.sc_slayer_npclevelreq,
			R.id.sc_slayer_npcliftpoints,
			R.id.sc_slayer_npcequipment,
			R.id.sc_slayer_npclocation,
			R.id.sc_slayer_npclocation,
			R.id.sc_slayer_xp2gain,
			R.id.sc_slayer_xp2targetbefore,
			R.id.sc_slayer_xp2targetafter,
			R.id.sc_slayer_meleexp,
			R.id.sc_slayer_conxp
		};
		for (int i=0; i<slayerTextViews.length; i++) {
			TextView label = (TextView) findViewById(slayerTextViews[i]);
			label.setText("");
		}
		
		// Restores the "Location:" prefix, which calcSlayer writes in front of the location value.
		TextView label = (TextView) findViewById(R.id.sc_slayer_npclocation);
		label.setText("Location:");
		
		// Reset the progress bar
		ProgressBar progBar = (ProgressBar) findViewById(R.id.sc_slayer_prog);
		TextView progText = (TextView) findViewById(R.id.sc_slayer_prog_txt);
		progBar.setProgress(0);
		progText.setText("");
	}

	private void clearBonuses() {
		// Unchecking a checked box fires onCheckedChanged, which calls beginCalculate, so clearing
		// can recalculate several times.
		for (int i=0; i<bonusOptionInts.length; i++) {
			CheckBox chkOption = (CheckBox) findViewById(bonusOptionInts[i]);
			chkOption.setChecked(false);
		}
        Button btnBonusOptions = (Button) findViewById(R.id.btnSC_options);
        btnBonusOptions.setText("Bonus Options");
		btnBonusOptions.setBackgroundResource(R.drawable.btn_social_bar);
        Button btnTargetButton = (Button) findViewById(R.id.btnSC_target_level);
        btnTargetButton.setBackgroundResource(R.drawable.btn_social_bar);
        
        Spinner spinner = (Spinner) findViewById(R.id.drpdwnSC_opt);
        spinner.setSelection(0);
        
        // Reset custom modifier
        EditText custom_modifier = (EditText) findViewById(R.id.txt_SC_custom_modifier);
        // "0" fails the custom modifier check in getBonusExp (value must be above 0), so a reset
        // modifier never changes XP.
        custom_modifier.setText("0");
	}

	private void setBonusChkBoxPaddings() {
		// Adjust the checkbox text padding depending on the platform version
		float scale = getResources().getDisplayMetrics().density;
		// Shifts relative to the current padding, so it must run only once per view; onCreate is
		// its only caller. Versions above API 16 gain 5 dp and older ones lose 10 dp.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN /*android 4.2*/) {
			// Move it over
			for (int i=0; i<bonusOptionInts.length; i++) {
				CheckBox chkOption = (CheckBox) findViewById(bonusOptionInts[i]);
				// The dp value is turned into pixels and rounded: at density 1.5, 5 × 1.5 + 0.5 =
				// 8.0, giving 8 px.
				chkOption.setPadding(chkOption.getPaddingLeft() + (int) (5*scale + 0.5f), chkOption.getPaddingTop(), chkOption.getPaddingRight(), chkOption.getPaddingBottom());
			}
		} else {
			// Bring it back
			for (int i=0; i<bonusOptionInts.length; i++) {
				CheckBox chkOption = (CheckBox) findViewById(bonusOptionInts[i]);
				chkOption.setPadding(chkOption.getPaddingLeft() - (int) (10*scale + 0.5f), chkOption.getPaddingTop(), chkOption.getPaddingRight(), chkOption.getPaddingBottom());
			}
		}
	}

	private void clearTargetLevelDetails() {
        // Blanking these fields fires their watchers, which in the calculator view clear the
        // XP-to-target label and run beginCalculate again.
        txtCurrentXP.setText("");
        txtTargetLevel.setText("");

		// Reset the target to next level label and progress bar
		TextView txtXpToNextLevel = (TextView) findViewById(R.id.txt_SC_xp2next_level);
		txtXpToNextLevel.setText("");

		ProgressBar progbar = (ProgressBar) findViewById(R.id.sc_progress_target_level);
		TextView progtext = (TextView) findViewById(R.id.sc_progress_target_level_text);
		progbar.setProgress(0);
		progtext.setText("");

		// Display the warning
		if (isSingleCalcViewVisible())
			findViewById(R.id.txtSC_warning).setVisibility(View.VISIBLE);
		
		// Hidden here even though beginCalculate would hide it too, so the list disappears at
		// once.
		findViewById(android.R.id.list).setVisibility(View.GONE);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The username field's window token stands for the whole window, so this hides the
		// keyboard whatever field has focus.
		imm.hideSoftInputFromWindow(txtSCUsername.getWindowToken(), 0);
	}
	
	private void setSlayerSpinner() {
		// Loads the Slayer resource through the stat id of "Slayer", the same lookup calcSlayer
		// makes, so spinner positions match row indexes there.
		String[] slayerData = getCalcData(rawCalcDataInts[player.getStatIDfromString("Slayer")]);
		String[] slayerMonsters = new String[slayerData.length];
		for (int i = 0; i < slayerData.length; i++) { slayerMonsters[i] = slayerData[i].split(",")[0]; }
		Spinner slayerSpinner = (Spinner) findViewById(R.id.drpdwnSC_slayer);
		ArrayAdapter<String> slayerAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_text, slayerMonsters);
		slayerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		slayerSpinner.setAdapter(slayerAdapter);
		slayerSpinner.setSelection(0);
	}
	
	private void setButtonListeners() {
		// User Lookup (SwiftKit)
		Button btnSearchIcon = (Button) findViewById(R.id.btnSCSearch);
		btnSearchIcon.setOnClickListener(this);

        // Target level button listeners
        Button btnTargetButton = (Button) findViewById(R.id.btnSC_target_level);
        btnTargetButton.setOnClickListener(this);

        // Show bonus button listeners
        Button btnBonusOptions = (Button) findViewById(R.id.btnSC_options);
        btnBonusOptions.setOnClickListener(this);

        // Current XP helper button listener
        Button btnCurrentXpHelper = (Button) findViewById(R.id.btnSC_current_xp_helper);
        // Lets the user pick a level instead of typing XP. The chosen index plus one is the level,
        // and its XP from player.getLevelExp goes into the current XP field.
        btnCurrentXpHelper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Alert builder
				AlertDialog.Builder builderLevels = new AlertDialog.Builder(SkillCalcs.this);
				builderLevels.setTitle("Select Level")
				       .setItems(levelExpHelp, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				               // The 'which' argument contains the index position
				               // of the selected item
				               Toast.makeText(getApplicationContext(), "Level "+(which + 1)+" was selected", Toast.LENGTH_SHORT).show();
				        	   // Setting the text fires the current XP watcher, which recomputes
				        	   // the target label before the explicit beginCalculate below.
				        	   txtCurrentXP.setText(player.getLevelExp(which + 1).toString());

				        	   beginCalculate();
				           }
				      });
				builderLevels.show();
			}
		});

		Spinner spinner = (Spinner) findViewById(R.id.drpdwnSC_opt);
		// The activity is also the listener for the Slayer spinner below, so onItemSelected serves
		// both.
		spinner.setOnItemSelectedListener(this);

		CheckBox chkOption1 = (CheckBox) findViewById(R.id.chkSC_opt_1);
		chkOption1.setOnCheckedChangeListener(this);
		CheckBox chkOption2 = (CheckBox) findViewById(R.id.chkSC_opt_2);
		chkOption2.setOnCheckedChangeListener(this);
		CheckBox chkOption3 = (CheckBox) findViewById(R.id.chkSC_opt_3);
		chkOption3.setOnCheckedChangeListener(this);
		CheckBox chkOption4 = (CheckBox) findViewById(R.id.chkSC_opt_4);
		chkOption4.setOnCheckedChangeListener(this);
		CheckBox chkOption5 = (CheckBox) findViewById(R.id.chkSC_opt_5);
		chkOption5.setOnCheckedChangeListener(this);
		CheckBox chkOption6 = (CheckBox) findViewById(R.id.chkSC_opt_6);
		chkOption6.setOnCheckedChangeListener(this);
		
		// Custom modifier feature
		CheckBox chkCustomModifier = (CheckBox) findViewById(R.id.chkSC_opt_custom_modifier);
		// The custom modifier checkbox shares onCheckedChanged with the other bonuses, so ticking
		// it recalculates at once.
		chkCustomModifier.setOnCheckedChangeListener(this);
        Button btnCustomModifier = (Button) findViewById(R.id.btnSC_custom_modifier_help);
        btnCustomModifier.setOnClickListener(this);

		// Slayer Spinner
		Spinner slayerSpinner = (Spinner) findViewById(R.id.drpdwnSC_slayer);
		slayerSpinner.setOnItemSelectedListener(this);
		
		// Select Skill Calcs
		findViewById(R.id.btnSC_Agility).setOnClickListener(this);
		findViewById(R.id.btnSC_Construction).setOnClickListener(this);
		findViewById(R.id.btnSC_Cooking).setOnClickListener(this);
		findViewById(R.id.btnSC_Crafting).setOnClickListener(this);
		findViewById(R.id.btnSC_Farming).setOnClickListener(this);
		findViewById(R.id.btnSC_Firemaking).setOnClickListener(this);
		findViewById(R.id.btnSC_Fishing).setOnClickListener(this);
		findViewById(R.id.btnSC_Fletching).setOnClickListener(this);
		findViewById(R.id.btnSC_Herblore).setOnClickListener(this);
		findViewById(R.id.btnSC_Hunter).setOnClickListener(this);
		findViewById(R.id.btnSC_Magic).setOnClickListener(this);
		findViewById(R.id.btnSC_Mining).setOnClickListener(this);
		findViewById(R.id.btnSC_Prayer).setOnClickListener(this);
		findViewById(R.id.btnSC_Runecrafting).setOnClickListener(this);
		findViewById(R.id.btnSC_Slayer).setOnClickListener(this);
		findViewById(R.id.btnSC_Smithing).setOnClickListener(this);
		findViewById(R.id.btnSC_Summoning).setOnClickListener(this);
		findViewById(R.id.btnSC_Thieving).setOnClickListener(this);
		findViewById(R.id.btnSC_Woodcutting).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Skill buttons open a calculator; the other ids act on the lookup, the two panel toggles
		// and the modifier help dialog.
		switch(v.getId()) {
		// User Lookup (SwiftKit)
		case R.id.btnSCSearch:
			performLookup();
			break;
        case R.id.btnSC_target_level:
            toggleTargetLevelFrame();
			break;
        case R.id.btnSC_options:
            toggleBonusOptionsFrame();
        	break;
        case R.id.btnSC_custom_modifier_help:
        	onCustomModifierHelpPress();
        	break;
        case R.id.btnSC_Agility:
		case R.id.btnSC_Construction:
		case R.id.btnSC_Cooking:
		case R.id.btnSC_Crafting:
		case R.id.btnSC_Farming:
		case R.id.btnSC_Firemaking:
		case R.id.btnSC_Fishing:
		case R.id.btnSC_Fletching:
		case R.id.btnSC_Herblore:
		case R.id.btnSC_Hunter:
		case R.id.btnSC_Magic:
		case R.id.btnSC_Mining:
		case R.id.btnSC_Prayer:
		case R.id.btnSC_Runecrafting:
		case R.id.btnSC_Slayer:
		case R.id.btnSC_Smithing:
		case R.id.btnSC_Summoning:
		case R.id.btnSC_Thieving:
		case R.id.btnSC_Woodcutting:
			// The button text must match the names used elsewhere, such as "Slayer" and "Prayer",
			// and what player.getStatIDfromString accepts, because it becomes the header and the
			// resource key.
			TextView button = (TextView) v;
			setupViewShowSingleCalc(button.getText().toString());
			beginCalculate();
			break;
		case R.id.drpdwnSC_slayer:
			calcSlayer();
			break;
		default:
			break;     
		}
	}
	
	// Do the main calculations of item amount to get from current xp to next level
	private void beginCalculate() {
		// Needs three non-empty texts: current XP, target level and the XP-to-target label that
		// populateXPtoTargetFields fills. If any is empty it shows the warning, hides both result
		// views and stops.
		TextView txtXpToNextLevel = (TextView) findViewById(R.id.txt_SC_xp2next_level);
		
		if (txtCurrentXP.getText().toString().equals("") || txtTargetLevel.getText().toString().equals("") || txtXpToNextLevel.getText().toString().equals("")) {
			findViewById(R.id.txtSC_warning).setVisibility(View.VISIBLE);
			findViewById(android.R.id.list).setVisibility(View.GONE);
			findViewById(R.id.sc_view_slayer).setVisibility(View.GONE);
			return;
		} else
			findViewById(R.id.txtSC_warning).setVisibility(View.GONE);

		// Slayer uses its own panel instead of the item list, so the list stays hidden on that
		// path.
		if (getVisibleCalcSkill().equals("Slayer")) {
			findViewById(R.id.sc_view_slayer).setVisibility(View.VISIBLE);
			calcSlayer();
		} else {
			// The skill's resource is read again on every call and a new adapter is set, so each
			// row is recomputed with the current bonuses.
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			// Update the list with data
			calcData = getCalcData(rawCalcDataInts[player.getStatIDfromString(getVisibleCalcSkill())]);
			// Refresh the list (SwiftKit)
			setListAdapter(new ShowCalculatorAdapter()); 
		}			
	}

	/**
	 * Fills the Slayer panel for the selected monster and task amount. It re-reads the Slayer rows
	 * on each call and uses fields 1 to 6 of the chosen row.
	 */
	private void calcSlayer() {
		String[] slayerData = getCalcData(rawCalcDataInts[player.getStatIDfromString("Slayer")]);
		Spinner spinner = (Spinner) findViewById(R.id.drpdwnSC_slayer);
		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner.getAdapter();
		// ArrayAdapter.getPosition returns the first matching name, so the row used is the first
		// one with that monster name.
		int monsterIndex = myAdap.getPosition(spinner.getSelectedItem().toString());
		
		// User input for amount of tasks
		EditText task_amount_text = (EditText)findViewById(R.id.txt_sc_slayer_amount);
		
		// A blank amount only clears the labels; text that is not blank but fails
		// Functions.isParsableToInt leaves the panel as it was.
		if (task_amount_text.getText().toString().trim().equals(""))
				clearSlayerLabels(); 
		else {
			if (Functions.isParsableToInt(task_amount_text.getText().toString())) {
				int task_amount = Integer.parseInt(task_amount_text.getText().toString());
				TextView label = (TextView) findViewById(R.id.sc_slayer_npccmblvl);
				// Field 1 goes to the combat level label, 2 to the level requirement, 5 to the
				// npcliftpoints label, 3 to equipment and 4 to location.
				label.setText(slayerData[monsterIndex].split(",")[1]);
				
				TextView label1 = (TextView) findViewById(R.id.sc_slayer_npclevelreq);
				label1.setText(slayerData[monsterIndex].split(",")[2]);
				
				TextView label2 = (TextView) findViewById(R.id.sc_slayer_npcliftpoints);
				label2.setText(slayerData[monsterIndex].split(",")[5]);
				
				TextView label3 = (TextView) findViewById(R.id.sc_slayer_npcequipment);
				label3.setText(slayerData[monsterIndex].split(",")[3]);
				
				TextView label4 = (TextView) findViewById(R.id.sc_slayer_npclocation);
				label4.setText("Location: " + slayerData[monsterIndex].split(",")[4]);
				
				// XP to get per tasks
				int xpPerMonster = Integer.parseInt(slayerData[monsterIndex].split(",")[6]);
				// Example: an amount of 50 with 60 XP in field 6 gives 50 × 60 = 3000 XP.
				int xp2gain = task_amount * xpPerMonster;
				TextView label5 = (TextView) findViewById(R.id.sc_slayer_xp2gain);
				label5.setText("" + NumberFormat.getInstance().format(xp2gain));
				
				// XP before task
				TextView xp2level = (TextView) findViewById(R.id.txt_SC_xp2next_level);
				// The label holds a formatted number, so commas, dots and spaces are removed
				// before parsing: "1,234,567" becomes 1234567.
				int xp2targetbefore = Integer.parseInt(xp2level.getText().toString().replace(",","").replace(".","").replace(" ","").trim());
				TextView label6 = (TextView) findViewById(R.id.sc_slayer_xp2targetbefore);
				label6.setText(xp2level.getText().toString());
				
				// XP after task(s)
				TextView label7 = (TextView) findViewById(R.id.sc_slayer_xp2targetafter);
				// Before minus gain, with no floor, so a gain past the target shows a negative
				// value.
				label7.setText("" + NumberFormat.getInstance().format((xp2targetbefore - xp2gain)));
				
				// Melee XP
				TextView label8 = (TextView) findViewById(R.id.sc_slayer_meleexp);
				// Four times the task XP: for the 50 × 60 example, 60 × 4 × 50 = 12000.
				label8.setText("" + NumberFormat.getInstance().format(xpPerMonster * 4 * task_amount));
				
				// Con XP
				TextView label9 = (TextView) findViewById(R.id.sc_slayer_conxp);
				// The value is a double, so the formatter may show a fraction: 60 × 1.33 × 50 =
				// 3990.
				label9.setText("" + NumberFormat.getInstance().format(xpPerMonster * 1.33 * task_amount));
				
				// XP Progress
				ProgressBar progBar = (ProgressBar) findViewById(R.id.sc_slayer_prog);
				TextView progText = (TextView) findViewById(R.id.sc_slayer_prog_txt);
				// Progress is measured as if the task XP were already earned, so the bar shows
				// where the user would stand after the tasks.
				int currXP = xp2gain + Integer.parseInt(txtCurrentXP.getText().toString());
				int tarLevel = Integer.parseInt(txtTargetLevel.getText().toString());
				progBar.setProgress(player.calcPercentFromTargetLevel(
						currXP,
						tarLevel
						));
				progText.setText(progBar.getProgress() + "%");
			}
		}
	}

	/**
	 * Shows or hides the target level panel. The button background marks it as open, and closing
	 * it also hides the keyboard.
	 */
	private void toggleTargetLevelFrame() {
        Button btnTargetButton = (Button) findViewById(R.id.btnSC_target_level);

        if (findViewById(R.id.sc_view_target_level).getVisibility() == View.GONE) {
        	findViewById(R.id.sc_view_target_level).setVisibility(View.VISIBLE);
            btnTargetButton.setBackgroundResource(R.drawable.btn_main_bg_disabled_border);
        } else {
        	findViewById(R.id.sc_view_target_level).setVisibility(View.GONE);
            btnTargetButton.setBackgroundResource(R.drawable.btn_social_bar);
            hideKeyboard();
        }
	}

	private void toggleBonusOptionsFrame() {
        Button btnBonusOptions = (Button) findViewById(R.id.btnSC_options);
        // Labels are prepared before the panel is shown, so it never opens with another skill's
        // labels.
        if (findViewById(R.id.sc_view_bonus_options).getVisibility() == View.GONE) {
        	prepareBonusOptions();
        	findViewById(R.id.sc_view_bonus_options).setVisibility(View.VISIBLE);
			btnBonusOptions.setBackgroundResource(R.drawable.btn_main_bg_disabled_border);
        } else {
        	findViewById(R.id.sc_view_bonus_options).setVisibility(View.GONE);
			btnBonusOptions.setBackgroundResource(R.drawable.btn_social_bar);
	        hideKeyboard();
        }
	}

	private void prepareBonusOptions() {
		// Show bonuses
		CheckBox chkOption1 = (CheckBox) findViewById(R.id.chkSC_opt_1);
		CheckBox chkOption2 = (CheckBox) findViewById(R.id.chkSC_opt_2);
		CheckBox chkOption3 = (CheckBox) findViewById(R.id.chkSC_opt_3);
		CheckBox chkOption4 = (CheckBox) findViewById(R.id.chkSC_opt_4);
		CheckBox chkOption5 = (CheckBox) findViewById(R.id.chkSC_opt_5);
		CheckBox chkOption6 = (CheckBox) findViewById(R.id.chkSC_opt_6);
		
		// Hiding every option first means a skill with no branch below, such as Herblore or
		// Summoning, shows no options, and getBonusExp skips hidden checkboxes.
		setBonusesVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		if (getVisibleCalcSkill().equals("Prayer")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Ectofuntus Worship");	
			// Prayer is the only skill that shows the altar spinner, so it is the only one where
			// the spinner multiplier applies.
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
		} else if (getVisibleCalcSkill().equals("Agility")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Penance Horn");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else if (getVisibleCalcSkill().equals("Construction")) {
			chkOption1.setText("Volatile Clay Tool");
			chkOption2.setText("Morphic Clay Tool");
			chkOption3.setText("Constructor's Outfit");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else if (getVisibleCalcSkill().equals("Cooking")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else if (getVisibleCalcSkill().equals("Crafting")) {
			chkOption1.setText("Volatile Clay Tool");
			chkOption2.setText("Morphic Clay Tool");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Farming")) {
			chkOption1.setText("Using Compost");
			chkOption2.setText("Using Super Compost");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Firemaking")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Pyrelord Effect");
			chkOption4.setText("Flame Gloves or Ring of Fire");
			// Slot order here sets the order getBonusExp uses: +10 for the pyrelord option is
			// added before the 2% or 5% on option 4 or 5, so 100 becomes 110 and then 112.2.
			chkOption5.setText("Flame Gloves and Ring of Fire"); 
			chkOption6.setText("Penance Horn");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Fishing")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Volatile Clay Tool");
			chkOption4.setText("Morphic Clay Tool");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Fletching")) {
			chkOption1.setText("Unstrung Bows");
			chkOption2.setText("Volatile Clay Tool");
			chkOption3.setText("Morphic Clay Tool");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Hunter")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Volatile Clay Tool");
			chkOption4.setText("Morphic Clay Tool");
			chkOption5.setText("Zamorak's Favour");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Magic")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else if (getVisibleCalcSkill().equals("Mining")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Volatile Clay Tool");
			chkOption4.setText("Morphic Clay Tool");
			chkOption5.setText("Penance Horn");		
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Smithing")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Volatile Clay Tool");
			chkOption4.setText("Morphic Clay Tool");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Thieving")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Black Ibis Set");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Runecrafting")) {
			chkOption1.setText("Master Runecrafter Outfit");
			setBonusesVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
		} else	if (getVisibleCalcSkill().equals("Woodcutting")) {
			chkOption1.setText("Brawlers Gloves (Non Wildy)");
			chkOption2.setText("Brawlers Gloves (Wildy)");
			chkOption3.setText("Wearing Full Lumberjack");
			chkOption4.setText("Volatile Clay Tool");
			chkOption5.setText("Morphic Clay Tool");
			setBonusesVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		} 
	}
	
	/**
	 * Arguments follow the order of chkSC_opt_1 to chkSC_opt_6, with the last one for the Prayer
	 * spinner; the custom modifier row is left as it is.
	 */
	private void setBonusesVisibility(int opt1, int opt2, int opt3, int opt4, int opt5, int opt6, int spin1) {
		findViewById(R.id.chkSC_opt_1).setVisibility(opt1);
		findViewById(R.id.chkSC_opt_2).setVisibility(opt2);
		findViewById(R.id.chkSC_opt_3).setVisibility(opt3);
		findViewById(R.id.chkSC_opt_4).setVisibility(opt4);
		findViewById(R.id.chkSC_opt_5).setVisibility(opt5);
		findViewById(R.id.chkSC_opt_6).setVisibility(opt6);
		findViewById(R.id.drpdwnSC_opt).setVisibility(spin1);
	}

	private boolean isSingleCalcViewVisible() {
		// The list header is visible only in the calculator view, so its visibility is the flag
		// for which screen is showing.
		if (findViewById(R.id.txtSC_list_header).getVisibility() == View.GONE)
			return false;
		else
			return true;
	}
	
	private String getVisibleCalcSkill() {
		// The header doubles as the open skill's name; on the picker it reads "Select a skill".
		return txtHeader.getText().toString();
	}
	
	private void setupViewShowSkillSelection() {
		// Hides every calculator view and shows the picker. The header text changes so
		// getVisibleCalcSkill no longer returns a skill.
		findViewById(android.R.id.list).setVisibility(View.GONE);
		findViewById(R.id.sc_view_select_calcs).setVisibility(View.VISIBLE);
		findViewById(R.id.sc_view_top_buttons).setVisibility(View.GONE);
		findViewById(R.id.txtSC_list_header).setVisibility(View.GONE);
		findViewById(R.id.sc_view_target_level).setVisibility(View.GONE);
		findViewById(R.id.sc_view_bonus_options).setVisibility(View.GONE);
		
		findViewById(R.id.txtSC_warning).setVisibility(View.GONE);

		findViewById(R.id.sc_view_slayer).setVisibility(View.GONE);
		
		txtHeader.setText("Select a skill");
		// Rebuilds the action bar so onCreateOptionsMenu can drop the back item.
		invalidateOptionsMenu();
	}
	
	private void setupViewShowSingleCalc(String skill) {
		// The list header is made visible first, so isSingleCalcViewVisible is true for every step
		// that follows.
		hideKeyboard();
		findViewById(R.id.sc_view_select_calcs).setVisibility(View.GONE);
		findViewById(R.id.sc_view_top_buttons).setVisibility(View.VISIBLE);
		
		TextView header = (TextView) findViewById(R.id.txtSC_list_header);
		header.setVisibility(View.VISIBLE);
		header.setText("Results");
		
		if (skill.equals("Slayer")) {
			findViewById(R.id.sc_view_slayer).setVisibility(View.VISIBLE);
			header.setText("Task Setup");
		}
		
		// The header must hold the skill before clearBonuses and populateXPfromHiscores, because
		// the recalculation they trigger reads the skill from it.
		txtHeader.setText(skill);
		txtTargetLevel.setText("");
		txtCurrentXP.setText("");
		
		// Clear bonuses
		clearBonuses();
		
		// If user is validated then auto populate xp fields if skill exists for them
		if (player.isValidLookup())
			populateXPfromHiscores();

		// Slayer has no bonus options, so the button is disabled while it is open.
		if (skill.equals("Slayer"))
			findViewById(R.id.btnSC_options).setEnabled(false);
		else
			findViewById(R.id.btnSC_options).setEnabled(true);
		
		// Restore custom modifier
        EditText custom_modifier = (EditText) findViewById(R.id.txt_SC_custom_modifier);
		SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
		// Done last, after clearBonuses has unchecked the modifier, so restoring the text does not
		// recalculate through its watcher; the default is "0".
		custom_modifier.setText(settings.getString("sc_custom_modifier_" + skill, "0"));
		
		invalidateOptionsMenu();
	}
	
	private void populateXPfromHiscores() {
		// Set to the xp
		int currXP = player.getStatInt(getVisibleCalcSkill(), 2);
		// -1 from getStatInt is how an unranked skill shows up; the fields then stay empty.
		if (currXP != -1) { 
			txtCurrentXP.setText("" + currXP);

			// Set to the level above their current level
			int tarLevel = player.getLevelFromXP(player.getStatInt(getVisibleCalcSkill(), 2)) + 1;
			// Targets one level above the level computed from the hiscores XP.
			txtTargetLevel.setText("" + tarLevel);
		}
		// Runs even when nothing was filled, so the warning shows for an unranked skill.
		beginCalculate();
	}
	
	private void populateXPtoTargetFields() {
		// Clear target to next level and progress bar
		TextView txtXpToNextLevel = (TextView) findViewById(R.id.txt_SC_xp2next_level);
		ProgressBar progbar = (ProgressBar) findViewById(R.id.sc_progress_target_level);
		TextView progtext = (TextView) findViewById(R.id.sc_progress_target_level_text);
		
		// An empty field blanks the label and bar, and that empty label is what makes
		// beginCalculate stop early.
		if (txtCurrentXP.getText().toString().equals("") || txtTargetLevel.getText().toString().equals("")) 
		{
			txtXpToNextLevel.setText("");
			
			progbar.setProgress(0);
			progtext.setText("");
		} else {
			int currXP = Integer.parseInt(txtCurrentXP.getText().toString());
			int tarLevel = Integer.parseInt(txtTargetLevel.getText().toString());
			
			// The string from getExpToTargetLevel becomes the label that beginCalculate,
			// calcSlayer and getCalculatedResult later parse after removing separators.
			txtXpToNextLevel.setText(player.getExpToTargetLevel(currXP,tarLevel));
			
			progbar.setProgress(player.calcPercentFromTargetLevel(
					currXP,
					tarLevel
					));
			progtext.setText(progbar.getProgress() + "%");
		}
	}
	
    private void toast(String s) {
    	// The first call creates the Toast and later calls only swap its text before showing it
    	// again.
    	if (t == null) {
    		t = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
    	} else {
    		t.setText(s);
    	}
    	t.show();
    }
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The row's number view carries the per-item XP in its tag, set in getView, and "##.##"
		// shows at most two decimals, so 148.0 shows as "148".
		TextView label = (TextView) v.findViewById(R.id.sc_row_number);
		DecimalFormat df = new DecimalFormat("##.##");
        toast("Exp per item: " + df.format(Float.parseFloat(label.getTag().toString())));
	}

	private String[] getCalculatedResult(double exp, double clayToolExp, String item) {
		// Get modified values
		exp = getBonusExp(exp, clayToolExp, item);
    	
		TextView txtXpToNextLevel = (TextView) findViewById(R.id.txt_SC_xp2next_level);
    	// Separators and quote marks are removed so the formatted label parses as an int.
    	int reqXP = Integer.parseInt(txtXpToNextLevel.getText().toString().replace(",","").replace(".","").replace(" ","").replace("\"","").trim());
    	
		// Truncates and adds one: 1000 XP needed at 30 XP each gives 33.33, truncated to 33, plus
		// 1 for 34 items.
		int itemsNeeded = (int) (reqXP / exp) + 1;
		// Returns the formatted count and the modified per-item XP, which getView stores in the
		// row's tag.
		String resultString[] = new String[] { NumberFormat.getInstance().format(itemsNeeded), ""+exp };
		return resultString;
	}
	
	private double getBonusExp(double exp, double clayToolExp, String item) {
		// Add the exp added together from all of the bonus options
		double modExp = exp;
		// Only visible, ticked boxes count, and they are matched by label text, so the same option
		// works in whatever slot prepareBonusOptions put it.
		for (int i=0; i<bonusOptionInts.length; i++) {
			CheckBox chkOption = (CheckBox) findViewById(bonusOptionInts[i]);
			
			if (chkOption.getVisibility() == View.VISIBLE && chkOption.isChecked()) {
				// Each match changes the running total, so with both brawler options ticked on one
				// skill, 10 XP becomes 10 × 1.5 × 4 = 60.
				if (chkOption.getText().toString().equals("Penance Horn"))
					modExp *= 2;
				else if (chkOption.getText().toString().equals("Brawlers Gloves (Wildy)"))
					modExp *= 4;
				else if (chkOption.getText().toString().equals("Brawlers Gloves (Non Wildy)"))
					modExp *= 1.5;	
				else if (chkOption.getText().toString().equals("Volatile Clay Tool")) {
					// Swaps the tool's share of XP for 2.2 times that share: exp 100 with
					// clayToolExp 40 gives 100 − 40 + 88 = 148. A row with 0 is left alone.
					if (clayToolExp != 0) 
						modExp = modExp - clayToolExp + (2.2 * clayToolExp);
				}
				else if (chkOption.getText().toString().equals("Morphic Clay Tool")) {
					if (clayToolExp != 0) 
						modExp = modExp - clayToolExp + (2 * clayToolExp);
				}
				else if (chkOption.getText().toString().equals("Ectofuntus Worship"))
					modExp *= 4;
				else if (chkOption.getText().toString().equals("Using Compost"))
					modExp += 18;
				else if (chkOption.getText().toString().equals("Using Super Compost"))
					modExp += 26;
				else if (chkOption.getText().toString().equals("Pyrelord Effect"))
					modExp += 10;
				else if (chkOption.getText().toString().equals("Flame Gloves or Ring of Fire"))
					modExp += (0.02 * modExp);
				else if (chkOption.getText().toString().equals("Flame Gloves and Ring of Fire"))
					modExp += (0.05 * modExp);
				else if (chkOption.getText().toString().equals("Unstrung Bows")) {
					// Only item names containing "Shortbow" or "Longbow" are halved; other
					// Fletching rows keep their XP.
					if (item.contains("Shortbow") || item.contains("Longbow")) modExp /= 2;
				}
				else if (chkOption.getText().toString().equals("Wearing Full Lumberjack"))
					modExp *= 1.025;
				else if (chkOption.getText().toString().equals("Master Runecrafter Outfit"))
					modExp *= 1.025;
				else if (chkOption.getText().toString().equals("Black Ibis Set")) {
					// Juice items get no bonus
					if (!item.toLowerCase().contains("juice")) modExp *= 1.025;
				}
				else if (chkOption.getText().toString().equals("Constructor's Outfit"))
					modExp *= 1.025;
				else if (chkOption.getText().toString().equals("Zamorak's Favour"))
					if (item.contains("Jadinko")) modExp *= 1.10;
			}
		}

		// Prayer dropdown
		Spinner spinner = (Spinner) findViewById(R.id.drpdwnSC_opt);
		// The spinner is visible only for Prayer, so other skills skip this step.
		if (spinner.getVisibility() == View.VISIBLE) {
			if (!spinner.getSelectedItem().toString().equals("") && !spinner.getSelectedItem().toString().equals("No Altar")) {
				ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinner.getAdapter();
				int spinnerPosition = myAdap.getPosition(spinner.getSelectedItem().toString());
				// Example: "Gilded - 2 Burners" is position 21, so the XP is multiplied by 3.5.
				modExp *= prayerXP[spinnerPosition];
			}
		}

		// Custom modifer
		CheckBox chkbox_custom_modifier = (CheckBox) findViewById(R.id.chkSC_opt_custom_modifier);
		EditText custom_modifier = (EditText) findViewById(R.id.txt_SC_custom_modifier);
		// The modifier applies only when ticked and its text is a float above 0. Zero or negative
		// values leave the XP unchanged, as does a lone point or sign typed on the way to a
		// number. When it applies, the value is saved under the current skill's key.
		if (
				chkbox_custom_modifier.isChecked() &&
				!custom_modifier.getText().toString().equals("") && 
				!custom_modifier.getText().toString().replaceAll("[.-]", "").equals("") &&
				(Float.parseFloat(custom_modifier.getText().toString()) > 0)
		) {
			modExp *= Float.parseFloat(custom_modifier.getText().toString());
			saveCustomModifier();
		}
		
		Button btnBonusOptions = (Button) findViewById(R.id.btnSC_options);
		// The button gains an asterisk whenever any bonus changed the XP, so the user can see
		// bonuses are in effect while the panel is closed.
		if (exp == modExp)
			btnBonusOptions.setText("Bonus Options");
		else
			btnBonusOptions.setText("Bonus Options*");
		
		return modExp;
	}
	
	private String formatLevelRequired(int levelReq) {
		String strReturn = "";
		// Both fields are parsed here, so this must run only after beginCalculate has checked they
		// are not empty.
		int targetLevel = Integer.parseInt(txtTargetLevel.getText().toString());
		int currentLevel = player.getLevelFromXP(Integer.parseInt(txtCurrentXP.getText().toString()));
		
        // Green when the current level meets the requirement, yellow when only the target does,
        // red otherwise: current 40, target 45 and requirement 43 gives yellow.
        if (currentLevel >= levelReq)
        	strReturn = "<font color=\"#1dcd00\">(" + levelReq + ")" + "</font>";
        else if (targetLevel >= levelReq)
        	strReturn = "<font color=\"#fcff00\">(" + levelReq + ")" + "</font>";
        else
        	strReturn = "<font color=\"#e30000\">(" + levelReq + ")" + "</font>";
        
        return strReturn;
	}

    // User Lookup Methods
	// #ulm
    private void performLookup() {
    	// An empty username does nothing, and a lookup whose progress dialog is still showing
    	// blocks another.
    	if (txtSCUsername.getText().toString().equals("")) return;
    	if (dgUserLookup != null && dgUserLookup.isShowing()) { /*do not perform lookup*/ } 
    	else {
        	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
         	imm.hideSoftInputFromWindow(txtSCUsername.getWindowToken(), 0);
        	// (SwiftKit) Lock orientation while the lookup runs
        	setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
    		// The dialog is dismissed in updateResultsInUi once the worker thread posts its
    		// result.
    		dgUserLookup = ProgressDialog.show(this, "", "Fetching player stats...", true);
    		fetchPlayerStats();
    	}
    }
    
    // Fetch the user stats on a background thread, then update the UI
    protected void fetchPlayerStats() 
    {
        // Runs the network lookup off the UI thread. The username is read from the field inside
        // the thread, and the old-school choice comes from the default preferences.
        Thread t = new Thread() 
        {
            public void run() 
            {
				// Filled before it replaces player, so the UI never sees a half-built lookup.
				RsHighscores lookedUp = new RsHighscores();
				lookedUp.Lookup(txtSCUsername.getText().toString(), 
							  PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("chkPrefEnableOldSchool",false));
				player = lookedUp;

            	// Posted only after player is replaced, so updateResultsInUi reads the finished
            	// lookup.
            	mUserStatsHandler.post(mUpdateResults);
            }
        };
        t.start();
    }
    
    /**
     * Kept as one Runnable so every lookup posts the same callback to the handler.
     */
    final Runnable mUpdateResults = new Runnable() 
    {
        public void run() { updateResultsInUi(); }
    };
    
    private void updateResultsInUi() 
    {
        // Back to the normal screen
        try {
        	// Any exception from dismissing, for example when the dialog is no longer attached, is
        	// ignored so the rest of the update still runs.
        	dgUserLookup.dismiss();
		} catch (Exception e) {
		}
        
    	// (SwiftKit) Back to allowing orientation change
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

    	// On success the toast depends on the screen: in a calculator it speaks only when the open
    	// skill is unranked, and on the picker it confirms the lookup.
    	if (player.isValidLookup()) {
    		if (isSingleCalcViewVisible()) {
				if (player.getStatInt(getVisibleCalcSkill(), 2) == -1) 
					Toast.makeText(this, "Other stats grabbed successfully but " +
							 						txtSCUsername.getText().toString() + 
													" isn't ranked on the " + 
													getVisibleCalcSkill() + " hiscores.", 
													Toast.LENGTH_LONG).show();
    		} else
    			Toast.makeText(this,"Stats grabbed successfully.", Toast.LENGTH_SHORT).show();
    		
			// Clear out  current and targetxp first (will use the current level instead)
			txtTargetLevel.setText("");
			// Clearing both fields fires the watchers; in the calculator view
			// populateXPfromHiscores then refills them from the new data.
			txtCurrentXP.setText("");

			if (isSingleCalcViewVisible())
				populateXPfromHiscores();
		} else {
			// (SwiftKit) Display error message
			String sMsg;
			// couldConnect separates a name that is not on the hiscores from a failed network
			// request.
			if (player.couldConnect())
				sMsg = "The user " + txtSCUsername.getText().toString() + " was not found on the hiscores. " +
						"They need to be on the official RuneScape hiscores.";
			else
				sMsg = "Network connection error, verify you have an active internet connection.";
		
			// The shared builder gets every field set again before create(), so nothing carries
			// over from the help dialog.
			builder.setMessage(sMsg)
			   .setTitle("Error")
			   .setCancelable(false)
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
    		AlertDialog alert = builder.create();
			try { alert.show(); } catch (Exception e) {}
		}
	}

    private String[] getCalcData(int id) {
		// Reads the whole raw resource into memory one byte at a time and returns its lines.
		InputStream inputStream = getResources().openRawResource(id);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
 
		int i;
		try {
			// On an IOException the stack trace is printed and whatever was read so far is still
			// split and returned.
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
 
		// Windows line endings are folded to "\n" before splitting. Trailing empty lines are
		// dropped by split, and an empty resource gives one empty line.
		return byteArrayOutputStream.toString().replace("\r\n","\n").split("\n");
    }
    
    // Implemented classes
	// #impclass
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The first call ever only sets the flag, which skips the callback a spinner fires when it
		// first gets its adapter; after that every selection recalculates.
		if (listItemChangedFlag) {
			// Selection from the level/xp helper list
			if (parent.getItemAtPosition(1).toString().equals(levelExpHelp[1]) && id > 0) {
				// Set the text field for the current xp from the selected level
		        txtCurrentXP.setText(player.getLevelExp(Integer.parseInt("" + id)).toString());
			}
			// Recalc list for bonus option exclusion
			beginCalculate();
		}
        // Set after the check, so the skipped first call does not recalculate.
        listItemChangedFlag = true;
	}

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.w("myApp", "no network");
    }
    
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any bonus checkbox change recalculates the list with the new bonus state.
		beginCalculate();
	}
	
    /**
     * List adapter over calcData. It parses each row's CSV fields whenever a row view is drawn, so
     * results follow the bonus options current at draw time.
     */
    class ShowCalculatorAdapter extends ArrayAdapter<Object> {
		ShowCalculatorAdapter() {
			super(SkillCalcs.this, R.layout.skill_calcs_row, calcData);
		}
 
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
 
			// Row views are recycled: a new row is inflated only when none is passed in, and its
			// child views are kept in a ViewHolder tag.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.skill_calcs_row, null);
 
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.sc_row_item);
				holder.number = (TextView) convertView.findViewById(R.id.sc_row_number);
				holder.icon = (ImageView) convertView.findViewById(R.id.sc_row_icon);
				holder.icon2 = (ImageView) convertView.findViewById(R.id.sc_row_icon2);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Field 2 is the level requirement with spaces removed; field 0 is the item name,
			// field 1 the base XP and field 5 the clay tool XP.
			String levelReq = formatLevelRequired(Integer.parseInt(calcData[position].split(",")[2].replaceAll(" ", "")));
			String itemName = calcData[position].split(",")[0];
			double exp = Double.parseDouble(calcData[position].split(",")[1]);			
			double clayToolExp = Double.parseDouble(calcData[position].split(",")[5]);			

			holder.label.setText(Html.fromHtml(itemName + " " + levelReq), TextView.BufferType.SPANNABLE);
			
			// Calculate results
			String[] results = getCalculatedResult(exp, clayToolExp, itemName);
			// The count shown is items needed; the modified XP goes in the tag for
			// onListItemClick.
			holder.number.setText(results[0]);
			holder.number.setTag(results[1]);

			// Reset the 2nd icon
			holder.icon2.setVisibility(View.GONE);
			
			// Set image as (p2p or f2p)
			if (calcData[position].split(",")[4].toLowerCase().equals("yes")) {
				// Field 4 equal to "yes", ignoring case, selects the starp2p icon; anything else
				// selects starf2p.
				holder.icon.setImageResource(R.drawable.starp2p);
			} else {
				holder.icon.setImageResource(R.drawable.starf2p);
			}
			
			// Add in charm icons to the image if summoning calc
			if (getVisibleCalcSkill().equals("Summoning")) {
				holder.icon2.setVisibility(View.VISIBLE);
				// The second icon is hidden for every row first, so recycled rows from Summoning
				// do not keep a charm on other skills.
				holder.icon2.setImageResource(charmIcons[Integer.parseInt(calcData[position].split(",")[6])]);
			}

			//Set alternating list item backgrounds
			if(position % 2 == 0){
				// Backgrounds alternate by position parity and are set on every call, so recycled
				// views take the right colour.
				convertView.setBackgroundResource(R.color.brown_dark);	//Alternate backgrounds
			}else{
				convertView.setBackgroundResource(R.color.brown_light);
			}
					
			return convertView;
		}
    }
 
    /**
     * Caches the row's child views so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
    	ImageView icon;
    	ImageView icon2;
		TextView label;
		TextView number;
	}
    
    /**
     * Reuses the shared builder, resetting its message, title and button before creating the
     * dialog.
     */
    private void onCustomModifierHelpPress() {
		String sMsg = "Enter in a value and the item exp will be multiplied by the value you enter.";				
		builder.setMessage(sMsg)
		.setTitle("Custom Modifier")
		.setCancelable(false)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	             dialog.cancel();
	        }
	    });
		AlertDialog alert = builder.create();
		try { alert.show(); } catch (Exception e) {}
    }

    
    //#sideMenu #sidemenu
	public void sideMenuFooterItemClick(View v) {
		// Footer entries open the home screen, the user settings screen from UserUtils with
		// request code 0, or Preferences.
		switch (v.getId()) {
		case R.id.home: {
			Intent intentSideMenuItem = new Intent();
			intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentSideMenuItem.setClass(this, Main.class);
			startActivity(intentSideMenuItem);
			break;
		}
		case R.id.profile:
			UserUtils.showUserSettingsForResult(this, 0);
			break;
		case R.id.settings: {
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break;
		}
		}
	}    
    
	public void sideMenuSelect(View v) {
		/* Opens a browser to the RuneScape forums */
		if  (v.getId() == R.id.sm_RsForums) {
			// The forum entry opens the URL in whatever app handles ACTION_VIEW.
			Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws")); 
			startActivity(rsForumsIntent); 
		} else {
			// Three entries only show the full version prompt; any other entry is mapped to an
			// activity class by SideMenu.selectMenuItem.
			switch (v.getId()) {
			// Shows an alert for any premium only features
			case R.id.sm_SkillCalc:
			case R.id.sm_WorldMap: 
			case R.id.sm_QuestGuides:
				AlertProVersion();
				break;
			default: {
				// Switch to the selected screen unless it is this one
				if (this.getClass() == SideMenu.selectMenuItem(v)) {
					// Picking this same screen only closes the menu instead of starting it again.
					sideMenu.toggle();
				} else {
					Intent intentSideMenuItem = new Intent();
					intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(v));
					startActivity(intentSideMenuItem);
					// Finishing after starting the new screen keeps this one from staying on the
					// back stack.
					finish();
				}
			}
			}
		}
	}
    
	private void AlertProVersion() {
		// Uses its own local builder, so the field shared by the other dialogs is left untouched.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This feature is not available in the free version.\n\n" +
				"Get the full version to remove the ads and to unlock all tools and features.\n\n" +
				"Check out the full version?")
       .setTitle("Full Version")
       .setCancelable(false)
       .setIcon(R.drawable.icon_full)
       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
       		// The market URL from resources has the full version's package name appended.
       		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url) + "com.melbebex.swiftkit.mobile"));
    		startActivity(goToMarket);				        	
           }
       })
       .setNegativeButton("No", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
           }
       });
		AlertDialog alert = builder.create();
		try { alert.show(); } catch (Exception e) {}
	}

}
