/*
 * Stores looks as raw JSON text, keyed by entry id, user id and type, together with a sync date.
 * onCreate builds the table and then an index on user_id. onUpgrade drops all rows and recreates
 * both.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableLook {

    public static final String NAME = "look";

	/**
	 * The same entry_id may appear in several rows as long as the user or the type differs. For
	 * example, entry 10 for user 1 under two different types gives two rows. There is no _id
	 * column, so the table has no rowid alias key.
	 */
	public static final String COL_ENTRY_ID = "entry_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_TYPE = "type";
    public static final String COL_JSON_OBJECT = "json_object";
    public static final String COL_SYNC_DATE = "sync_date";

    //Indexes
    private static final String FK_LOOK_1_IDX = "fk_look_1_idx";

    /**
     * The composite primary key starts with entry_id, so it does not help lookups by user_id
     * alone; this separate index covers them.
     */
    private static final String FK_LOOK_1_IDX_CREATE =
            "CREATE INDEX " + FK_LOOK_1_IDX + " ON " + NAME + "("+COL_USER_ID+");";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + NAME + "("
            + COL_ENTRY_ID + " INTEGER NOT NULL, "
            + COL_USER_ID + " INTEGER NOT NULL, "
            + COL_TYPE + " VARCHAR(100), "
            + COL_JSON_OBJECT + " TEXT, "
            + COL_SYNC_DATE + " DATETIME, "
            + "PRIMARY KEY (" + COL_ENTRY_ID + ", "+COL_USER_ID + ", "+ COL_TYPE +")"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_LOOK_1_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
