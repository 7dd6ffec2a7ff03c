/*
 * Queue of analytics events stored as JSON rows. addEvent appends a map with a created time in
 * seconds and returns the new row count. generateDataEventsString reads the 50 oldest rows and
 * returns the last row's id with a JSON array. cleanupEvents then deletes every row whose _id is
 * at or below that id. If the constructor cannot open the database, db stays null and each method
 * falls into its catch path.
 */
package com.solrero.education.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrero.education.group.Other.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBEventsAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_DATA = "data";
	public static final String KEY_CREATED_AT = "created";
	
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	public DBEventsAdapter(Context context) {
		try {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();			
		} catch (Exception e) {
			db = null;
		}
	}

	public int addEvent(HashMap<String, String> datas) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		Cursor c = null;
		int count = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_DATA, new JSONObject(datas).toString());
			// Seconds, not milliseconds, because the value is divided by 1000.
			cv.put(KEY_CREATED_AT, System.currentTimeMillis() / 1000);
			db.insert(tableName, null, cv);
			c = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			// On any failure the helper is closed and -1 is returned.
			close();
		}
		return count;
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void cleanupEvents(String last_id) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		try {
			db.delete(tableName, "_id <= " + last_id, null);
		} catch (Exception e) {
			close();
		}
	}

	public String[] generateDataEventsString() {		
		String data = null;
		String last_id = null;
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		try {
			Cursor c = db.rawQuery("SELECT * FROM " + tableName
					+ " ORDER BY created ASC LIMIT 50", null);
			JSONArray arr = new JSONArray();
			
			while (c.moveToNext()) {
				// Only the last row of the batch sets last_id, so cleanupEvents removes rows up to
				// it.
				if (c.isLast()) {
					last_id = c.getString(c
							.getColumnIndex(DBEventsAdapter.KEY_ID));
				}

				try {
					JSONObject j = new JSONObject(c.getString(c
							.getColumnIndex(DBEventsAdapter.KEY_DATA)));
					j.put("date", c.getString(c
							.getColumnIndex(DBEventsAdapter.KEY_CREATED_AT)));
					arr.put(j);
				} catch (JSONException e) {}
			}			
			c.close();

			if (arr.length() > 0) {
				data = arr.toString();
			}
		} catch (Exception e) {
			last_id = null;
		}

		// Returns null when the table is empty, when no row parses, or when the query fails.
		if (last_id != null && data != null) {
			return new String[] { last_id, data };
		}
		return null;
	}
}
