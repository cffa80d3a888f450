/*
 * Shows an offline tile map from external storage, and downloads and unpacks it first when it is
 * missing or outdated. onCreate checks storage and calls loadMap, which looks for the expected
 * name inside map.xml; if that fails, downloadMap asks for confirmation and calls showDialog,
 * whose onPrepareDialog starts ProgressThread. The worker downloads the zip, extracts it and posts
 * Messages to handler, which drives the progress dialog and, once done, deletes the zip and calls
 * loadMap again. The worker's mState field is read by the handler to interpret each message. Map
 * zoom and scroll are saved to preferences on stop and after every zoom, and initMap restores
 * them.
 */
package com.melbebex.runedroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ls.widgets.map.MapWidget;
import com.ls.widgets.map.config.OfflineMapConfig;
import com.ls.widgets.map.events.MapScrolledEvent;
import com.ls.widgets.map.events.MapTouchedEvent;
import com.ls.widgets.map.interfaces.MapEventsListener;
import com.ls.widgets.map.interfaces.OnLocationChangedListener;
import com.ls.widgets.map.interfaces.OnMapScrollListener;
import com.ls.widgets.map.interfaces.OnMapTouchListener;
import com.socialize.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Implements the map widget's event and touch interfaces so the widget calls zoom and touch events
 * back into this activity once initMapListeners has registered it.
 */
public class WorldMap extends SherlockActivity implements MapEventsListener, OnMapTouchListener  {
	
	
	//Constant varaiables
	private static final File MAP_FILE_PATH = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melbebex.swiftkit.mobile/map");
	/**
	 * The download is written here and extracted into its parent folder; the handler deletes it
	 * after the worker reports completion.
	 */
	private static final File MAP_ZIP_PATH = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melbebex.swiftkit.mobile/map.zip");
	/**
	 * The text of this file is searched for MAP_NAME to decide whether the installed map is
	 * current.
	 */
	private static final File MAP_XML_FILE = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melbebex.swiftkit.mobile/map/map.xml");
	private static final String MAP_DOWNLOAD_URL = "http://mobile.mapserver.example/maps/rsmap-26november2012-en.zip";
	/**
	 * Marker that isMapUpToDate looks for in map.xml; changing it makes every installed map count
	 * as outdated, so it is downloaded again.
	 */
	private static final String MAP_NAME = "rsmap-26november2012-en";
	/**
	 * Fixed view id given to the MapWidget when initMap creates it.
	 */
	private static final int MAP_ID = 23;

	//Side menu varaibles
	private SlidingMenu sideMenu;

	//Map varaibles
	private MapWidget map;
	/**
	 * Saved state handed to the MapWidget constructor; set in onCreate and again in
	 * onRestoreInstanceState, which runs after onCreate has already built the map.
	 */
	private Bundle mapBundle;
	
	/**
	 * Dialog id for showDialog; onCreateDialog builds the dialog once, and onPrepareDialog starts
	 * a fresh download thread on every show.
	 */
	static final int PROGRESS_DIALOG = 0;
	ProgressDialog progressDialog;
	ProgressThread progressThread;

	//Alert builders
	private AlertDialog.Builder warningbuilder;

	//Message handler for progress dialog
	final Handler handler = new Handler() {
		// arg1 and arg2 carry current and maximum progress: kilobytes while downloading, entry
		// counts while extracting, and -1/-1 as the error signal.
		public void handleMessage(Message msg) {
			int current = msg.arg1;
			int max = msg.arg2;

			// Error path: the orientation lock and keep-screen-on flag set for the download are
			// released before the error dialog, whose Exit button finishes the activity.
			if(current == -1 && max == -1){
				try{dismissDialog(PROGRESS_DIALOG);}catch(Exception e){}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				resetScreenWake(); 
				
				showError("Network Error", "There was an error trying to download the World Map, check you have an active Internet conection and then try again.\n\nIf you are sure you have an active connection, the SwiftKit server may be down so please try again later.");
			}
			// The worker sets mState before each message, so the meaning of arg1 and arg2 follows
			// from the state read here.
			if(progressThread.mState == ProgressThread.STATE_DOWNLOADING){ 
				progressDialog.setProgress(current);
				progressDialog.setMax(max);
			}
			// The first extracting message is 0/100, which resets the bar; later ones report entry
			// count against total entries.
			if(progressThread.mState == ProgressThread.STATE_EXTRACTING){
				progressDialog.setMessage("Extracting World Map... please do not interrupt!");
				progressDialog.setProgress(current);
				progressDialog.setMax(max);
			}
			// Progress messages still queued when the thread ends must not load the map again
			if(progressThread.mState == ProgressThread.STATE_DONE && progressDialog.isShowing()){
				// Runs once on completion: the extra isShowing check drops any further DONE
				// messages after the dialog is dismissed.
				try{dismissDialog(PROGRESS_DIALOG);}catch(Exception e){} 
				
				//Remove zip
				if(MAP_ZIP_PATH.exists())
					MAP_ZIP_PATH.delete();
				
				Log.w("myApp", "All finished?");
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				resetScreenWake();
				// loadMap checks map.xml again; if extraction was skipped or produced no matching
				// file, the download prompt reappears.
				loadMap();
			}
		}
	};

	//Called on activity start
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_map);

		//Show action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Side menu setup properties
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(SlidingMenu.LEFT);
		// Margin touch mode opens the menu only from the screen edge, so drags on the map are not
		// taken by the menu.
		sideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sideMenu.setShadowWidthRes(R.dimen.shadow_width);
		sideMenu.setShadowDrawable(R.drawable.shadow);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeDegree(0.70f);
		sideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		sideMenu.setMenu(R.layout.side_menu);

		// Shared builder that downloadMap reconfigures on every call.
		warningbuilder = new AlertDialog.Builder(this);
		
		//Setup map
		mapBundle = savedInstanceState;  

		Log.w("myApp", "On create");
		
		//Check if external storage is readable/writable - eg SD card not mounted...
		if(!isStorageAvailable()){
			// The map is never loaded on this path; the error dialog's Exit button closes the
			// activity.
			showError("Storage Access Error", "There was an error trying to access your storage, where the map files are kept. Is your SD card mounted or are you connected to your computer?");
			
		}else{
			//Map directory readable and writable
			loadMap();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapBundle = savedInstanceState;
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Map state goes into outState before super so it is part of the saved bundle.
		if(map != null)
			map.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Either shows the installed map or starts the download prompt, with "No" closing the activity
	 * since there is nothing to show.
	 */
	private void loadMap(){
		if(mapExistsAndIsUpToDate()){
			//Location is good to access and map exists and is up to date so initialise map
			initMap();
		}else{
			//Map is not up to date/does not exist, so download...click on Yes to continue
			downloadMap(true);
		}
	}
	
	/**
	 * exitToMain is true when no usable map exists (loadMap) and false for the menu's redownload,
	 * where declining keeps the current map open.
	 */
	private void downloadMap(final boolean exitToMain){
		
		//Check for network connectivity first
		if(!isOnline()){
			showError("Network Error", "There was an error trying to download the World Map, check you have an active Internet conection and then try again.");
		}else{

			warningbuilder.setMessage("You are about to download the World Map which is around 6MB in size.\n\nPress Yes to proceed with the download or No to do it later.\n\n(Once the download starts you can't cancel)")
			.setTitle("Data Download")
			.setCancelable(false)
			.setIcon(R.drawable.ic_action_help)
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					// The existing map folder goes to Functions.deleteFiles before the progress
					// dialog opens and the worker begins writing.
					if(MAP_FILE_PATH.exists()){
						Functions.deleteFiles(MAP_FILE_PATH.getAbsolutePath());
					}
					
					// Opening this dialog is what starts the download, through onPrepareDialog.
					showDialog(PROGRESS_DIALOG);
				}
			})
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					// Declining with no map available leaves nothing to show, so the activity
					// closes.
					if(exitToMain)
						WorldMap.this.finish();
				}
			});
			AlertDialog alert = warningbuilder.create();
			alert.show();
		}
	}
	
	/**
	 * Any exception, including the one raised when no active network info is returned, yields
	 * false.
	 */
	public boolean isOnline() {
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}catch(Exception e){}
		
		return false;
	}

	/**
	 * Side effect: when the map folder is missing it is created, and false is still returned, so
	 * the caller prompts for a download.
	 */
	private boolean mapExistsAndIsUpToDate(){
		//Checks whether the map is up to date (map version) and checks that the directory is readable and writable
		boolean mapExists = false;

		//Check if map folder exists...
		if(MAP_FILE_PATH.exists()){

			if(isMapUpToDate()){
				mapExists = true;
			}

		}else{
			//Check if directory can be created
			if(isStorageAvailable()){
				MAP_FILE_PATH.mkdirs();
			}
		}
		return mapExists;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as available; a read-only or unmounted card returns false.
	 */
	private boolean isStorageAvailable(){
		boolean storageAvailable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			storageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can not locate the directory
			storageAvailable = false;
		}
		return storageAvailable;
	}

	/**
	 * Reads map.xml byte by byte into memory, decodes it with the default charset and searches for
	 * MAP_NAME. If the file cannot be opened the buffer stays null and the result is false; an
	 * IOException mid-read still searches the bytes read so far.
	 */
	private boolean isMapUpToDate(){
		boolean mapIsUpToDate = false;
		if(MAP_XML_FILE.exists()){
			FileInputStream inputStream;
			int ch;
			ByteArrayOutputStream byteArrayOutputStream = null;

			try {
				inputStream = new FileInputStream(MAP_XML_FILE);
				byteArrayOutputStream = new ByteArrayOutputStream();

				ch = inputStream.read();
				while (ch != -1){
					byteArrayOutputStream.write(ch);
					ch = inputStream.read();
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(byteArrayOutputStream != null && byteArrayOutputStream.toString().contains(MAP_NAME)){
				mapIsUpToDate = true;
			}
		}
		return mapIsUpToDate;
	}

	/**
	 * Called only the first time PROGRESS_DIALOG is shown; the dialog cannot be cancelled, so the
	 * user cannot close it while the worker is running.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(WorldMap.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Downloading World Map... please do not interrupt!");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
            return progressDialog;
        default:
            return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case PROGRESS_DIALOG:
			//Prevent screen from locking and sleeping
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			//Destroy map if exists
			if (map != null) {
				// The old map view is removed before its folder is replaced; initMap adds a new
				// widget once the worker finishes.
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.rootLayout);
				layout.removeView(map);
			}
			
			progressDialog.setProgress(0);
			progressThread = new ProgressThread(handler);
			progressThread.start();
		}
	}
	
	/**
	 * Nested class that downloads and extracts the map, reporting progress
	 */
	private class ProgressThread extends Thread {

		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		/**
		 * States read by handler to interpret each progress message; STATE_DONE is zero, the value
		 * of a new field before run starts.
		 */
		final static int STATE_DOWNLOADING = 1;
		final static int STATE_EXTRACTING = 2;

		//Handler for the main thread
		final Handler mHandler;

		// Current state of the thread
		int mState;

		// Constructor with an argument that specifies Handler on main thread
		// to which messages will be sent by this thread.
		ProgressThread(Handler h) {
			mHandler = h;
		}

		// Do the work on this thread but send a message to the Handler on the
		// main UI thread to actually change visual representation of the progress.
		public void run() { 
			// Locks the screen to its current orientation for the whole download and extraction;
			// the handler restores SCREEN_ORIENTATION_USER on error or completion.
			setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// Set compulsory class variables
			mState = STATE_DOWNLOADING;
			
			// Content length reported by the server
			int totalSize;        
			// Declared outside the try so the IOException branch can close whatever was opened.
			HttpURLConnection urlConnection = null;
			FileOutputStream fileOutput = null;

			try {
				//Prepare connections
				URL url = new URL(MAP_DOWNLOAD_URL);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				fileOutput = new FileOutputStream(MAP_ZIP_PATH);
				InputStream inputStream = urlConnection.getInputStream();
				
				//Establish total file size for progress bar
				totalSize = urlConnection.getContentLength();
				
				// Prepare for reading read data
				int downloadedSize = 0;
				// percent holds the value from the previous chunk so a message is sent only when
				// the whole-number percentage changes.
				int curPercent = 0;
				int percent = 0;
				int bufferLength = 0;
				byte[] buffer = new byte[1024];
				
				// Read data and write it to the file
				while ( (bufferLength = inputStream.read(buffer)) > 0 && mState == STATE_DOWNLOADING) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					
					//Try to calculate percentage and send message to update progress bar
					curPercent = (downloadedSize*100) / totalSize;
					// Messages go out while still at 0% and then once per percent step, about a
					// hundred in all instead of one per 1 KB chunk.
					if(percent != curPercent || percent == 0){
						Message msg = mHandler.obtainMessage();
						// Sizes are sent in thousands of bytes: 3,000,000 of 6,000,000 bytes
						// appears as 3000 of 6000.
						msg.arg1 = downloadedSize/1000;
						msg.arg2 = totalSize/1000;
						mHandler.sendMessage(msg);
					}
					percent = (downloadedSize*100) / totalSize;
				}
				
				//Close the connections
				fileOutput.close();
				urlConnection.disconnect();
				Log.w("myApp", "Download complete...");
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.w("myApp", "Malformed URL");
				//Send error message and exit
				Message msg = mHandler.obtainMessage();
				// -1/-1 tells handler to show the network error.
				msg.arg1 = -1;
				msg.arg2 = -1;
				mHandler.sendMessage(msg);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Log.w("myApp", "IOException - " + e.getMessage());
				//Close the connections
				try{if(fileOutput != null) fileOutput.close();}catch(IOException e1){}
				if(urlConnection != null) urlConnection.disconnect();
				//Send error message and exit
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				msg.arg2 = -1;
				mHandler.sendMessage(msg);
				return;
			}
			
			//Check size of downloaded file matches server data size..
			//Extract file and remove zip as all done.
			if(MAP_ZIP_PATH.exists()){
				// Extraction happens only when the file is at least the reported length; otherwise
				// the worker still reports done, the zip is deleted, and loadMap offers the
				// download again.
				if(MAP_ZIP_PATH.length() >= totalSize){
					
					// mState changes before the message so handler relabels the dialog for
					// extraction.
					mState = STATE_EXTRACTING;
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 0;
					msg.arg2 = 100;
					mHandler.sendMessage(msg);
					
					//Finished downloading so extract
					Decompress decompressor = new Decompress(MAP_ZIP_PATH.getAbsolutePath(),
							Environment.getExternalStorageDirectory() + "/Android/data/com.melbebex.swiftkit.mobile/");
					// Extracts into the folder above the map directory; the Decompress constructor
					// creates that folder if needed.
					if(!decompressor.unzip()){
						//Send error message and exit
						msg = mHandler.obtainMessage();
						msg.arg1 = -1;
						msg.arg2 = -1;
						mHandler.sendMessage(msg);
						return;
					}
					Log.w("myApp", "Unzip complete");
				}
			}
			
			// Tell the parent activity the thread has completed to manage dialogs
			mState = STATE_DONE;
			// arg1 equals arg2 so the bar shows full while handler handles completion.
			Message msg = mHandler.obtainMessage();
			msg.arg1 = totalSize/1000;
			msg.arg2 = totalSize/1000;
			mHandler.sendMessage(msg);
		}

		/*
		 * Sets the current state for the thread.
		 */
		public void setState(int state) {
			// Changing mState away from STATE_DOWNLOADING ends the download loop after its current
			// chunk.
			mState = state;
		}
		
		//Class to extract file to correct location
		private class Decompress {
			private String _zipFile;
			private String _location;

			/**
			 * Making sure the target folder exists up front means directory entries only need
			 * their own subfolders created.
			 */
			public Decompress(String zipFile, String location) {
				_zipFile = zipFile;
				_location = location;

				_dirChecker("");
			}

			/**
			 * ZipInputStream streams the entry contents, while ZipFile is opened only for size(),
			 * the total entry count used for progress. Example: with 200 entries, entry 2 gives
			 * progress 1. Any exception closes what is open and returns false.
			 */
			public boolean unzip() {
				ZipInputStream zin = null;
				ZipFile zf = null;
				FileOutputStream fout = null;
				try  {
					FileInputStream fin = new FileInputStream(_zipFile);
					zin = new ZipInputStream(fin);
					zf = new ZipFile(new File(_zipFile));
					ZipEntry ze = null;
					byte[] buffer = new byte[1024];
					int count = 0, progress = 0, lastProgress = 0;

					while ((ze = zin.getNextEntry()) != null) {
						count++;

						//Try to calculate percentage and send message to update progress bar
						progress = (count*100) / zf.size();
						if(progress != lastProgress || lastProgress == 0){
							Message msg = mHandler.obtainMessage();
							msg.arg1 = count;
							msg.arg2 = zf.size();
							mHandler.sendMessage(msg);
						}
						lastProgress = (count*100) / zf.size();
						
						Log.v("Decompress", "Unzipping " + ze.getName());

						// Directory entries are created through _dirChecker; file entries do not
						// create parent folders, so a file whose folder has no earlier directory
						// entry fails to open and ends extraction with false.
						if (ze.isDirectory())
							_dirChecker(ze.getName());
						else {
							File outFile = new File(_location + ze.getName());
							// Skip entries that would be written outside the target folder
							if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
								continue;
							}
							fout = new FileOutputStream(outFile);
							int len = 0;
							while ((len = zin.read(buffer)) > 0) {
								fout.write(buffer, 0, len);
							}
							// Each entry's output is closed after being copied in 1 KB blocks,
							// before the next entry is read.
							zin.closeEntry();
							fout.close();
						}

					}
					zin.close();
					zf.close();
					return true;
				}
				catch(Exception e) {
					Log.e("Decompress", "unzip", e);
					// Close failures are ignored so the false result still reaches the worker,
					// which sends the -1/-1 error.
					try{if(fout != null) fout.close(); if(zin != null) zin.close(); if(zf != null) zf.close();}catch(IOException e1){}
					return false;
				}

			}

			/**
			 * dir is relative to _location; an empty string checks the target root.
			 */
			private void _dirChecker(String dir) {
				File f = new File(_location + dir);

				if(!f.isDirectory()){
					Log.i("mytag", "Creating new folder");
					f.mkdirs();
				}
			}
		}
	}

	private void resetScreenWake(){
		//Allow screen to lock and sleep...
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * The dialog cannot be cancelled and its only button finishes the activity, so every error
	 * shown here closes the screen.
	 */
	private void showError(String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setTitle(title)
		.setCancelable(false)
		.setIcon(R.drawable.satellite_dish_cross)
		.setPositiveButton("Exit",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WorldMap.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.world_map, menu);

		// The menu is inflated before the superclass call so its items are included.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button toggles the side menu instead of navigating up.
			sideMenu.toggle();
			break;
		case R.id.ab_reset_map:
			resetMapPosition();
			break;
		case R.id.ab_redownload_map:	
			// Redownload passes false so declining leaves the current map open.
			downloadMap(false);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Steps one zoom level at a time to 11 with animation off so each step applies at once, then
	 * scrolls to the origin with animation back on.
	 */
	private void resetMapPosition(){
		map.setAnimationEnabled(false);
		
		//Doublecheck zoom level..
		while(map.getZoomLevel() != 11)
		{
			if(11 > map.getZoomLevel())
			{
				map.zoomIn();
			}
			else
			{
				map.zoomOut();
			}
		}
		map.setAnimationEnabled(true);

		map.scrollMapTo(new Point(0,0));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the side menu so returning to this screen shows the map.
		if(sideMenu.isMenuShowing())
			sideMenu.toggle(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		//Save map position
		if (map != null)
			saveMapPositions();
		Log.w("myApp", "Killed map");
		super.onStop();
	}

	/**
	 * Rechecks storage because loadMap is also reached from the handler after a download, not only
	 * from onCreate.
	 */
	private void initMap(){
		//Check if external storage is readable/writable - eg SD card not mounted...
		if(!isStorageAvailable()){
			showError("Storage Access Error", "There was an error trying to access your storage, where the map files are kept. Is your SD card mounted or are you connected to your computer?");
		}else{
			
			//Map directory readable and writable
			//Setup map stuff
			SharedPreferences settings = getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
			// Defaults are zoom 11 at scroll (0,0), the same view resetMapPosition restores.
			int zoom_level = settings.getInt("world_map_zoom_level", 11);
			Point saved_location = new Point(settings.getInt("world_map_pos_x", 0), settings.getInt("world_map_pos_y", 0));

			map = new MapWidget(mapBundle, this, MAP_FILE_PATH, zoom_level);
			map.setId(MAP_ID);
			map.setAnimationEnabled(false);

			OfflineMapConfig config = map.getConfig();
			config.setZoomBtnsVisible(true);
			config.setPinchZoomEnabled(true);
			config.setFlingEnabled(true);
			
			// The saved or default zoom should stay within these limits of 10 to 15.
			config.setMinZoomLevelLimit(10);
			config.setMaxZoomLevelLimit(15);

			//Set map container layout
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.rootLayout);
			// Index 0 puts the map beneath the other children of rootLayout.
			layout.addView(map, 0);
			layout.setBackgroundColor(Color.parseColor("#000000")); 
			
			// Restores the saved offsets with animation off so the map jumps straight there.
			map.scrollTo(saved_location.x, saved_location.y);
			map.setAnimationEnabled(true);
			
			//Init map listeners..
			initMapListeners();
		}
	}
	
	/**
	 * Stores zoom level and scroll offsets under the keys initMap reads back; commit writes
	 * synchronously.
	 */
	private void saveMapPositions(){
		
		SharedPreferences settings = WorldMap.this.getSharedPreferences("SKMobilePrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putInt("world_map_zoom_level", map.getZoomLevel());
	    Log.w("myApp", "Saved Zoom Level: " + map.getZoomLevel());
	    Log.w("myApp", "Saved Pos X: " + map.getScrollX());
	    Log.w("myApp", "Saved Pos Y: " + map.getScrollY());
	    editor.putInt("world_map_pos_x", map.getScrollX());
	    editor.putInt("world_map_pos_y", map.getScrollY());
	    editor.commit();
	}

	//Initialise map tap, drag and zoom listeners...
	private void initMapListeners(){
		// Registering this activity routes touches and zoom callbacks to onTouch and
		// onPostZoomIn/onPostZoomOut.
		map.setOnMapTouchListener(this);
		
		map.addMapEventsListener(this);

		map.setOnMapScrolledListener(new OnMapScrollListener() 
		{
			@Override
			public void onScrolledEvent(MapWidget v, MapScrolledEvent event) 
			{
				handleOnMapScroll(v, event);
			}
		});
		
		map.setOnLocationChangedListener(new OnLocationChangedListener() {
			@Override
			public void onLocationChanged(MapWidget v, Location location) {
				Log.w("myApp", "Location Changed");
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void handleOnMapScroll(MapWidget v, MapScrolledEvent event) 
	{
	}
	
	@Override
	public void onTouch(MapWidget v, MapTouchedEvent event) {
		Log.w("myApp", "Touched...");
	}

	@Override
	public void onPostZoomIn() {
		// Position is saved after every zoom as well as in onStop.
		saveMapPositions();
		Log.w("myApp", "Zoomed in");
	}

	@Override
	public void onPostZoomOut() {
		saveMapPositions();
		Log.w("myApp", "Zoomed out");
	}

	@Override
	public void onPreZoomIn() {
	}

	@Override
	public void onPreZoomOut() {
	}
	
	/* XML click methods */
	// Handles left side menu clicks
	public void sideMenuSelect(View view) {
		// The forums entry opens an external browser view instead of an activity.
		if (view.getId() == R.id.sm_RsForums) {
			Intent rsForumsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://services.runescape.com/m=forum/forums.ws"));
			startActivity(rsForumsIntent);
		} else {
			switch (view.getId()) {
			// These entries, including this screen's own, show the full-version prompt instead of
			// navigating.
			case R.id.sm_SkillCalc:
			case R.id.sm_WorldMap:
			case R.id.sm_QuestGuides:
				AlertProVersion();
				break;
			default:

				// Check to see if the user is clicking on the current activity in the side menu - If true close the side menu
				if (getClass() == SideMenu.selectMenuItem(view)) {
					sideMenu.toggle();
				} else {
					// create an intent for the selected page
					Intent intentSideMenuItem = new Intent();
					// Reorders an existing instance to the front instead of stacking a new one,
					// and finish removes this screen.
					intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentSideMenuItem.setClass(this, SideMenu.selectMenuItem(view));

					// start the new activity
					startActivity(intentSideMenuItem);
					finish();
				}
			}
		}

	}

	// Handles footer clicks
	public void sideMenuFooterItemClick(View view) {
		// Home reorders Main to the front but, unlike side menu navigation, leaves this activity
		// open.
		switch (view.getId()) {
		case R.id.profile:
			UserUtils.showUserSettingsForResult(WorldMap.this, 0);
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.home:
			Intent intentSideMenuItem = new Intent();
			intentSideMenuItem.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intentSideMenuItem.setClass(this, Main.class);
			startActivity(intentSideMenuItem);
			break;
		}
	}

	private void AlertProVersion(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This feature is not available in the free version.\n\nGet the full version to remove the ads and to unlock all tools and features.\n\nCheck out the full version?")
		.setTitle("Full Version")
		.setCancelable(false)
		.setIcon(R.drawable.icon_full)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The store link is the market_url string resource with the package name appended.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(WorldMap.this.getString(R.string.market_url) 
						+ "com.melbebex.swiftkit.mobile"));
				WorldMap.this.startActivity(goToMarket); 
			}
		})
		.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// Any failure to show the prompt is ignored.
		try{alert.show();}catch(Exception e){}
	}
}
