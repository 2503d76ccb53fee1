/*
 * Opens DbOpenHelper on the test application and reads the table names from sqlite_master to check
 * that each expected table exists. It then inserts a colour row, calls onUpgrade directly and
 * expects the colour table to be empty afterwards.
 */
package net.valvarex.android.stylitics.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbOpenHelperTest {

	/**
	 * The tables the helper must create. A table missing from the schema fails the loop below with
	 * its own name as the message.
	 */
	private static final String[] TABLES = { TableStyle.NAME, TableBrand.NAME, TableColor.NAME,
			TableFabric.NAME, TablePattern.NAME, TableRetailer.NAME, TablePlacement.NAME, TableUser.NAME,
			TableClosetItem.NAME, TableClosetItemColors.NAME, TableClosetItemFabrics.NAME,
			TableClosetItemPatterns.NAME, TableOutfit.NAME, TableOutfitClosetItems.NAME, TableEvent.NAME,
			TableLook.NAME, TableRecommendation.NAME, TableGeneralCache.NAME, TableGeneralSettings.NAME };

	@Test
	public void createsEveryTableAndUpgradeEmptiesThem() {
		DbOpenHelper helper = new DbOpenHelper(RuntimeEnvironment.getApplication());
		// On a fresh database, getWritableDatabase runs the helper's create step before returning.
		SQLiteDatabase db = helper.getWritableDatabase();
		Set<String> names = new HashSet<String>();
		// sqlite_master lists every schema object. The type filter keeps indexes and views out of
		// the name set.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		for (String table : TABLES) {
			assertTrue(table, names.contains(table));
		}

		ContentValues color = new ContentValues();
		color.put(TableColor.COL_ID, 1);
		color.put(TableColor.COL_HEX, "ff0000");
		// insertOrThrow throws on failure where insert would return -1, so a row that never went
		// in cannot make the empty check below pass.
		db.insertOrThrow(TableColor.NAME, null, color);
		// The upgrade from version 9 to 10 is run by hand. A count of 0 afterwards shows that it
		// discards the stored rows.
		helper.onUpgrade(db, 9, 10);
		Cursor rows = db.rawQuery("SELECT COUNT(*) FROM " + TableColor.NAME, null);
		rows.moveToFirst();
		assertEquals(0, rows.getInt(0));
		rows.close();
	}
}
