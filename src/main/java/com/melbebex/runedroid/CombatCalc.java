/*
 * Runs a combat-level calculator screen for a player's eight combat skills. A name typed in the
 * autocomplete field is looked up on a worker thread through RsHighscores, and the result is
 * posted back to the main thread. The levels then fill eight read-only labels, from which
 * populateCombat derives the combat level and the details text. Levels can also be stepped with
 * press-and-hold plus and minus buttons, or typed in a manual-entry mode that swaps the labels for
 * edit fields. The username and levels are kept in shared preferences, and looked-up names go into
 * a SQLite history that feeds the autocomplete list.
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
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.socialize.UserUtils;

/**
 * Deprecation warnings are suppressed because the pager adapter overrides the View-based
 * PagerAdapter callbacks.
 */
@SuppressWarnings("deprecation")
public class CombatCalc extends SherlockActivity
{
    /**
     * Progress dialog shown during a lookup; while it is showing, performLookup refuses to start
     * another lookup.
     */
    private ProgressDialog dgCmbCalc;
    /**
     * Opened in onCreate and closed in onStop; it supplies and updates the player-name history
     * used by the autocomplete field.
     */
    private SQLiteSearchHistoryAssistant sqlliteHistoryHelper;
    private AutoCompleteTextView txtCCUsername;
    private ArrayAdapter<String> autoCompAdapterCCUsername;
    private SlidingMenu sideMenu;
    /**
     * Created during construction on the main thread, so runnables the worker thread posts here
     * run on the UI thread.
     */
    final Handler mCCHandler = new Handler();
    /**
     * Replaced by a fresh instance on each lookup; populateStats and the combat calculations read
     * whatever instance is current.
     */
    private RsHighscores player = new RsHighscores();
    private AlertDialog.Builder builder;
    /**
     * One-based skill index of the last stepped level, matching the skillIndex values the button
     * listeners pass; mUpdateTask repeats the step on it.
     */
    private int iClickedIndex;
    /**
     * Direction of the last step; set by plusLevel and minusLevel so the repeating task keeps
     * stepping the same way.
     */
    private boolean bIncrement;
    /**
     * Filled by findPlusMinusBtns in the order attack, defence, strength, ranged, magic,
     * summoning, prayer, constitution, the same order as the two label arrays.
     */
    private final View[] btns_plus = new View[8];
    private final View[] btns_minus = new View[8];
    /**
     * Drives the press-and-hold repeat, separate from mCCHandler, so removeCallbacks on it cancels
     * only the stepping task.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards the one-time setup in the pager's finishUpdate, which can only run once the page
     * views holding the levels have been inflated.
     */
    private boolean bFullyLoaded = false;
    /**
     * Read-only level labels, parallel to editableLevelLabels and the button arrays: entry i of
     * each refers to the same skill.
     */
    private int[] levelLabels = { R.id.cc_level_att, R.id.cc_level_def,
            R.id.cc_level_str, R.id.cc_level_ran, R.id.cc_level_mag,
            R.id.cc_level_sum, R.id.cc_level_pra, R.id.cc_level_con };
    /**
     * Edit fields shown only in manual-entry mode; setupManualEntry copies the labels into them
     * and saveManualLevelChanges copies them back.
     */
    private int[] editableLevelLabels = { R.id.cc_level_manual_att,
            R.id.cc_level_manual_def, R.id.cc_level_manual_str,
            R.id.cc_level_manual_ran, R.id.cc_level_manual_mag,
            R.id.cc_level_manual_sum, R.id.cc_level_manual_pra,
            R.id.cc_level_manual_con };

    // Search button clicked
    private View.OnClickListener mCCSearch = new View.OnClickListener()
    {
        // Every search trigger funnels into performLookup, which also rejects empty names and
        // repeated requests.
        @Override
        public void onClick( View v )
        {
            performLookup();
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.combat_calc );

        // Pager
        MyPagerAdapter adapter = new MyPagerAdapter();
        // The pages are inflated by MyPagerAdapter rather than by setContentView, so their level
        // views can't be found until the pager has instantiated them.
        ViewPager myPager = (ViewPager) findViewById( R.id.cmbpager );
        myPager.setAdapter( adapter );
        myPager.setCurrentItem( 0 );

        // Keep software keyboard hidden
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // Side menu
        sideMenu = new SlidingMenu( this );
        // The side menu is attached over the content and opened from the edge margin or by the
        // home button in onOptionsItemSelected.
        sideMenu.setMode( SlidingMenu.LEFT );
        sideMenu.setTouchModeAbove( SlidingMenu.TOUCHMODE_MARGIN );
        sideMenu.setShadowWidthRes( R.dimen.shadow_width );
        sideMenu.setShadowDrawable( R.drawable.shadow );
        sideMenu.setBehindOffsetRes( R.dimen.slidingmenu_offset );
        sideMenu.setFadeDegree( 0.7f );
        sideMenu.attachToActivity( CombatCalc.this, SlidingMenu.SLIDING_CONTENT );
        sideMenu.setMenu( R.layout.side_menu );

        // Load ad
        AdView adView = (AdView) this.findViewById( R.id.ad );
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd( adRequest );

        // Orientation
        setRequestedOrientation( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Stored in a field and reused by updateResultsInUi for error alerts.
        builder = new AlertDialog.Builder( this );

        // SQL helper
        sqlliteHistoryHelper = new SQLiteSearchHistoryAssistant( this );
        // Must be open before setSearchHistory reads the stored names just below.
        sqlliteHistoryHelper.openDB();

        txtCCUsername = (AutoCompleteTextView) findViewById( R.id.txtCC_Username );

        // The history adapter has to exist before the field gets a context menu whose delete
        // action refreshes it.
        setSearchHistory();
        registerForContextMenu( txtCCUsername );

        // Load values
        SharedPreferences settings = getSharedPreferences( "SKMobilePrefs", Context.MODE_PRIVATE );
        // Restores the last searched name; no lookup runs, so the levels come from the saved
        // preferences when the pager finishes loading.
        txtCCUsername.setText( settings.getString( "cc_username", "" ) );

        // Cleared here so the first finishUpdate of this new instance runs loadResults and wires
        // the plus and minus buttons.
        bFullyLoaded = false;
        // Releases the orientation that was locked to the current one a few lines above, letting
        // the user rotate again.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );

        // Search clicked
        final Button button = (Button) findViewById( R.id.btnCCSearch );
        button.setOnClickListener( mCCSearch );

        // Search on enter
        txtCCUsername.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                boolean handled = false;

                // Handles the soft keyboard's search action; other actions fall through unhandled
                // so the default behaviour still applies.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH )
                {
                    performLookup();
                    handled = true;
                }

                return handled;
            }
        } );

        txtCCUsername.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                boolean handled = false;

                // If the event is a key-down event on the "enter" button
                if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) )
                {
                    // Search
                    performLookup();
                    handled = true;
                }

                return handled;
            }
        } );

        // Search on select
        txtCCUsername.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            // Picking a name from the history list searches at once.
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                performLookup();
            }
        } );
    }

    /**
     * Must run after the pages are inflated, otherwise findViewById returns null for these
     * buttons; finishUpdate calls it only after that point.
     */
    private void findPlusMinusBtns()
    {
        btns_plus[0] = (Button) findViewById( R.id.cc_plus_att );
        btns_plus[1] = (Button) findViewById( R.id.cc_plus_def );
        btns_plus[2] = (Button) findViewById( R.id.cc_plus_str );
        btns_plus[3] = (Button) findViewById( R.id.cc_plus_ran );
        btns_plus[4] = (Button) findViewById( R.id.cc_plus_mag );
        btns_plus[5] = (Button) findViewById( R.id.cc_plus_sum );
        btns_plus[6] = (Button) findViewById( R.id.cc_plus_pra );
        btns_plus[7] = (Button) findViewById( R.id.cc_plus_con );
        btns_minus[0] = (Button) findViewById( R.id.cc_minus_att );
        btns_minus[1] = (Button) findViewById( R.id.cc_minus_def );
        btns_minus[2] = (Button) findViewById( R.id.cc_minus_str );
        btns_minus[3] = (Button) findViewById( R.id.cc_minus_ran );
        btns_minus[4] = (Button) findViewById( R.id.cc_minus_mag );
        btns_minus[5] = (Button) findViewById( R.id.cc_minus_sum );
        btns_minus[6] = (Button) findViewById( R.id.cc_minus_pra );
        btns_minus[7] = (Button) findViewById( R.id.cc_minus_con );
    }

    private void setPlusMinusListeners()
    {
        // Each listener captures i + 1 as a one-based index, so plusLevel and minusLevel subtract
        // one to reach the array slot.
        for ( int i = 0; i < btns_plus.length; i++ )
        {
            final int skillIndex = i + 1;

            btns_plus[i].setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View view, MotionEvent motionevent )
                {
                    int action = motionevent.getAction();

                    if ( action == MotionEvent.ACTION_DOWN )
                    {
                        // Removing a pending repeat before the first step keeps a second finger or
                        // a quick re-press from running two repeat chains.
                        mHandler.removeCallbacks( mUpdateTask );
                        plusLevel( skillIndex );
                        // The first repeat starts 500 ms after the press, and mUpdateTask then
                        // steps every 50 ms; holding for one second gives one immediate step plus
                        // about eleven repeats, so about twelve steps.
                        mHandler.postAtTime( mUpdateTask, SystemClock.uptimeMillis() + 500 );
                    }
                    else if ( action == MotionEvent.ACTION_UP )
                    {
                        mHandler.removeCallbacks( mUpdateTask );
                    }
                    else if ( action == MotionEvent.ACTION_CANCEL )
                    {
                        mHandler.removeCallbacks( mUpdateTask );
                    }

                    // Returning true consumes the whole gesture, so this view keeps receiving the
                    // ACTION_UP or ACTION_CANCEL that stops the repeat.
                    return true;
                }
            } );
        }

        for ( int i = 0; i < btns_minus.length; i++ )
        {
            final int skillIndex = i + 1;

            btns_minus[i].setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View view, MotionEvent motionevent )
                {
                    int action = motionevent.getAction();

                    if ( action == MotionEvent.ACTION_DOWN )
                    {
                        // Same press-and-hold scheme as the plus buttons, only stepping downward.
                        mHandler.removeCallbacks( mUpdateTask );
                        minusLevel( skillIndex );
                        mHandler.postAtTime( mUpdateTask, SystemClock.uptimeMillis() + 500 );
                    }
                    else if ( action == MotionEvent.ACTION_UP )
                    {
                        mHandler.removeCallbacks( mUpdateTask );
                    }
                    else if ( action == MotionEvent.ACTION_CANCEL )
                    {
                        mHandler.removeCallbacks( mUpdateTask );
                    }

                    return true;
                }
            } );
        }
    }

    private Runnable mUpdateTask = new Runnable()
    {
        // Reads iClickedIndex and bIncrement, which the last call to plusLevel or minusLevel has
        // set, so it always repeats the button currently held.
        public void run()
        {
            if ( bIncrement )
            {
                plusLevel( iClickedIndex );
            }
            else
            {
                minusLevel( iClickedIndex );
            }

            // Reposts itself every 50 ms until a touch listener removes it on release or cancel.
            mHandler.postAtTime( this, SystemClock.uptimeMillis() + 50 );
        }
    };

    /**
     * Adds one to the chosen skill and caps it at 99: 98 becomes 99 and 99 stays 99. Whichever
     * field is visible is the one changed, and the combat level is then recomputed.
     */
    private void plusLevel( int index )
    {
        iClickedIndex = index;
        bIncrement = true;

        int iLvl = 0;
        TextView txtStat;

        // The visibility of the first read-only label tells whether manual entry is open. In that
        // mode the step applies to the editable field instead.
        if ( findViewById( levelLabels[0] ).getVisibility() == View.VISIBLE )
        {
            // Read-only mode: the step changes the label that is saved and used in the combat
            // calculation.
            txtStat = (TextView) findViewById( levelLabels[index - 1] );
        }
        else
        {
            txtStat = (TextView) findViewById( editableLevelLabels[index - 1] );
        }

        // An empty or non-numeric field counts as 0, so the step leaves it at 1 as saving does.
        if ( Functions.isParsableToInt( txtStat.getText().toString() ) )
        {
            iLvl = Integer.parseInt( txtStat.getText().toString() );
        }
        iLvl += 1;

        if ( iLvl > 99 )
        {
            iLvl = 99;
        }

        // Stored as text because the value lives only in the view; the preferences and the
        // calculation both read it back from there.
        txtStat.setText( iLvl + "" );

        // populateCombat reads the read-only labels, so in manual-entry mode the recomputed value
        // does not yet include the edited field.
        populateCombat();
    }

    /**
     * Subtracts one from the chosen skill with a floor of 1; an empty or non-numeric field counts
     * as 0, so it also ends at 1.
     */
    private void minusLevel( int index )
    {
        iClickedIndex = index;
        bIncrement = false;

        int iLvl = 0;
        TextView txtStat;

        if ( findViewById( levelLabels[0] ).getVisibility() == View.VISIBLE )
        {
            txtStat = (TextView) findViewById( levelLabels[index - 1] );
        }
        else
        {
            txtStat = (TextView) findViewById( editableLevelLabels[index - 1] );
        }

        if ( Functions.isParsableToInt( txtStat.getText().toString() ) )
        {
            iLvl = Integer.parseInt( txtStat.getText().toString() );
        }
        iLvl -= 1;

        // With the floor, 1 stays 1 and a parsed 0 becomes 1 rather than -1.
        if ( iLvl < 1 )
        {
            iLvl = 1;
        }

        txtStat.setText( iLvl + "" );

        populateCombat();
    }

    @Override
    protected void onPause()
    {
        // Saving happens on every pause, so leaving the screen or switching apps keeps the last
        // name and levels.
        super.onPause();
        try
        {
            // Errors are printed and swallowed so a failed save never stops the activity from
            // pausing.
            saveResults();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        // Pairs with openDB in onCreate; the database is not reopened in onStart or onResume.
        sqlliteHistoryHelper.closeDB();

        super.onStop();
    }

    /**
     * Writes the trimmed username and the eight read-only label values as one space-separated
     * string; loadResults splits that string back apart in the same order.
     */
    private void saveResults()
    {
        SharedPreferences settings = getSharedPreferences( "SKMobilePrefs", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();

        editor.putString( "cc_username", txtCCUsername.getText().toString().trim() );
        TextView txtAtt = (TextView) findViewById( R.id.cc_level_att );
        TextView txtDef = (TextView) findViewById( R.id.cc_level_def );
        TextView txtStr = (TextView) findViewById( R.id.cc_level_str );
        TextView txtRan = (TextView) findViewById( R.id.cc_level_ran );
        TextView txtMag = (TextView) findViewById( R.id.cc_level_mag );
        TextView txtSum = (TextView) findViewById( R.id.cc_level_sum );
        TextView txtPra = (TextView) findViewById( R.id.cc_level_pra );
        TextView txtCon = (TextView) findViewById( R.id.cc_level_con );
        // Order is attack, defence, strength, ranged, magic, summoning, prayer, constitution;
        // loadResults depends on exactly this order.
        String sStats = txtAtt.getText() + " " + txtDef.getText() + " " + txtStr.getText() + " " + txtRan.getText()
                + " " + txtMag.getText() + " " + txtSum.getText() + " " + txtPra.getText() + " " + txtCon.getText();
        editor.putString( "cc_levels", sStats );

        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    /**
     * Restores the level labels from preferences and recomputes the combat level; it needs the
     * pager pages in place, which is why only finishUpdate calls it.
     */
    private void loadResults()
    {
        TextView txtAtt = (TextView) findViewById( R.id.cc_level_att );
        TextView txtDef = (TextView) findViewById( R.id.cc_level_def );
        TextView txtStr = (TextView) findViewById( R.id.cc_level_str );
        TextView txtRan = (TextView) findViewById( R.id.cc_level_ran );
        TextView txtMag = (TextView) findViewById( R.id.cc_level_mag );
        TextView txtSum = (TextView) findViewById( R.id.cc_level_sum );
        TextView txtPra = (TextView) findViewById( R.id.cc_level_pra );
        TextView txtCon = (TextView) findViewById( R.id.cc_level_con );

        SharedPreferences settings = getSharedPreferences( "SKMobilePrefs", Context.MODE_PRIVATE );

        String[] sLevels = settings.getString( "cc_levels", "" ).split( " " );

        // The labels are only replaced when the stored string splits into exactly eight parts, for
        // example "60 60 60 60 60 1 45 60"; otherwise they keep the text the layout gave them.
        if ( settings.getString( "cc_levels", "" ) != ""
                && sLevels.length == 8 )
        {
            txtAtt.setText( sLevels[0] );
            txtDef.setText( sLevels[1] );
            txtStr.setText( sLevels[2] );
            txtRan.setText( sLevels[3] );
            txtMag.setText( sLevels[4] );
            txtSum.setText( sLevels[5] );
            txtPra.setText( sLevels[6] );
            txtCon.setText( sLevels[7] );
        }

        // populateCombat parses every label as an integer, so each label must hold integer text at
        // this point.
        populateCombat();
    }

    private void setSearchHistory()
    {
        // Returns every stored name in the players table; the adapter rebuilt from it replaces the
        // previous one, so the suggestions match the database after inserts and deletes.
        String[] PLAYERS = sqlliteHistoryHelper.getAllEntries( "players", "player_name" );

        this.autoCompAdapterCCUsername = new ArrayAdapter<String>( this, R.layout.list_item, PLAYERS );
        this.txtCCUsername.setAdapter( this.autoCompAdapterCCUsername );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getSupportMenuInflater().inflate( R.menu.combat_calc, menu );
        
        // While the manual-entry confirm buttons are visible, the input action is hidden so manual
        // entry can't be opened twice; invalidateOptionsMenu reruns this check after each mode
        // change.
        if ( findViewById( R.id.cc_confirm_manual_changes_buttons ).getVisibility() == View.VISIBLE )
        {
            menu.findItem( R.id.ab_input ).setVisible( false );
        }
        else
        {
            menu.findItem( R.id.ab_input ).setVisible( true );
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Items handled here report true; anything else goes to the superclass and returns its
        // result.
        boolean rval = true;

        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // The home button opens or closes the side menu rather than navigating up.
                this.sideMenu.toggle();
                break;
            case R.id.ab_input:
                setupManualEntry();
                break;
            case R.id.ab_clear:
                clear();
                break;
            default:
                rval = super.onOptionsItemSelected( item );
                break;
        }

        return rval;
    }

    /**
     * Public and takes a View so it can serve as a click handler; it only shows a short hint.
     */
    public void informUserToSwipe( View v )
    {
        CharSequence text = "Swipe the screen across to switch views.";
        Toast toast = Toast.makeText( this, text, Toast.LENGTH_SHORT );
        toast.show();
    }

    /**
     * Enters manual-entry mode: locks the orientation, hides each label, and shows its edit field
     * with the label's text copied in. It also shows the confirm buttons and hides the combat
     * level until the edits are saved or discarded.
     */
    private void setupManualEntry()
    {
        // Locking the current orientation stops a rotation from recreating the activity while
        // edits are open.
        setRequestedOrientation( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // btns_plus.length is 8, the same as the two label arrays, so it doubles as the skill
        // count.
        for ( int i = 0; i < btns_plus.length; i++ )
        {
            TextView txtLabel = (TextView) findViewById( levelLabels[i] );
            txtLabel.setVisibility( View.GONE );

            EditText txtEditable = (EditText) findViewById( editableLevelLabels[i] );
            txtEditable.setVisibility( View.VISIBLE );
            txtEditable.setText( txtLabel.getText().toString() );
        }

        findViewById( R.id.cc_confirm_manual_changes_buttons ).setVisibility( View.VISIBLE );

        findViewById( R.id.cc_combat_lvl ).setVisibility( View.GONE );

        // Rebuilds the action bar so onCreateOptionsMenu hides the input item while this mode is
        // open.
        invalidateOptionsMenu();
    }

    /**
     * Leaves manual-entry mode and copies each edited value into its label. A blank field becomes
     * 0 and then level 1, a non-numeric field becomes 1, and anything at or below zero becomes 1.
     * Values above 99 are kept as typed: "" gives 1, "abc" gives 1, "-5" gives 1 and "120" gives
     * 120.
     */
    public void saveManualLevelChanges( View v )
    {
        hideManualEntryButtons();

        for ( int i = 0; i < levelLabels.length; i++ )
        {
            TextView txtLabel = (TextView) findViewById( levelLabels[i] );
            txtLabel.setVisibility( View.VISIBLE );

            EditText txtEditable = (EditText) findViewById( editableLevelLabels[i] );
            txtEditable.setVisibility( View.GONE );

            // Starts at 1 so a non-numeric entry, skipped by the parse branch, still yields 1.
            int level = 1;
            if ( txtEditable.getText().toString().trim().equals( "" ) )
            {
                // Writes "0" so the parse below succeeds and the zero check turns it into 1.
                txtEditable.setText( "0" );
            }

            if ( Functions.isParsableToInt( txtEditable.getText().toString() ) )
            {
                level = Integer.parseInt( txtEditable.getText().toString() );

                if ( level <= 0 )
                {
                    level = 1;
                }
            }
            else
            {
                txtEditable.setText( "1" );
            }

            txtLabel.setText( "" + level );
        }

        // Recomputes only after all eight labels hold integers, which populateCombat needs.
        populateCombat();

        invalidateOptionsMenu();
    }

    /**
     * Leaves manual-entry mode without copying anything, so the labels keep their values from
     * before; the edit fields are refilled the next time manual entry opens. clear and
     * updateResultsInUi call it with null, so v is not used.
     */
    public void discardManualLevelChanges( View v )
    {
        hideManualEntryButtons();

        for ( int i = 0; i < levelLabels.length; i++ )
        {
            TextView txtLabel = (TextView) findViewById( levelLabels[i] );
            txtLabel.setVisibility( View.VISIBLE );

            EditText txtEditable = (EditText) findViewById( editableLevelLabels[i] );
            txtEditable.setVisibility( View.GONE );
        }

        invalidateOptionsMenu();
    }

    /**
     * Shared exit steps for both confirm buttons: the combat level is shown again, the keyboard is
     * hidden and rotation is released.
     */
    private void hideManualEntryButtons()
    {
        findViewById( R.id.cc_confirm_manual_changes_buttons ).setVisibility( View.GONE );

        findViewById( R.id.cc_combat_lvl ).setVisibility( View.VISIBLE );

        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        // Any window token of this activity will do here; the username field's is used because it
        // is always present.
        imm.hideSoftInputFromWindow( txtCCUsername.getWindowToken(), 0 );

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
    }

    /**
     * Empties the username and the player's source, then lets populateStats refill the labels from
     * the player; when the lookup is not valid, each label becomes 1. Saving right away persists
     * the cleared state.
     */
    private void clear()
    {
        txtCCUsername.setText( "" );
        player.setSource( "" );
        // Closes manual entry first so the labels it refills are the visible ones.
        discardManualLevelChanges( null );
        populateStats();
        saveResults();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        menu.setHeaderTitle( "Options" );
        // The item id is the pressed view's id, and onContextItemSelected identifies the item by
        // its title.
        menu.add( 0, v.getId(), 0, "Delete from history" );
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
    {
        boolean rval = false;

        if ( item.getTitle() == "Delete from history" )
        {
            // Removes whatever name is currently in the field, then rebuilds the suggestions so
            // the removed name no longer appears.
            sqlliteHistoryHelper.removeEntry( "players", "player_name", txtCCUsername.getText().toString() );
            setSearchHistory();

            Context context = getApplicationContext();
            CharSequence text = txtCCUsername.getText().toString() + " deleted from history.";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText( context, text, duration );
            toast.show();

            // The field is cleared after the toast, since the toast text is built from the name.
            txtCCUsername.setText( "" );
            rval = true;
        }

        return rval;
    }

    /**
     * Supplies the two pages: position 0 holds the levels and buttons, position 1 the details
     * text. Because these pages are the only place those views live, the activity's first level
     * access happens in finishUpdate.
     */
    private class MyPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Positions are therefore only 0 or 1, the two cases instantiateItem handles.
            return 2;
        }

        @Override
        public Object instantiateItem( View collection, int position )
        {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE );

            int resId = 0;

            switch ( position )
            {
                case 0:
                    resId = R.layout.combat_calc_levels;
                    break;
                case 1:
                    resId = R.layout.combat_calc_details;
                    break;
            }

            // Inflated with no parent and then added by hand, so the pager owns the view; the same
            // view is returned as the page key for isViewFromObject.
            View view = inflater.inflate( resId, null );

            ( (ViewPager) collection ).addView( view, 0 );

            return view;
        }

        @Override
        public void destroyItem( View container, int position, Object object )
        {
            ( (ViewPager) container ).removeView( (View) object );
        }

        /**
         * The pager calls this after adding or removing pages, so the level views exist by the
         * time it runs. It then does the one-time load and button wiring, and highlights the
         * header of the current page.
         */
        @Override
        public void finishUpdate( View container )
        {
            // Load, lookup and wiring run once; later updates only restyle the headers.
            if ( !bFullyLoaded )
            {
                loadResults();
                findPlusMinusBtns();
                setPlusMinusListeners();
                bFullyLoaded = true;
            }

            if ( ( (ViewPager) container ).getCurrentItem() == 0 )
            {
                TextView txtHeader = (TextView) findViewById( R.id.txtCcLevelsHeader );
                // The header of the current page gets the bordered background and the other loses
                // its background.
                txtHeader.setBackgroundResource( R.drawable.btn_main_bg_disabled_border );

                TextView txtHeader1 = (TextView) findViewById( R.id.txtCcDetailsHeader );
                txtHeader1.setBackgroundResource( 0 );
            }
            else if ( ( (ViewPager) container ).getCurrentItem() == 1 )
            {
                TextView txtHeader = (TextView) findViewById( R.id.txtCcDetailsHeader );
                txtHeader.setBackgroundResource( R.drawable.btn_main_bg_disabled_border );

                TextView txtHeader1 = (TextView) findViewById( R.id.txtCcLevelsHeader );
                txtHeader1.setBackgroundResource( 0 );
            }
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            return view == ( (View) object );
        }

        @Override
        public void startUpdate( View container )
        {
        }

        @Override
        public void restoreState( Parcelable state, ClassLoader loader )
        {
        }

        @Override
        public Parcelable saveState()
        {
            // Returning null means the pager saves no page state; levels survive only through the
            // preferences.
            return null;
        }
    }

    /**
     * Reads the eight read-only labels and passes them to the player's CalcCombat, in the order
     * attack, defence, strength, ranged, magic, summoning, prayer, constitution. It then passes
     * the same values to CalcCombatRequiredLevels. The first result goes into the bold-labelled
     * combat line and the second into the details page; each label must hold integer text.
     */
    private void populateCombat()
    {
        TextView txtCombat = (TextView) findViewById( R.id.cc_combat_lvl );

        TextView txtAtt = (TextView) findViewById( R.id.cc_level_att );
        TextView txtDef = (TextView) findViewById( R.id.cc_level_def );
        TextView txtStr = (TextView) findViewById( R.id.cc_level_str );
        TextView txtRan = (TextView) findViewById( R.id.cc_level_ran );
        TextView txtMag = (TextView) findViewById( R.id.cc_level_mag );
        TextView txtSum = (TextView) findViewById( R.id.cc_level_sum );
        TextView txtPra = (TextView) findViewById( R.id.cc_level_pra );
        TextView txtCon = (TextView) findViewById( R.id.cc_level_con );
        TextView details = (TextView) findViewById( R.id.txtCC_details );

        String sCombatLevel = player.CalcCombat( Integer.parseInt( txtAtt.getText().toString() ), Integer.parseInt( txtDef.getText().toString() ),
                Integer.parseInt( txtStr.getText().toString() ), Integer.parseInt( txtRan.getText().toString() ), Integer.parseInt( txtMag.getText()
                        .toString() ), Integer.parseInt( txtSum.getText().toString() ), Integer.parseInt( txtPra.getText().toString() ), Integer
                        .parseInt( txtCon.getText().toString() ) );

        // Html.fromHtml renders the bold prefix; the computed level follows as plain text.
        txtCombat.setText( Html.fromHtml( "<b>Combat Level:</b> " + sCombatLevel ) );
        String sugLevels = player.CalcCombatRequiredLevels( Integer.parseInt( txtAtt.getText().toString() ),
                Integer.parseInt( txtDef.getText().toString() ), Integer.parseInt( txtStr.getText().toString() ),
                Integer.parseInt( txtRan.getText().toString() ), Integer.parseInt( txtMag.getText().toString() ),
                Integer.parseInt( txtSum.getText().toString() ), Integer.parseInt( txtPra.getText().toString() ), Integer.parseInt( txtCon.getText().toString() ) );
        details.setText( sugLevels );
    }

    /**
     * Fills the labels from the current player when its lookup is valid, or sets all eight to 1
     * when it is not. It then recomputes the combat level and releases the orientation lock taken
     * when the lookup began.
     */
    private void populateStats()
    {
        TextView txtAtt = (TextView) findViewById( R.id.cc_level_att );
        TextView txtDef = (TextView) findViewById( R.id.cc_level_def );
        TextView txtStr = (TextView) findViewById( R.id.cc_level_str );
        TextView txtRan = (TextView) findViewById( R.id.cc_level_ran );
        TextView txtMag = (TextView) findViewById( R.id.cc_level_mag );
        TextView txtSum = (TextView) findViewById( R.id.cc_level_sum );
        TextView txtPra = (TextView) findViewById( R.id.cc_level_pra );
        TextView txtCon = (TextView) findViewById( R.id.cc_level_con );

        if ( this.player.isValidLookup() )
        {
            // Populate stats
            txtAtt.setText( this.player.getStat( 1, 1 ).replace( "N/A", "1" ) );
            txtDef.setText( this.player.getStat( 2, 1 ).replace( "N/A", "1" ) );
            txtStr.setText( this.player.getStat( 3, 1 ).replace( "N/A", "1" ) );
            txtCon.setText( this.player.getStat( 4, 1 ).replace( "N/A", "1" ) );
            txtRan.setText( this.player.getStat( 5, 1 ).replace( "N/A", "1" ) );
            txtPra.setText( this.player.getStat( 6, 1 ).replace( "N/A", "1" ) );
            txtMag.setText( this.player.getStat( 7, 1 ).replace( "N/A", "1" ) );
            txtSum.setText( this.player.getStat( 24, 1 ).replace( "N/A", "1" ) );
        }
        else
        {
            txtAtt.setText( "1" );
            txtDef.setText( "1" );
            txtStr.setText( "1" );
            txtRan.setText( "1" );
            txtMag.setText( "1" );
            txtSum.setText( "1" );
            txtPra.setText( "1" );
            txtCon.setText( "1" );
        }

        populateCombat();

        // Releases the lock taken in performLookup; clear reaches here too, where releasing it is
        // harmless.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
    }

    /**
     * Starts a lookup only when the name is not empty and no lookup dialog is showing, so repeated
     * triggers start at most one worker thread at a time.
     */
    private void performLookup()
    {
        if ( txtCCUsername.getText().toString().equals( "" ) == false && ( this.dgCmbCalc == null || this.dgCmbCalc.isShowing() == false ) )
        {

            InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( txtCCUsername.getWindowToken(), 0 );

            // Locks the current orientation so a rotation can't recreate the activity while the
            // worker thread runs and the dialog is showing.
            setRequestedOrientation( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

            // Indeterminate dialog; updateResultsInUi dismisses it once the worker posts back.
            dgCmbCalc = ProgressDialog.show( CombatCalc.this, "", "Fetching player stats...", true );
            fetchPlayerStats();
        }
    }

    /**
     * Runs the blocking highscore lookup off the UI thread, then posts mUpdateResults to
     * mCCHandler so all view work happens on the main thread.
     */
    protected void fetchPlayerStats()
    {
        Thread t = new Thread()
        {
            public void run()
            {
                // A new instance for each lookup, so state from the previous lookup doesn't carry
                // into this one.
                player = new RsHighscores();
                player.Lookup( txtCCUsername.getText().toString(), false );

                // Posting is the only link back to the UI; without it the dialog would stay open
                // and the labels would never update.
                mCCHandler.post( mUpdateResults );
            }
        };

        t.start();
    }

    final Runnable mUpdateResults = new Runnable()
    {
        public void run()
        {
            // Runs on the main thread because mCCHandler belongs to it.
            updateResultsInUi();
        }
    };

    /**
     * Handles the posted lookup result. On success it leaves manual entry, fills the labels and
     * records the trimmed name in the history. On failure it shows an alert: a not-found message
     * when the player could connect, a network message when it could not.
     */
    private void updateResultsInUi()
    {
        // Close progress once results are received
        try
        {
            // Dismissal errors are ignored so the result is still applied if the dialog is already
            // gone.
            dgCmbCalc.dismiss();
        }
        catch ( Exception e )
        {

        }

        // If able to get player statistics
        if ( player.isValidLookup() )
        {
            // Leaves manual-entry mode first so the new levels land in visible labels and aren't
            // hidden behind stale edits.
            discardManualLevelChanges( null );
            populateStats();

            // The name is trimmed before insertion, matching what saveResults stores.
            sqlliteHistoryHelper.insertEntry( "players", "player_name", txtCCUsername.getText().toString().trim() );
            setSearchHistory();

        }
        else
        {
            // Build alert box
            String sMsg = "";

            if ( player.couldConnect() )
            {
                sMsg = "The user " + txtCCUsername.getText().toString() + " was not found on the highscores.";
            }
            else
            {
                sMsg = "Network connection error, verify you have an active internet connection.";
            }

            // Reuses the builder field created in onCreate; the OK button only cancels the dialog.
            builder.setMessage( sMsg ).setTitle( "Error" ).setCancelable( false ).setIcon( android.R.drawable.ic_dialog_alert )
                    .setNeutralButton( "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            dialog.cancel();
                        }
                    } );

            AlertDialog alert = builder.create();

            try
            {
                // If error is shown too long after thread closes dialog, a window
                // leak will occur. This helps prevent it manually.
                alert.show();
            }
            catch ( Exception e )
            {
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The side menu is closed on return, so the screen reopens on its content even if the menu
        // was open when the user left.
        super.onResume();

        if ( this.sideMenu.isMenuShowing() )
        {
            this.sideMenu.toggle( false );
        }
    }

    /**
     * Public and takes a View, serving as a click handler for the side menu footer items; ids not
     * listed do nothing.
     */
    public void sideMenuFooterItemClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.home:
                Intent intentSideMenuItem = new Intent();
                // REORDER_TO_FRONT brings an existing Main instance forward instead of stacking a
                // new one.
                intentSideMenuItem.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                intentSideMenuItem.setClass( this, Main.class );
                startActivity( intentSideMenuItem );
                break;
            case R.id.profile:
                // Opens the user settings with request code 0; this activity does not override
                // onActivityResult.
                UserUtils.showUserSettingsForResult( this, 0 );
                break;
            case R.id.settings:
                Intent settingsActivity = new Intent( getBaseContext(), Preferences.class );
                startActivity( settingsActivity );
                break;
        }
    }

    /**
     * Handles side menu entries: the forums entry opens a browser, three entries show the
     * full-version prompt, and the entry for this screen just closes the menu. Any other entry
     * starts its activity, brought to front if it already exists, and finishes this one.
     */
    public void sideMenuSelect( View v )
    {
        if ( v.getId() == R.id.sm_RsForums )
        {
            Intent rsForumsIntent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse( "http://services.runescape.com/m=forum/forums.ws" ) );
            startActivity( rsForumsIntent );
        }
        else
        {
            if ( v.getId() == R.id.sm_SkillCalc || v.getId() == R.id.sm_WorldMap || v.getId() == R.id.sm_QuestGuides )
            {
                AlertProVersion();
            }
            else
            {
                // SideMenu.selectMenuItem maps the tapped view to an activity class; when that is
                // this class there is nothing to start.
                if ( this.getClass() == SideMenu.selectMenuItem( v ) )
                {
                    this.sideMenu.toggle();
                }
                else
                {
                    Intent intentSideMenuItem = new Intent();
                    intentSideMenuItem.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                    intentSideMenuItem.setClass( this, SideMenu.selectMenuItem( v ) );
                    startActivity( intentSideMenuItem );
                    // Finishing keeps only one tool screen on the back stack when switching
                    // through the menu.
                    finish();
                }
            }
        }
    }

    /**
     * Offers the full version; Yes opens the store URL built from the market_url string resource
     * and the package name, and No only closes the dialog.
     */
    private void AlertProVersion()
    {
        // This local builder shadows the field, so the error alerts are not affected.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( "This feature is not available in the free version.\n\n" + "Get the full version to remove the ads and to unlock all tools and features.\n\n"
                + "Check out the full version?" ).setTitle( "Full Version" ).setCancelable( false ).setIcon( R.drawable.icon_full ).setPositiveButton( "Yes",
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        Intent goToMarket = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.market_url )
                                + "com.melbebex.swiftkit.mobile" ) );
                        startActivity( goToMarket );
                    }
                } ).setNegativeButton( "No", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            }
        } );
        AlertDialog alert = builder.create();

        try
        {
            // Errors from showing are swallowed, as with the lookup error alert.
            alert.show();
        }
        catch ( Exception e )
        {
        }
    }
}
