/*
 * Defines a fabric lookup table with a title and two integer popularity columns, and creates it.
 * onUpgrade drops the table and its rows before recreating it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableFabric {

    public static final String NAME = "fabric";

    /**
     * As an INTEGER PRIMARY KEY, this column is SQLite's rowid alias: ids supplied on insert are
     * kept, and missing ones are assigned.
     */
    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    /**
     * Both popularity columns are INTEGER with no default, so a row inserted without them reads
     * null rather than zero.
     */
    public static final String COL_POPULAR_MALE = "popular_male";
    public static final String COL_POPULAR_FEMALE = "popular_female";
    public static final String COL_SYNC_DATE = "sync_date";

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_TITLE + " VARCHAR(100), "
            + COL_POPULAR_MALE + " INTEGER, "
            + COL_POPULAR_FEMALE + " INTEGER, "
            + COL_SYNC_DATE + " DATETIME "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
