/*
 * Defines the retailer table's column names and its CREATE statement, with static hooks that
 * create the table and, on any version change, drop and rebuild it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Class representation for table "retailer"
 *
 */
public class TableRetailer {

    public static final String NAME = "retailer";
    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    public static final String COL_SYNC_DATE = "sync_date";

    /**
     * Title is UNIQUE, so inserting a second retailer with the same title fails under SQLite's
     * default conflict handling.
     */
    private static final String DATABASE_CREATE = "create table " + NAME + "("
	    + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
	    + COL_TITLE + " VARCHAR(100) UNIQUE, "
	    + COL_SYNC_DATE + " DATETIME "
	    + ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_CREATE);
    }

    @SuppressWarnings("unused")
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	database.execSQL("DROP TABLE IF EXISTS " + NAME);
	onCreate(database);
    }
}
