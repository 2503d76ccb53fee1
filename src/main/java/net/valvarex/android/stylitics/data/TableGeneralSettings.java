/*
 * Stores per-user key and value settings in the same layout as the cache table, but every
 * statement uses IF NOT EXISTS. onCreate can therefore run against a database that already has the
 * table, and a second call is a no-op. onUpgrade relies on this to keep stored rows.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableGeneralSettings {

    public static final String NAME = "general_settings";

    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    public static final String COL_UPDATE_DATE = "update_date";

    //Indexes
    private static final String UNQ_GENERAL_SETTINGS_1_IDX = "unq_general_settings_1_idx";

    /**
     * The unique pair (user_id, key) allows one setting per key per user. Because of IF NOT
     * EXISTS, an index already present under this name is left untouched, even if it was built on
     * other columns.
     */
    private static final String UNQ_GENERAL_SETTINGS_1_IDX_CREATE = "CREATE UNIQUE INDEX IF NOT EXISTS "
            + UNQ_GENERAL_SETTINGS_1_IDX + " ON " + NAME
            + "("+COL_USER_ID+", "+COL_KEY+")";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table if not exists " 
            + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_USER_ID + " INTEGER NOT NULL, "
            + COL_KEY + " VARCHAR(100) NOT NULL, "
            + COL_VALUE + " TEXT, "
            + COL_UPDATE_DATE + " DATETIME "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(UNQ_GENERAL_SETTINGS_1_IDX_CREATE);
        
    }

    /**
     * A table that already exists keeps its old column layout, because CREATE TABLE IF NOT EXISTS
     * never alters it.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Settings are kept; only missing table and index are created
        onCreate(database);
    }
}
