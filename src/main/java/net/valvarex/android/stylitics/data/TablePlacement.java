/*
 * Defines a placement lookup table with only an id, a title and a sync date. onCreate creates it,
 * and onUpgrade drops every row before recreating it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TablePlacement {

    public static final String NAME = "placement";

    /**
     * INTEGER PRIMARY KEY makes this the rowid alias, so ids can be given on insert or left for
     * SQLite to assign.
     */
    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    public static final String COL_SYNC_DATE = "sync_date";

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_TITLE + " VARCHAR(100), "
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
