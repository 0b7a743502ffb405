/*
 * Keeps two SQLite tables: friendslist, the last snapshot of friend ids and names, and
 * friendschanges, a log of detected changes. replaceFriends returns the previous snapshot as
 * FriendsData, then drops friendslist and rebuilds it with the new ids, so the caller can compare
 * old against new. addChange appends to the log and loadChanges reads it back newest first. Each
 * method opens its own database handle and closes it before returning.
 */
package com.norreren.whounfriendedmefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FriendsDatabase extends SQLiteOpenHelper {

	public FriendsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name and version arguments are ignored: the file name is fixed and the version is 1,
		// so onUpgrade runs only if this number is changed.
		super(context, "whounfriended.db", factory, 1);
	}

	public FriendsData replaceFriends(final ArrayList<String> friend_ids,
			final ArrayList<String> names) {
		SQLiteDatabase db = this.getWritableDatabase();

		FriendsData friendsData = new FriendsData();
		ArrayList<String> rowIds = new ArrayList<String>();
		ArrayList<String> oldFriendIds = new ArrayList<String>();
		ArrayList<String> usernames = new ArrayList<String>();
		ArrayList<String> oldFriendNames = new ArrayList<String>();

		String selectQuery = "SELECT * FROM friendslist";

		// Reads columns by index in CREATE order: 0 _id, 1 _friendid, 2 _username, 3 _name.
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				rowIds.add(cursor.getString(0));
				oldFriendIds.add(cursor.getString(1));
				usernames.add(cursor.getString(2));
				oldFriendNames.add(cursor.getString(3));
				cursor.moveToNext(); 
			}
		}
		if (cursor != null) cursor.close();

		friendsData.setRowIds(rowIds);
		friendsData.setFriendIds(oldFriendIds);
		friendsData.setNames(oldFriendNames);
		friendsData.setUsernames(usernames);

		// The drop comes after the old rows are read; in the other order the returned snapshot
		// would be empty.
		db.execSQL("DROP TABLE IF EXISTS friendslist");
		db.execSQL("CREATE TABLE friendslist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _friendid TEXT, _username TEXT, _name TEXT);");

		ContentValues values = new ContentValues();

		// names needs at least as many entries as friend_ids; otherwise get throws after the table
		// has already been dropped, leaving only the rows inserted so far.
		for (int i = 0; i < friend_ids.size(); i++) {
			values.put("_friendid", friend_ids.get(i));
			// _username receives the friend id as well, not a separate username.
			values.put("_username", friend_ids.get(i));
			values.put("_name", names.get(i));

			db.insert("friendslist", null, values);
			values.clear();
		}
		
		db.close();
		
		return friendsData;
	}

	/**
	 * Appends rows without clearing friendslist first.
	 */
	public void saveFriends(final FriendsData friendsData) {

		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();

		ArrayList<String> friend_ids = friendsData.getFriendIds();
		ArrayList<String> names = friendsData.getNames();

		for (int i = 0; i < friendsData.getFriendIds().size(); i++) {

			values.put("_friendid", friend_ids.get(i));
			values.put("_username", friend_ids.get(i));
			values.put("_name", names.get(i));

			db.insert("friendslist", null, values);
			values.clear();
		}
		
		db.close();
	}

	/**
	 * Empties both tables by dropping and recreating them; returns true whenever it completes.
	 */
	public boolean resetTables() {
		SQLiteDatabase db = this.getWritableDatabase();

		// drop the table
		db.execSQL("DROP TABLE IF EXISTS friendslist");
		db.execSQL("CREATE TABLE friendslist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _friendid TEXT, _username TEXT, _name TEXT);");

		db.execSQL("DROP TABLE IF EXISTS friendschanges");
		db.execSQL("CREATE TABLE friendschanges (_id INTEGER PRIMARY KEY AUTOINCREMENT, _friendid TEXT, _username TEXT, _name TEXT, _startdate TEXT, _enddate TEXT, _change TEXT);");
		
		db.close();
		return true;
	}

	/**
	 * Returns true whenever it completes; the row id from insert, which is -1 on failure, is not
	 * checked.
	 */
	public boolean addChange(String friend_id, String username, String name,
			String start_date, String enddate, String change) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();

		values.put("_friendid", friend_id);
		values.put("_username", username);
		values.put("_name", name);
		values.put("_startdate", start_date);
		values.put("_enddate", enddate);
		values.put("_change", change);

		db.insert("friendschanges", null, values);
		values.clear();
		db.close();
		return true;
	}

	public FriendsData loadChanges() {

		SQLiteDatabase db = this.getReadableDatabase();

		FriendsData data = new FriendsData();

		// Sorting by _id descending puts the most recent change at index 0; columns 1 to 6 match
		// the friendschanges CREATE order.
		String selectQuery = "SELECT * FROM friendschanges ORDER BY _id DESC";

		ArrayList<String> startDates = new ArrayList<String>();
		ArrayList<String> usernames = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> endDates = new ArrayList<String>();
		ArrayList<String> changeTypes = new ArrayList<String>();
		ArrayList<String> friendIds = new ArrayList<String>();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				friendIds.add(cursor.getString(1));
				usernames.add(cursor.getString(2));
				names.add(cursor.getString(3));
				startDates.add(cursor.getString(4));
				endDates.add(cursor.getString(5));
				changeTypes.add(cursor.getString(6));
				cursor.moveToNext(); // move to next row
			}
		}
		if (cursor != null) cursor.close();
		
		db.close();
		
		data.setUsernames(usernames);
		data.setNames(names);
		data.setFriendIds(friendIds);
		data.setChangeTypes(changeTypes);
		data.setStartDates(startDates);
		data.setEndDates(endDates);
		
		return data;

	}
	
	public ArrayList<String> loadDeactivated() {
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// Because _friendid has TEXT affinity, SQLite compares it with the literal as the text
		// '0', so only rows stored with the id "0" match.
		String selectQuery = "SELECT * FROM friendslist WHERE _friendid =0";

		ArrayList<String> names = new ArrayList<String>();

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				names.add(cursor.getString(3));
				cursor.moveToNext(); 
			}
		}
		if (cursor != null) cursor.close();
		
		db.close();
		
		return names;
	}

	/**
	 * Removes the duplicate friendslist rows that saveFriends can leave (same _friendid and _name),
	 * keeping the first of each, so no friend is later counted as lost twice.
	 */
	public void fixDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();

		// For rows (1,a,Ann), (2,a,Ann) and (3,b,Bo), the smallest ids per group are 1 and 3, so
		// row 2 is deleted.
		db.execSQL("DELETE FROM friendslist WHERE _id NOT IN (SELECT MIN(_id) FROM friendslist GROUP BY _friendid, _name)");

		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE friendslist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _friendid TEXT, _username TEXT, _name TEXT);");
		// These schemas must match the CREATE statements in replaceFriends and resetTables,
		// because both rebuild the tables by hand.
		db.execSQL("CREATE TABLE friendschanges (_id INTEGER PRIMARY KEY AUTOINCREMENT, _friendid TEXT, _username TEXT, _name TEXT, _startdate TEXT, _enddate TEXT, _change TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any upgrade discards all stored friends and changes before the tables are recreated.
		db.execSQL("DROP TABLE IF EXISTS friendslist");
		db.execSQL("DROP TABLE IF EXISTS friendschanges");
		onCreate(db);
	}
}
