/*
 * Data access for the beacons table. open() must be called before any query or update because it
 * creates the helper and the writable database, and close() releases the helper. Availability is
 * stored as a "yyyy-MM-dd HH:mm:ss" string and compared as text with the current time. This works
 * because the fixed-width format puts the largest field first, so string order matches time order.
 * New rows start available at the epoch, and setBeaconShowed moves that time forward to suppress a
 * beacon.
 */
package com.solrero.education.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solrero.education.group.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBBeaconsAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_DATE_AVAILABLE = "date_available";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REDIRECT = "redirect";
	public static final String KEY_DISTANCE = "distance";
	
	final String tableName = DatabaseHelper.Table.BEACONS.getName();
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public DBBeaconsAdapter(Context c) {
		context = c;
	}

	/**
	 * Creates a new helper on each call, so each open should be paired with its own close.
	 */
	public DBBeaconsAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public boolean disableAllBeacons() {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_ENABLED, 0);
		// Returns true when at least one row changed, and false on an empty table.
		return database.update(tableName, updateValues, null, null) > 0;
	}

	public boolean setBeaconShowed(int _id, int timeout) {

		// push the beacon's next availability forward
		Calendar calendar = Calendar.getInstance();
		// For example, a timeout of 30 shown at 10:00 makes the beacon available again at 10:30. A
		// timeout of zero or less pushes availability 100 years ahead, so the beacon is in effect
		// shown once.
		if (timeout > 0) {
			calendar.add(Calendar.MINUTE, timeout);
		} else {
			// one shot beacon
			calendar.add(Calendar.YEAR, 100);
		}
		ContentValues updateValues = new ContentValues();
		updateValues.put(DBBeaconsAdapter.KEY_DATE_AVAILABLE,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar
						.getTime()));
		return database.update(this.tableName, updateValues, KEY_ID + "=" + _id, null) > 0;
	}

	private ContentValues createContentValues(int _id, boolean active,
			String uuid, int major, int minor, double longitude,
			double latitude, String message, String redirect, String distance, int timeout) {

		ContentValues values = new ContentValues();
		values.put(KEY_ID, _id);
		values.put(KEY_UUID, uuid);
		values.put(KEY_MAJOR, major);
		values.put(KEY_MINOR, minor);
		values.put(KEY_ENABLED, active ? 1 : 0);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_REDIRECT, redirect);
		values.put(KEY_DISTANCE, distance);
		values.put(KEY_LATITUDE, latitude);
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_TIMEOUT, timeout);
		// The epoch is earlier than the current time, so a newly added beacon passes the
		// date_available filters at once.
		values.put(KEY_DATE_AVAILABLE, new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date(0)));
		return values;
	}

	/**
	 * Ignores the enabled flag and availability, and leaves out message, redirect and distance.
	 */
	public Cursor getAllBeacons() {
		return database.query(tableName, new String[] { KEY_ID, KEY_UUID,
				KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE,
				KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT }, null, null, null,
				null, null);
	}
        
	/**
	 * Returns rows that are enabled and whose availability time is at or before now. It includes
	 * latitude and longitude for the service's area check.
	 */
	public Cursor getAllBeaconsEnabled() {
		Calendar calendar = Calendar.getInstance();
		return database.query(
				tableName,
				new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR,
						KEY_DATE_AVAILABLE, KEY_LONGITUDE, KEY_LATITUDE,
						KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE },
				KEY_ENABLED
						+ " = 1 AND "
						+ KEY_DATE_AVAILABLE
						+ " <= '"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(calendar.getTime()) + "' ", null, null,
				null, null);
	}
	
	/**
	 * LIKE with wildcards on both sides matches any stored uuid that contains the scanned one, and
	 * SQLite's LIKE ignores ASCII case. The limit of 1 returns at most one row, and distance is
	 * included for the service's cut-off check.
	 */
	public Cursor getBeaconAvailable(String uuid, int major, int minor) {
		Calendar calendar = Calendar.getInstance();
		return database.query(
				tableName,
				new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR,
						KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE,
						KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE, KEY_DISTANCE },
				KEY_UUID
						+ " like '%"
						+ uuid
						+ "%' AND "
						+ KEY_MAJOR
						+ " = "
						+ major
						+ " AND "
						+ KEY_MINOR
						+ " = "
						+ minor
						+ " AND "
						+ KEY_DATE_AVAILABLE
						+ " <= '"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(calendar.getTime()) + "' ", null, null,
				null, null, " 1");
	}

	public Cursor getBeaconDetails(int _id) {
		return database.query(tableName, new String[] { KEY_ID, KEY_MESSAGE,
				KEY_REDIRECT }, KEY_ID + " = " + _id, null, null, null, null);
	}

	/**
	 * date_available is not written here, so updating a beacon does not end a suppression that is
	 * running.
	 */
	public boolean updateBeacon(int _id, boolean active, String uuid,
			int major, int minor, double longitude, double latitude,
			String message, String redirect, String distance, int timeout) {

		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UUID, uuid);
		updateValues.put(KEY_ENABLED, active ? 1 : 0);
		updateValues.put(KEY_MAJOR, major);
		updateValues.put(KEY_MINOR, minor);
		updateValues.put(KEY_LATITUDE, latitude);
		updateValues.put(KEY_LONGITUDE, longitude);
		updateValues.put(KEY_MESSAGE, message);
		updateValues.put(KEY_REDIRECT, redirect);
		updateValues.put(KEY_DISTANCE, distance);
		updateValues.put(KEY_TIMEOUT, timeout);
		return database.update(tableName, updateValues, KEY_ID + "=" + _id,
				null) > 0;
	}

	public long addBeacon(int _id, boolean active, String uuid, int major,
			int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout){
		ContentValues initialValues = createContentValues(_id, active, uuid,
				major, minor, longitude, latitude, message, redirect, distance, timeout);
		// insertOrThrow raises SQLException when the insert fails, instead of returning -1 as
		// insert does.
		return database.insertOrThrow(this.tableName, null, initialValues);
	}
}
