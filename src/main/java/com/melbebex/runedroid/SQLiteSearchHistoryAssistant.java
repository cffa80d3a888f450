package com.melbebex.runedroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;

/*
 * Helper class used to create, open, query, update and close the
 * database connections
 */
public class SQLiteSearchHistoryAssistant extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing installs, while onCreate only runs on new ones, so
	 * every schema change needs a matching oldVersion block there.
	 */
	private static final int DB_VERSION_NUMBER = 6;
	private static final String DB_NAME = "searchhistory.db";

	private SQLiteDatabase sqliteDBInstance = null;

	public SQLiteSearchHistoryAssistant(Context context) {
		super(context, DB_NAME, null, DB_VERSION_NUMBER);
	}

	/**
	 * The blocks are cumulative: a version 1 database runs all three in order, so each block must
	 * assume the schema the earlier blocks leave behind.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade the database maintaining existing data
		if (oldVersion < 2) {
			Log.i("onUpgrade", "Upgrading database to v2");
			db.execSQL("ALTER TABLE players ADD COLUMN avatar BLOB");
		}
		
		if (oldVersion < 3) {
			Log.i("onUpgrade", "Upgrading database to v3");
			db.execSQL("ALTER TABLE players ADD COLUMN avatar_cache_timestamp INTEGER");
		}
		
		if (oldVersion < 6) {
			Log.i("onUpgrade", "Upgrading database to v6");
			
			//Add the new column
			db.execSQL("ALTER TABLE players ADD COLUMN fav BOOLEAN DEFAULT 0");
			
			//Re-create the table through a temporary copy
			db.execSQL("CREATE TABLE temp_players (player_name text not null unique collate nocase, avatar blob, avatar_cache_timestamp integer, fav BOOLEAN DEFAULT 0)");
			// SELECT * copies by column position, so temp_players must list its columns in the
			// order players has after the ADD COLUMN above: name, avatar, timestamp, fav. OR
			// IGNORE skips rows that would break the unique constraint instead of aborting the
			// upgrade.
			db.execSQL("INSERT OR IGNORE INTO temp_players SELECT * FROM players");
			//Drop and rename
			db.execSQL("DROP TABLE players");
			// The copy must finish before this DROP, since the dropped table holds the only other
			// copy of the rows.
			db.execSQL("ALTER TABLE temp_players RENAME TO players");
			
			//Redo for items table
			//Add the new column
			db.execSQL("ALTER TABLE items ADD COLUMN fav BOOLEAN DEFAULT 0");

			//Re-create the table through a temporary copy
			db.execSQL("CREATE TABLE temp_items (item_name text not null unique collate nocase, fav BOOLEAN DEFAULT 0)");
			// As with players, the columns are copied by position: name, then fav.
			db.execSQL("INSERT OR IGNORE INTO temp_items SELECT * FROM items");
			//Drop and rename
			db.execSQL("DROP TABLE items");
			db.execSQL("ALTER TABLE temp_items RENAME TO items");
			
			//For npcs table
			//Add the new column
			db.execSQL("ALTER TABLE npcs ADD COLUMN fav BOOLEAN DEFAULT 0");

			//Re-create the table through a temporary copy
			db.execSQL("CREATE TABLE temp_npcs (npc_name text not null unique collate nocase, fav BOOLEAN DEFAULT 0)");
			// As with players, the columns are copied by position: name, then fav.
			db.execSQL("INSERT OR IGNORE INTO temp_npcs SELECT * FROM npcs");
			//Drop and rename
			db.execSQL("DROP TABLE npcs");
			db.execSQL("ALTER TABLE temp_npcs RENAME TO npcs");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.i("onCreate", "Creating the database...");

		// Other methods read these columns by index: avatar 1, avatar_cache_timestamp 2, fav 3.
		// fav has no default here, so rows added by insertEntry hold NULL, which sorts after 1
		// under fav DESC.
		db.execSQL(
				"CREATE TABLE players (player_name text not null unique collate nocase, avatar blob, " + 
				"avatar_cache_timestamp integer, fav boolean)"
		);
		
		db.execSQL(
				"CREATE TABLE items (item_name text not null unique collate nocase, fav boolean)"
		);
		
		db.execSQL(
				"CREATE TABLE npcs (npc_name text not null unique collate nocase, fav boolean)"
		);
		
	}

	/*
	 * Method to initialize the db access
	 */
	public void openDB() throws SQLException {
		Log.i("openDB", "Checking sqliteDBInstance...");
		// A handle closed in onStop is opened again.
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			Log.i("openDB", "Creating sqliteDBInstance...");
			this.sqliteDBInstance = getWritableDatabase();
		}
	}

	/*
	 * Method to release db access
	 */
	public void closeDB() {
		// Checking isOpen makes repeated calls harmless.
		if (sqliteDBInstance != null && sqliteDBInstance.isOpen()) {
			// Only close if we were initialized
			sqliteDBInstance.close();
		}
	}

	/*
	 * Method to insert a unique string into a table
	 */

	public void insertEntry(String table_name, String column_name, String entry) {
		// Double quotes are stripped from entry, so a"b is stored as ab. A name already present,
		// compared without regard to case, is ignored.
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}

		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}

		// Silently fail if the unique constraint fails
		sqliteDBInstance.execSQL("INSERT OR IGNORE INTO " + table_name + "("
				+ column_name + ") VALUES (\""
				+ entry.replace("\"", "") + "\")");
	}
	
	/*
	 * Method to insert a byte array of avatar into a table
	 */
	public void insertAvatar(String table_name, String user, byte[] image) {
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}
		
		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("avatar", image);
		// Seconds since the epoch, the unit isAvatarRefreshRequired compares against.
		contentValues.put("avatar_cache_timestamp", System.currentTimeMillis() / 1000L);
		
		// This only updates an existing row. If user has no players row, nothing is stored. The
		// match ignores case through the column's nocase collation.
		sqliteDBInstance.update(
				table_name, 
				contentValues, 
	            "player_name=?", 
	            new String[] { user }
	     );
		
	}
	
	public void clearAvatarCache(String user) {
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}
		
		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
		
		ContentValues contentValues = new ContentValues();
		// Zero is older than any cutoff, so the next refresh check returns true while the stored
		// blob stays readable by getAvatar.
		contentValues.put("avatar_cache_timestamp", 0);
		
		sqliteDBInstance.update(
				"players", 
				contentValues, 
	            "player_name=?", 
	            new String[] { user }
	     );
		
	}
	
	public boolean isAvatarRefreshRequired(String user)
	{
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}
		
		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
					
		Cursor cursor;
		// select * relies on the column positions set up in onCreate and onUpgrade.
		cursor = sqliteDBInstance.rawQuery("select * from players where player_name = ?", new String[] { user });
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		else
		{
			// A missing row or avatar always needs a refresh. Expiry is 3 × 86400 = 259200
			// seconds: a timestamp of 1000000 expires once the clock passes 1259200.
			if (cursor.getBlob(1) == null)
			{
				cursor.close();
				return true;
			}
			else if (cursor.getInt(2) < ((System.currentTimeMillis() / 1000L) - (259200)))
			{
				//Cached timestamp older than three days. Refresh required
				Log.i(
						"isAvatarRefreshRequired", 
						"Cache expired for: " + user + 
						" cached timestamp was: " + cursor.getInt(2) + 
						" current timestamp is: " + (System.currentTimeMillis() / 1000L));
				cursor.close();
				return true;
			}
			else
			{
				Log.i("openDB", "No refresh required...");
				cursor.close();
				return false;
			}
		}
	}
	
	public Bitmap getAvatar(String user)
	{
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}
		
		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
			
		Cursor cursor;
		cursor = sqliteDBInstance.rawQuery("select * from players where player_name = ?", new String[] { user });
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		else
		{
			// Returns null for no row or no blob. decodeStream also returns null when the bytes
			// are not a decodable image.
			if (cursor.getBlob(1) == null)
			{
				cursor.close();
				return null;
			}
			else
			{
				byte[] imageBytes = cursor.getBlob(1);
				cursor.close();
				
				ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
				Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
				
				return bitmap;
			}
		}
			
	}

	/*
	 * Method to remove a unique string from a table
	 */
	public boolean removeEntry(String table_name, String column_name,
			String entry) {
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}

		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}

		// The match ignores case through the column's nocase collation. The result is true only if
		// at least one row was removed.
		int result = sqliteDBInstance.delete(table_name, column_name + "=?",
				new String[] { entry });

		// Return true if at least one row was affected
		if (result > 0) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * Method to retrieve all unique strings in table
	 */
	public String[] getAllEntries(String table_name, String column_name) {
		// Get all string values from the database and
		// return them in an array of Strings.
		Cursor cursor = sqliteDBInstance.query(table_name,
				new String[] { column_name }, null, null, null, null, "fav DESC, " + column_name + " ASC");
		// This method does not open the database itself, so openDB or another accessor must have
		// run first. The array keeps the cursor order: favourites first, then names ascending.
		String[] entries;
		if (cursor.getCount() > 0) {
			int index;

			index = 0;
			entries = new String[cursor.getCount()];

			// Get the values
			while (cursor.moveToNext()) {
				entries[index] = cursor.getString(cursor
						.getColumnIndex(column_name));
				index++;
			}

			cursor.close();
		} else {
			cursor.close();
			// An empty table gives an empty array, never null.
			return new String[] {};
		}
		return entries;
	}
	
	/*
	 * Method to set the fav column for searchItem in table to value favStatus
	 */
	public void setSearchItemFavStatus(String table, String column, String searchItem, Boolean favStatus) {
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}

		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
		
		
		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		int fav = favStatus ? 1 : 0;
		
		// This creates the row if absent. Otherwise it replaces the whole row, so on players the
		// avatar and timestamp become NULL and the next refresh check returns true.
		sqliteDBInstance.execSQL("INSERT OR REPLACE INTO " + table + "(" + column + ", fav) VALUES (?, ?)", new Object[] { searchItem, fav });
	}
	
	public boolean getSearchItemFavStatus(String table, String column, String searchItem) {
		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}

		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
		
		Cursor cursor = sqliteDBInstance.rawQuery("select * from " + table + " where " + column + " = ?", new String[] { searchItem });
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		else
		{
			// fav sits after avatar and timestamp in players, and right after the name in items
			// and npcs.
			int colIndex = table.equals("players") ? 3 : 1;
			boolean fav = cursor.getInt(colIndex) > 0 ? true : false;
			cursor.close();
			return fav;
		}
	}
	
	/*
	 * Method to delete all rows from a table, or from every table when "all" is given
	 */
	public void dropTable(String table) {

		if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			openDB();
		}

		// Enforce synchronous access to operations
		while (!sqliteDBInstance.isOpen()) {
		}
		
		Log.i("dropTable", "Dropping table " + table);
		
		// "all" empties the three tables. DELETE keeps the schemas. Any other value is used as a
		// table name.
		if (table.equals("all"))
		{
			sqliteDBInstance.execSQL("DELETE FROM players");
			sqliteDBInstance.execSQL("DELETE FROM items");
			sqliteDBInstance.execSQL("DELETE FROM npcs");

		}
		else
		{
			sqliteDBInstance.execSQL("DELETE FROM " + table);
		}
	}
}
