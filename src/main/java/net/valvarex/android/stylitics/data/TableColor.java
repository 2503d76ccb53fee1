/*
 * Holds the column names of a color lookup table and creates it. onUpgrade drops the table
 * together with its rows and then calls onCreate.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableColor {

    public static final String NAME = "color";

    /**
     * Declared as INTEGER PRIMARY KEY, this column aliases SQLite's rowid, so an insert that
     * leaves it out is given a new id.
     */
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "name";
    /**
     * SQLite does not enforce the VARCHAR(7) length and only gives the column text affinity. NOT
     * NULL makes an insert without a hex value fail.
     */
    public static final String COL_HEX = "hex";
    public static final String COL_KEYWORDS = "keywords";
    public static final String COL_SYNC_DATE = "sync_date";

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_NAME + " VARCHAR(45), "
            + COL_HEX + " VARCHAR(7) NOT NULL, "
            + COL_KEYWORDS + " TEXT, "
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
