/*
 * Defines the brand table's name, columns and creation SQL for DbOpenHelper.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableBrand {
	public static final String NAME = "brand";

	public static final String COL_ID = "_id";
	public static final String COL_TITLE = "title";
	public static final String COL_RETAILER_ID = "retailer_id";
	public static final String COL_SYNC_DATE = "sync_date";

	private static final String DATABASE_CREATE = 
			"create table " + NAME + "(" 
			+ COL_ID + " INTEGER  PRIMARY KEY NOT NULL, " 
			+ COL_TITLE + " VARCHAR(100) UNIQUE, " 
			+ COL_RETAILER_ID + " INTEGER, " 
			+ COL_SYNC_DATE + " DATETIME );";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Ignores both versions: any upgrade drops the table and recreates it empty.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
}
