/*
 * Defines the closet_item table: its column names for queries, the creation SQL and three lookup
 * indexes. DbOpenHelper calls onCreate when the database is first made, and onUpgrade on any
 * version change. onUpgrade drops the table and rebuilds it, indexes included. Columns are
 * referenced through these constants, so their order in the SQL does not matter to callers.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableClosetItem {
	public static final String NAME = "closet_item";

	/**
	 * "_id" as INTEGER PRIMARY KEY makes it SQLite's rowid alias, and it is the column name
	 * Android cursor adapters expect.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_TITLE = "title";
	public static final String COL_BRAND_NAME = "brand_name";
	public static final String COL_RETAILER_NAME = "retailer_name";
	public static final String COL_PATTERN_NAME = "pattern_name";
	public static final String COL_BASE_COLOR_NAME = "base_color_name";
	public static final String COL_STYLE_NAME = "style_name";
	public static final String COL_KEYWORDS = "keywords";
	public static final String COL_PLACEMENT = "placement";
	public static final String COL_BRAND_ID = "brand_id";
	public static final String COL_RETAILER_ID = "retailer_id";
	public static final String COL_STYLE_ID = "style_id";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_SIZE = "size";
	public static final String COL_PRICE = "price";
	public static final String COL_FIT = "fit";
	/**
	 * Stored as a plain integer position; this class does not fill or order it.
	 */
	public static final String COL_MOST_WORN_POS = "most_worn_pos";
	public static final String COL_LAST_WORN_DATE = "last_worn_date";
	public static final String COL_ARCHIVED_DATE = "archived_date";
	public static final String COL_BOUGHT_DATE = "bought_date";
	public static final String COL_IS_PUBLIC = "is_public";
	public static final String COL_IS_FAVORITE = "is_favorite";
	public static final String COL_IS_SALE = "is_sale";
	
	public static final String COL_COUNT_WARES = "count_wares";
	public static final String COL_COUNT_WARES_EXTRA = "count_wares_extra";
	public static final String COL_COUNT_LIKES = "count_likes";
	public static final String COL_COUNT_COMMENTS = "count_comments";
	public static final String COL_COUNT_SHARES = "count_shares";
	public static final String COL_COUNT_OUTFITS = "count_outfits";
	
	public static final String COL_IMAGE_URL = "image_url";
	public static final String COL_LARGE_IMAGE_URL = "large_image_url";
	
	/**
	 * Stored as free TEXT; any splitting into separate tags happens outside this table.
	 */
	public static final String COL_LIST_TAGS = "list_tags";
	
	public static final String COL_SYNC_DATE = "sync_date";
	
	private static final String FK_CLOSET_ITEM_2_IDX = "fk_closet_item_2_idx";
	private static final String FK_CLOSET_ITEM_3_IDX = "fk_closet_item_3_idx";
	private static final String FK_CLOSET_ITEM_4_IDX = "fk_closet_item_4_idx";

	/**
	 * SQLite does not enforce VARCHAR lengths. BOOLEAN and DATETIME columns get numeric affinity,
	 * so values are stored as written. Price is text, so sorting it compares strings ("100" before
	 * "20").
	 */
	private static final String DATABASE_CREATE = 
			"create table " + NAME + "(" 
			+ COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
			+ COL_BRAND_NAME + " VARCHAR(255), "
			+ COL_RETAILER_NAME + " VARCHAR(255), "
			+ COL_PATTERN_NAME + " VARCHAR(100), "
			+ COL_BASE_COLOR_NAME + " VARCHAR(100), "
			+ COL_STYLE_NAME + " VARCHAR(100), "
			+ COL_KEYWORDS + " TEXT, "
			+ COL_PLACEMENT + " VARCHAR(100), "
			+ COL_BRAND_ID + " INTEGER,"
			+ COL_RETAILER_ID + " INTEGER, " 
			+ COL_STYLE_ID + " INTEGER, " 
			+ COL_USER_ID + " INTEGER, " 
			+ COL_TITLE + " VARCHAR(255), "
			+ COL_SIZE + " VARCHAR(45), "
			+ COL_PRICE + " VARCHAR(45), "
			+ COL_FIT + " INTEGER, "
			+ COL_MOST_WORN_POS + " INTEGER, "
			+ COL_LAST_WORN_DATE + " DATETIME, "
			+ COL_ARCHIVED_DATE + " DATETIME, "
			+ COL_IS_PUBLIC + " BOOLEAN, "
			+ COL_IS_FAVORITE + " BOOLEAN,"
			+ COL_IS_SALE + " BOOLEAN,"
			+ COL_COUNT_WARES + " INTEGER, "
			+ COL_COUNT_WARES_EXTRA + " INTEGER, "
			+ COL_COUNT_LIKES + " INTEGER, "
			+ COL_COUNT_COMMENTS + " INTEGER, "
			+ COL_COUNT_SHARES + " INTEGER, "
			+ COL_COUNT_OUTFITS + " INTEGER, "
			+ COL_BOUGHT_DATE + " DATETIME, "
			+ COL_IMAGE_URL + " VARCHAR(255), " 
			+ COL_LARGE_IMAGE_URL + " VARCHAR(255), "
			+ COL_LIST_TAGS + " TEXT, " 
			+ COL_SYNC_DATE + " DATETIME );";
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		
		// The three indexes speed lookups by retailer, style and user; brand_id has none.
		db.execSQL("CREATE INDEX " + FK_CLOSET_ITEM_2_IDX + " ON " + NAME + "(" + COL_RETAILER_ID + ");");
		
		db.execSQL("CREATE INDEX " + FK_CLOSET_ITEM_3_IDX + " ON " + NAME + "(" + COL_STYLE_ID + ");");
		
		db.execSQL("CREATE INDEX " + FK_CLOSET_ITEM_4_IDX + " ON " + NAME + "(" + COL_USER_ID + ");");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Dropping the table also drops its indexes, so onCreate can recreate the same index names
		// without a conflict.
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
}
