/*
 * Defines a link table that pairs closet item ids with pattern ids, and builds or rebuilds it.
 * onCreate makes the table and then one index per column, in that order, because the index
 * statements need the table to exist. onUpgrade throws away all pairs and recreates the table.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableClosetItemPatterns {

    public static final String NAME = "closet_item_patterns";

    public static final String COL_CLOSET_ITEM_ID = "closet_item_id";
    /**
     * The composite primary key over both columns rejects a second copy of a pair. For example,
     * item 4 with pattern 9 can be stored only once, while item 4 with pattern 10 is a new row.
     * pattern_id has no foreign key, so its values are not checked.
     */
    public static final String COL_PATTERN_ID = "pattern_id";

    //Indexes
    private static final String FK_CLOSET_ITEM_PATTERNS_1_IDX = "fk_closet_item_patterns_1_idx";
    private static final String FK_CLOSET_ITEM_PATTERNS_2_IDX = "fk_closet_item_patterns_2_idx";

    /**
     * Indexing closet_item_id and pattern_id separately makes lookups by either side cheap.
     */
    private static final String FK_CLOSET_ITEM_PATTERNS_1_IDX_CREATE = "CREATE INDEX " +
            FK_CLOSET_ITEM_PATTERNS_1_IDX + " ON " + NAME + "("+COL_CLOSET_ITEM_ID+");";

    private static final String FK_CLOSET_ITEM_PATTERNS_2_IDX_CREATE = "CREATE INDEX " +
            FK_CLOSET_ITEM_PATTERNS_2_IDX + " ON " + NAME + "("+COL_PATTERN_ID+");";

    // Database creation sql statement

    private static final String DATABASE_CREATE = "create table " +  NAME + "("

            + COL_CLOSET_ITEM_ID + " INTEGER NOT NULL, "
            + COL_PATTERN_ID + " INTEGER NOT NULL, "
            + "PRIMARY KEY(" + COL_CLOSET_ITEM_ID + "," + COL_PATTERN_ID + "), "
            + "CONSTRAINT \"fk_closet_item_patterns_1\" FOREIGN KEY(" + COL_CLOSET_ITEM_ID + ") " +
               "REFERENCES closet_item(_id) " +
               "ON DELETE CASCADE "

            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_CLOSET_ITEM_PATTERNS_1_IDX_CREATE);
        database.execSQL(FK_CLOSET_ITEM_PATTERNS_2_IDX_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // DROP TABLE removes the table's indexes along with it, which lets onCreate re-run its
        // CREATE INDEX statements without name conflicts.
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
