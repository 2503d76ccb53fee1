/*
 * Describes an event table that stores an outfit id next to that outfit's name and two image
 * columns, plus date, occasion, location, temperature range, icon and weather fields. onCreate
 * builds the table and then one index on outfit_id; onUpgrade drops the table, losing every event,
 * and rebuilds it.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

public class TableEvent {

    public static final String NAME = "event";

    public static final String COL_ID = "_id";

    /**
     * outfit_id is a nullable INTEGER with no foreign key constraint. An event can therefore hold
     * no outfit, or an outfit id that has no row, and deleting an outfit leaves its events in
     * place.
     */
    public static final String COL_OUTFIT_ID = "outfit_id";
    public static final String COL_OUTFIT_NAME = "outfit_name";
    public static final String COL_OUTFIT_COLLAGE_IMAGE = "outfit_collage_image";
    public static final String COL_OUTFIT_COVER_IMAGE = "outfit_cover_image";

    public static final String COL_EVENT_DATETIME = "event_datetime";
    public static final String COL_OCCASION = "occasion";
    public static final String COL_LOCATION = "location";
    /**
     * Both temperatures are nullable integers with no range or ordering check, so nothing stops
     * low_temp from being greater than hi_temp.
     */
    public static final String COL_LOW_TEMP = "low_temp";
    public static final String COL_HI_TEMP = "hi_temp";
    public static final String COL_ICON = "icon";
    public static final String COL_WEATHER_CONDITIONS = "weather_conditions";

    /**
     * item_ids is plain TEXT, and SQLite neither parses nor checks its contents.
     */
    public static final String COL_ITEM_IDS = "item_ids";
    public static final String COL_SYNC_DATE = "sync_date";


    //Indexes
    private static final String FK_EVENT_2_IDX = "fk_event_2_idx";

    /**
     * Lets queries that filter events by outfit_id avoid a full table scan. It is created after
     * the table, because the table must exist first.
     */
    private static final String FK_EVENT_2_IDX_CREATE = "CREATE INDEX " +
            FK_EVENT_2_IDX + " ON " + NAME + "("+COL_OUTFIT_ID+");";

    // Database creation sql statement

    private static final String DATABASE_CREATE =
            "create table " + NAME + "("
            + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
            + COL_OUTFIT_ID + " INTEGER, "
            + COL_OUTFIT_NAME + " VARCHAR(100), "
            + COL_OUTFIT_COLLAGE_IMAGE + " VARCHAR(255), "
            + COL_OUTFIT_COVER_IMAGE + " VARCHAR(255), "
            + COL_EVENT_DATETIME + " DATETIME, "
            + COL_OCCASION + " VARCHAR(255), "
            + COL_LOCATION + " VARCHAR(255), "
            + COL_HI_TEMP + " INTEGER, "
            + COL_LOW_TEMP + " INTEGER, "
            + COL_ICON + " VARCHAR(100), "
            + COL_WEATHER_CONDITIONS + " VARCHAR(100), "
            + COL_ITEM_IDS + " TEXT, "
            + COL_SYNC_DATE + " DATETIME "
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(FK_EVENT_2_IDX_CREATE);


    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(database);
    }
}
