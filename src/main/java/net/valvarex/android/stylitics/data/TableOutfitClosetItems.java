/*
 * Links outfits to closet items with one row per pair. onCreate creates the table and then an
 * index on outfit_id. onUpgrade drops all links and recreates the table.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableOutfitClosetItems {

    public static final String NAME = "outfit_closet_items";

    /**
     * The primary key (outfit_id, closet_item_id) lets an item be added to a given outfit only
     * once. The foreign key takes its target table and column from TableOutfit. ON DELETE CASCADE
     * removes an outfit's rows here when that outfit is deleted, as long as SQLite foreign key
     * enforcement is on for the connection.
     */
    public static final String COL_OUTFIT_ID = "outfit_id";
    /**
     * closet_item_id has no foreign key, so item ids are not checked against any table.
     */
    public static final String COL_CLOSET_ITEM_ID = "closet_item_id";

    //Indexes
    private static final String FK_OUTFIT_CLOSET_ITEMS_1_IDX = "fk_outfit_closet_items_1_idx";

    /**
     * The index on outfit_id speeds up both listing an outfit's items and the cascade delete,
     * which looks rows up by outfit_id.
     */
    private static final String FK_OUTFIT_CLOSET_ITEMS_1_IDX_CREATE = "CREATE INDEX " +
            FK_OUTFIT_CLOSET_ITEMS_1_IDX + " ON " + NAME + "("+COL_OUTFIT_ID+");";

    // Database creation sql statement

    private static final String DATABASE_CREATE = "create table " +  NAME + "("

            + COL_OUTFIT_ID + " INTEGER NOT NULL, "
            + COL_CLOSET_ITEM_ID + " INTEGER NOT NULL, "
            + "PRIMARY KEY(" + COL_OUTFIT_ID + "," + COL_CLOSET_ITEM_ID + "), "
            + "CONSTRAINT \"fk_outfit_closet_items_1\" FOREIGN KEY(" + COL_OUTFIT_ID + ") " +
               "REFERENCES " + TableOutfit.NAME + "(" + TableOutfit.COL_ID + ") " +
               "ON DELETE CASCADE "

            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_OUTFIT_CLOSET_ITEMS_1_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
