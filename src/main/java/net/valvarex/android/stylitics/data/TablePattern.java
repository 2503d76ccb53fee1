/*
 * Defines a pattern lookup table with the same layout as the fabric table, except that title is
 * NOT NULL, so an insert without a title fails. onUpgrade drops the table and its rows and then
 * recreates it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TablePattern {

    public static final String NAME = "pattern";

    /**
     * Declared INTEGER PRIMARY KEY, so it aliases the rowid, and an insert that omits it gets a
     * new id.
     */
    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    public static final String COL_POPULAR_MALE = "popular_male";
    public static final String COL_POPULAR_FEMALE = "popular_female";
    public static final String COL_SYNC_DATE = "sync_date";

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_TITLE + " VARCHAR(100)  NOT NULL, "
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
