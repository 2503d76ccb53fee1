/*
 * Defines the outfit table: per-user title and description, visibility, wishlist and favourite
 * flags, wear, like, share and comment counts, image URLs, and item ids and tags kept as text.
 * onCreate creates the table and then an index on user_id; onUpgrade drops the table with all its
 * rows and recreates it. TableOutfitClosetItems builds its foreign key from this class's NAME and
 * COL_ID, so renaming either here changes that constraint as well.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableOutfit {

    public static final String NAME = "outfit";

    /**
     * INTEGER PRIMARY KEY makes _id the rowid alias, and it is this column that the link table's
     * foreign key points at.
     */
    public static final String COL_ID = "_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";

    public static final String COL_COVER_PHOTO_URL = "cover_photo_url";
    public static final String COL_LAST_WORN_DATE = "last_worn_date";
    /**
     * SQLite has no boolean storage class. The three flag columns get numeric affinity, so flags
     * are stored as numbers.
     */
    public static final String COL_IS_PUBLIC = "is_public";
    public static final String COL_IS_WISHLISTED = "is_wishlisted";
    public static final String COL_IS_FAVORITE = "is_favorite";

    public static final String COL_CREATED = "created";
    /**
     * The count columns are nullable integers with no default, so an outfit inserted without them
     * reads null, not zero.
     */
    public static final String COL_COUNT_WEARINGS = "count_wearings";
    public static final String COL_COUNT_WEARINGS_EXTRA = "count_wearings_extra";
    public static final String COL_COUNT_LIKES = "count_likes";
    public static final String COL_COUNT_SHARES = "count_shares";
    public static final String COL_COUNT_COMMENTS = "count_comments";

    public static final String COL_IMAGE_URL = "image_url";
    /**
     * item_ids and json_tags are free TEXT, and SQLite does not check their format.
     */
    public static final String COL_ITEM_IDS = "item_ids";
    public static final String COL_JSON_TAGS = "json_tags";
    public static final String COL_SYNC_DATE = "sync_date";


    //Indexes
    private static final String FK_OUTFIT_1_IDX = "fk_outfit_1_idx";

    /**
     * Lets a user's outfits be listed by user_id without a full table scan.
     */
    private static final String FK_OUTFIT_1_IDX_CREATE = "CREATE INDEX " +
            FK_OUTFIT_1_IDX + " ON " + NAME + "("+COL_USER_ID+");";

    // Database creation sql statement

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_USER_ID + " INTEGER NOT NULL, "
            + COL_TITLE + " VARCHAR(100), "
            + COL_DESCRIPTION + " TEXT, "

            + COL_COVER_PHOTO_URL + " VARCHAR(255), "
            + COL_LAST_WORN_DATE + " DATETIME, "
            + COL_IS_PUBLIC + " BOOLEAN, "
            + COL_IS_WISHLISTED + " BOOLEAN, "
            + COL_IS_FAVORITE + " BOOLEAN, "

            + COL_CREATED + " DATETIME, "
            + COL_COUNT_WEARINGS + " INTEGER, "
            + COL_COUNT_WEARINGS_EXTRA + " INTEGER, "
            + COL_COUNT_LIKES + " INTEGER, "
            + COL_COUNT_SHARES + " INTEGER, "
            + COL_COUNT_COMMENTS + " INTEGER, "

            + COL_IMAGE_URL + " VARCHAR(255), "
            + COL_ITEM_IDS + " TEXT, "
            + COL_JSON_TAGS + " TEXT, "
            + COL_SYNC_DATE + " DATETIME "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_OUTFIT_1_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
