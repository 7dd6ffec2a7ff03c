/*
 * Creates and upgrades the app's SQLite database appsbuilder.db, which holds a beacons table and
 * an events table. SQLiteOpenHelper calls onCreate when the database does not exist yet and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. The upgrade drops both tables
 * and runs onCreate again, so stored rows do not survive a version change. Table supplies the
 * names used in both the CREATE and the DROP statements.
 */
package com.solrero.education.group.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /** Gli elenchi delle tabelle del database */
    public enum Table {
        /**
         * Each constant carries the exact SQL table name, so renaming one changes both creation
         * and drop.
         */
        BEACONS("beacons"),
        EVENTS("events");
        private final String mTableName;
        private Table(String tableName) {
            this.mTableName = tableName;
        }
        public String getName() { return mTableName; }
    };
    /** Il nome del database */
    public static final String DATABASE_NAME = "appsbuilder.db";
    /** La versione del database */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        // No CursorFactory is passed, so the default cursors are used; raising DATABASE_VERSION is
        // what makes existing databases go through onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statement constants are declared further down, but they are static and so are set at
        // class initialization, before any instance can reach onCreate.
        db.execSQL(CREATE_BEACONS_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, wipes both tables instead of migrating their
        // rows.
        db.execSQL("DROP TABLE IF EXISTS " + Table.EVENTS.getName());
        db.execSQL("DROP TABLE IF EXISTS " + Table.BEACONS.getName());
        onCreate(db);
    }

    /** L'istruzione SQL per la creazione della tabella degli eventi nel database */
    private static final String CREATE_EVENTS_TABLE =
            "CREATE TABLE "
                    + Table.EVENTS.getName()
                    + " ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "data STRING NOT NULL, "
                    + "created INTEGER NOT NULL);";
    /** L'istruzione SQL per la creazione della tabella dei beacon nel database */
    private static final String CREATE_BEACONS_TABLE =
            "CREATE TABLE "
                    + Table.BEACONS.getName()
                    + " ( "
                    + "_id INTEGER PRIMARY KEY, "
                    + "uuid TEXT, "
                    + "major INTEGER, "
                    + "minor INTEGER, "
                    + "enabled INTEGER, "
                    + "date_available DATETIME, "
                    + "longitude DOUBLE, "
                    + "latitude DOUBLE, "
                    + "timeout INTEGER, "
                    + "message TEXT NOT NULL, "
                    + "redirect TEXT NOT NULL, "
                    + "distance TEXT NOT NULL);";

}
