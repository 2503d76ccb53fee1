/*
 * Stores recommendation rows that carry the id of the user they are for, plus a user_id with name,
 * gender and avatar fields. Each row also holds like and wear counts, timestamps, keywords,
 * description, image URLs, and item ids, tags and items as text or JSON. onCreate only creates the
 * table, with no index. onUpgrade drops the table and every row and then recreates it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableRecommendation {

    public static final String NAME = "recommendation";

    /**
     * _id is not a rowid alias here, because the primary key is the pair (_id, user_id). It is NOT
     * NULL and gets no automatic value, so every insert must supply it.
     */
    public static final String COL_ID = "_id";
    /**
     * for_user_id is not part of the key. For example, rows (_id 5, user_id 7) stored for
     * for_user_id 1 and for for_user_id 2 collide, while (_id 5, user_id 8) is a separate row.
     */
    public static final String COL_FOR_USER_ID = "for_user_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_USER_NAME = "user_name";
    public static final String COL_GENDER = "gender";
    public static final String COL_USER_NAME_FIRST = "user_name_first";
    public static final String COL_USER_NAME_LAST = "user_name_last";
    public static final String COL_USER_AVATAR_URL = "user_avatar_url";

    public static final String COL_COUNT_LIKES = "count_likes";
    public static final String COL_COUNT_WEARINGS = "count_wearings";
    /**
     * DATETIME is not a SQLite storage type. These columns get numeric affinity, and date strings
     * that don't look like numbers are kept as text.
     */
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_UPDATED_AT = "updated_at";
    public static final String COL_KEYWORDS = "keywords";
    public static final String COL_DESCRIPTION = "description";

    public static final String COL_IMAGE_URL = "image_url";
    public static final String COL_COVER_PHOTO_URL = "cover_photo_url";
    public static final String COL_ITEM_IDS = "item_ids";
    public static final String COL_JSON_TAGS = "json_tags";
    /**
     * item_ids, json_tags and json_items are TEXT columns that SQLite stores without checking
     * their contents.
     */
    public static final String COL_JSON_ITEMS = "json_items";
    public static final String COL_SYNC_DATE = "sync_date";

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER NOT NULL, "
            + COL_FOR_USER_ID + " INTEGER NOT NULL, "
            + COL_USER_ID + " INTEGER NOT NULL, "
            + COL_USER_NAME + " VARCHAR(100), "
            + COL_GENDER + " VARCHAR(20), "
            + COL_USER_NAME_FIRST + " VARCHAR(100), "
            + COL_USER_NAME_LAST + " VARCHAR(100), "
            + COL_USER_AVATAR_URL + " VARCHAR(255), "

            + COL_COUNT_LIKES + " INTEGER, "
            + COL_COUNT_WEARINGS + " INTEGER, "
            + COL_CREATED_AT + " DATETIME, "
            + COL_UPDATED_AT + " DATETIME, "
            + COL_KEYWORDS + " TEXT, "
            + COL_DESCRIPTION + " TEXT, "

            + COL_IMAGE_URL + " VARCHAR(255), "
            + COL_COVER_PHOTO_URL + " VARCHAR(255), "
            + COL_ITEM_IDS + " TEXT, "
            + COL_JSON_TAGS + " TEXT, "
            + COL_JSON_ITEMS + " TEXT, "
            + COL_SYNC_DATE + " DATETIME, "
            + "PRIMARY KEY (" + COL_ID + ", " + COL_USER_ID+")"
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
