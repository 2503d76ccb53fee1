/*
 * Opens the app's SQLite database and hands schema work to each table class's static onCreate and
 * onUpgrade. SQLiteOpenHelper calls onCreate on the first open, and onUpgrade when the stored
 * version is below DATABASE_VERSION. The table classes shown here drop and recreate their tables
 * on upgrade, so local rows in them are lost and sync state is reset.
 */
package net.valvarex.android.stylitics.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "closetspace.db";
	/**
	 * Raising this number makes every existing install run onUpgrade on its next open.
	 */
	private static final int DATABASE_VERSION = 10;
	
	public static final String LOG_TAG = "DbOpenHelper";
	

	/**
	 * May be null only if a null context is passed; onUpgrade checks it before resetting the sync
	 * date.
	 */
	private Context mCtx;

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mCtx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// TableClosetItem is created before TableClosetItemColors, whose foreign key references
		// it.
		TableStyle.onCreate(db);
		TableBrand.onCreate(db);
		TableColor.onCreate(db);
		TableFabric.onCreate(db);
		TablePattern.onCreate(db);
		TableRetailer.onCreate(db);
		TablePlacement.onCreate(db);
		
		TableUser.onCreate(db);

		TableClosetItem.onCreate(db);
		TableClosetItemColors.onCreate(db);
		TableClosetItemFabrics.onCreate(db);
		TableClosetItemPatterns.onCreate(db);
		
		TableOutfit.onCreate(db);
		TableOutfitClosetItems.onCreate(db);

		TableEvent.onCreate(db);
		TableLook.onCreate(db);
		
		TableRecommendation.onCreate(db);
		TableGeneralCache.onCreate(db);
		TableGeneralSettings.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// The tables come back empty, so a stored sync date would no longer match local data.
		// Setting it to an empty string, rather than removing it, is what getLastSyncDate then
		// returns.
		if (mCtx != null) {
			// reset last sync date
			new LoginStorageManager(mCtx).setLastSyncDate("");
		}

		TableStyle.onUpgrade(db, oldVersion, newVersion);
		TableBrand.onUpgrade(db, oldVersion, newVersion);
		TableColor.onUpgrade(db, oldVersion, newVersion);
		TableFabric.onUpgrade(db, oldVersion, newVersion);
		TablePattern.onUpgrade(db, oldVersion, newVersion);
		TableRetailer.onUpgrade(db, oldVersion, newVersion);
		TablePlacement.onUpgrade(db, oldVersion, newVersion);
		
		TableUser.onUpgrade(db, oldVersion, newVersion);
		
		TableClosetItem.onUpgrade(db, oldVersion, newVersion);
		TableClosetItemColors.onUpgrade(db, oldVersion, newVersion);
		TableClosetItemFabrics.onUpgrade(db, oldVersion, newVersion);
		TableClosetItemPatterns.onUpgrade(db, oldVersion, newVersion);
		
		TableOutfit.onUpgrade(db, oldVersion, newVersion);
		TableOutfitClosetItems.onUpgrade(db, oldVersion, newVersion);
		
		TableEvent.onUpgrade(db, oldVersion, newVersion);
		TableLook.onUpgrade(db, oldVersion, newVersion);
		
		TableRecommendation.onUpgrade(db, oldVersion, newVersion);
		TableGeneralCache.onUpgrade(db, oldVersion, newVersion);
		TableGeneralSettings.onUpgrade(db, oldVersion, newVersion);
	}

}
