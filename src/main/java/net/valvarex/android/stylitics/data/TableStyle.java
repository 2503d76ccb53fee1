/*
 * Holds the style table's column names and its CREATE statement, and exposes static create and
 * upgrade hooks; upgrading ignores both version numbers and rebuilds the table from scratch, so
 * any stored rows are discarded.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Class representation for table "style"
 *
 */
public class TableStyle {

    public static final String NAME = "style";

    public static final String COL_ID = "_id";
    public static final String COL_TITLE = "title";
    public static final String COL_TYPE_NAME = "type_name";
    public static final String COL_KEYWORDS = "keywords";
    public static final String COL_POPULAR_MALE = "popular_male";
    public static final String COL_POPULAR_FEMALE = "popular_female";
    public static final String COL_SYNC_DATE = "sync_date";

    /**
     * Title and type name are NOT NULL, so every insert must supply both, while keywords and the
     * two popularity columns may be left empty.
     */
    private static final String DATABASE_CREATE = "create table " + NAME + "("
	    + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
	    + COL_TITLE + " VARCHAR(100)  NOT NULL, "
	    + COL_TYPE_NAME + " VARCHAR(100)  NOT NULL, "
	    + COL_KEYWORDS + " TEXT, "
	    + COL_POPULAR_MALE + " INTEGER, "
	    + COL_POPULAR_FEMALE + " INTEGER, "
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
