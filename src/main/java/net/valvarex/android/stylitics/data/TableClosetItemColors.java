/*
 * Defines the join table linking closet items to colors, one row per pair. The composite key
 * rejects a repeated pair.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableClosetItemColors {
	public static final String NAME = "closet_item_colors";

	public static final String COL_COLOR_ID = "color_id";
	public static final String COL_CLOSET_ITEM_ID = "closet_item_id";

	private static final String FK_CLOSET_ITEM_COLOR_1_IDX = "fk_closet_item_color_1_idx";

	private static final String FK_CLOSET_ITEM_COLOR_2_IDX = "fk_closet_item_color_2_idx";

	private static final String DATABASE_CREATE = 
			"create table " + NAME + "(" 
			+ COL_CLOSET_ITEM_ID + " INTEGER NOT NULL, " 
			+ COL_COLOR_ID + " INTEGER NOT NULL, " 
			+ "PRIMARY KEY(" + COL_CLOSET_ITEM_ID + "," + COL_COLOR_ID + "), " 
			+ "CONSTRAINT \"fk_closet_item_color_1\" FOREIGN KEY(" + COL_CLOSET_ITEM_ID + ") REFERENCES "
			+ TableClosetItem.NAME + "(" + TableClosetItem.COL_ID + ") ON DELETE CASCADE );";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		db.execSQL("CREATE INDEX " + FK_CLOSET_ITEM_COLOR_1_IDX + " ON " + NAME + "(" + COL_CLOSET_ITEM_ID + ");");
		
		// Indexes color_id so that finding the items for a color does not scan the table.
		db.execSQL("CREATE INDEX " + FK_CLOSET_ITEM_COLOR_2_IDX + " ON " + NAME + "(" + COL_COLOR_ID + ");");

	}

	/**
	 * Any upgrade discards all item-color links along with the table.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
}
