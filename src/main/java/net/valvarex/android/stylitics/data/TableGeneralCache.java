/*
 * Keeps one text value per user and key, stamped with an update date. onCreate makes the table and
 * then a unique index on (user_id, key). onUpgrade drops the table, which also removes the index
 * and every cached value, before recreating both.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableGeneralCache {

    public static final String NAME = "general_cache";

    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    public static final String COL_UPDATE_DATE = "update_date";

    //Indexes
    private static final String UNQ_GENERAL_CACHE_1_IDX = "unq_general_cache_1_idx";
    /**
     * A second row with the same user and key fails with a constraint error unless the write uses
     * a conflict strategy such as replace. For example, user 3 can store key "a" once, while user
     * 4 may also use "a". The statement has no IF NOT EXISTS, so running onCreate against an
     * existing table throws.
     */
    private static final String UNQ_GENERAL_CACHE_1_IDX_CREATE = "CREATE UNIQUE INDEX "
            + UNQ_GENERAL_CACHE_1_IDX + " ON " + NAME
            + "("+COL_USER_ID+", "+COL_KEY+")";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " 
            + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_USER_ID + " INTEGER NOT NULL, "
            + COL_KEY + " VARCHAR(100) NOT NULL, "
            + COL_VALUE + " TEXT, "
            + COL_UPDATE_DATE + " DATETIME "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(UNQ_GENERAL_CACHE_1_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
