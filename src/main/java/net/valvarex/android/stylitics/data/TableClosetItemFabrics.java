/*
 * Defines a link table that pairs closet item ids with fabric ids, and builds or rebuilds it.
 * onCreate runs the CREATE TABLE statement first and then the two index statements, because an
 * index can only be built on a table that already exists. onUpgrade discards every stored pair and
 * rebuilds the table from scratch.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableClosetItemFabrics {

    public static final String NAME = "closet_item_fabrics";

    public static final String COL_CLOSET_ITEM_ID = "closet_item_id";
    /**
     * This column and COL_CLOSET_ITEM_ID together form the primary key, so inserting the same item
     * and fabric pair twice fails. Only the item column has a foreign key, with cascade delete;
     * fabric ids are not checked against any table.
     */
    public static final String COL_FABRIC_ID = "fabric_id";

    //Indexes
    private static final String FK_CLOSET_ITEM_FABRICS_1_IDX = "fk_closet_item_fabrics_1_idx";
    private static final String FK_CLOSET_ITEM_FABRICS_2_IDX = "fk_closet_item_fabrics_2_idx";

    /**
     * Each id column gets its own index, so lookups in either direction (fabrics of an item, or
     * items with a fabric) avoid a full scan.
     */
    private static final String FK_CLOSET_ITEM_FABRICS_1_IDX_CREATE = "CREATE INDEX " +
            FK_CLOSET_ITEM_FABRICS_1_IDX + " ON " + NAME + "("+COL_CLOSET_ITEM_ID+");";

    private static final String FK_CLOSET_ITEM_FABRICS_2_IDX_CREATE = "CREATE INDEX " +
            FK_CLOSET_ITEM_FABRICS_2_IDX + " ON " + NAME + "("+COL_FABRIC_ID+");";

    // Database creation sql statement

    private static final String DATABASE_CREATE = "create table " +  NAME + "("

            + COL_CLOSET_ITEM_ID + " INTEGER NOT NULL, "
            + COL_FABRIC_ID + " INTEGER NOT NULL, "
            + "PRIMARY KEY(" + COL_CLOSET_ITEM_ID + "," + COL_FABRIC_ID + "), "
            + "CONSTRAINT \"fk_closet_item_fabrics_1\" FOREIGN KEY(" + COL_CLOSET_ITEM_ID + ") " +
               "REFERENCES closet_item(_id) " +
               "ON DELETE CASCADE "

            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_CLOSET_ITEM_FABRICS_1_IDX_CREATE);
        database.execSQL(FK_CLOSET_ITEM_FABRICS_2_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // In SQLite, dropping a table also drops its indexes, so the CREATE INDEX statements that
        // onCreate runs next don't clash with the old index names.
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
