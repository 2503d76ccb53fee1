/*
 * Reads and writes per-user string values in the "general_cache" SQLite table, keyed by user id
 * plus one of the KEY_ constants. selectCache queries a user and key and maps the first row
 * through fromCursor; saveCache stamps the current time into update_date and inserts with
 * CONFLICT_REPLACE. Structured data is kept as JSON text and read back with valueToJsonObject. The
 * deleteCache overloads remove one user's key, or that key for every user.
 */
package net.valvarex.android.stylitics.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Date;

import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GeneralCacheModel {

    // database model
    private int id = 0;
    /**
     * Starts at 0 and "" so that a model returned when no row exists has no null fields, apart
     * from updateDate.
     */
    private long userId = 0;
    private String key = "";
    private String value = "";
    private Date updateDate;

    /**
     * These strings are stored in the key column and must match between save, select and delete
     * calls.
     */
    public final static String KEY_FORECASTS = "key_forecasts";
    public final static String KEY_UNITS = "key_units";
    public final static String KEY_SERVICES = "key_services";
    public final static String KEY_USER_DATA = "user_data";
    public final static String KEY_STYLE_STATS = "key_style_stats";
    public final static String KEY_CLOSET_STATS = "key_closet_stats";
    public final static String KEY_USER_PROFILE = "key_user_profile";
    public final static String KEY_USER_REFINEMENT = "key_user_refinement";
    public final static String KEY_USER_REFINEMENT_OPTIONS = "key_user_refinement_options";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Returns null both for an empty value and for text that does not parse as a JSON object, so
     * callers must null-check.
     */
    public JSONObject valueToJsonObject() {
        if (!TextUtils.isEmpty(getValue())) {
            try {
                return new JSONObject(getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Converts cursor to model class. No cursor move preformed
     */
    public static GeneralCacheModel fromCursor(Cursor c) {
        // Each column is read only when the cursor contains it, so a narrower projection still
        // maps and absent columns keep their defaults; Helper.getString turns SQL NULL and the
        // text "null" into "".
        GeneralCacheModel entry = new GeneralCacheModel();

        entry.setId(c.getColumnIndex("_id") >= 0 ? c.getInt(c.getColumnIndex("_id")) : 0);
        entry.setUserId(c.getColumnIndex("user_id") >= 0 ? c.getLong(c.getColumnIndex("user_id")) : 0);
        entry.setKey(c.getColumnIndex("key") >= 0 ? Helper.getString(c, "key") : "");
        entry.setValue(c.getColumnIndex("value") >= 0 ? Helper.getString(c, "value") : "");
        // When the column is absent, "" is passed, and the resulting date depends on
        // Utils.dateFromSqlDateTime.
        entry.setUpdateDate(Utils.dateFromSqlDateTime(c.getColumnIndex("update_date") >= 0 ? c.getString(c.getColumnIndex("update_date")) : ""));

        return entry;
    }

    // DATABASE OPERATIONS

    public static GeneralCacheModel selectCache(DbDataHelper db, long userId, String key) {
        // An empty model, not null, is returned when the database is unavailable or no row
        // matches, so callers test the key or value.
        GeneralCacheModel cacheModel = new GeneralCacheModel();

        if (db != null && db.getDb() != null) {
            // The user id goes in as a string selection argument, so 42 is bound as "42".
            Cursor c = db.getDb().query("general_cache", new String[]{"*"}, "user_id = ? AND key = ?", new String[]{
                    userId + "", key}, null, null, null);
            // On an empty cursor, moveToFirst leaves it after the last row, so nothing is mapped;
            // when several rows match, only the first is used.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                cacheModel = fromCursor(c);
            }
            c.close();
        }
        return cacheModel;
    }

    /**
     * Returns the row id from insertWithOnConflict, which is -1 on failure, or 0 when the database
     * is missing or an exception is caught.
     */
    public static long saveCache(DbDataHelper db, long userId, String key, String value) {
        try {
            if (db != null && db.getDb() != null) {
                ContentValues cv = new ContentValues();
                cv.put("user_id", userId);
                cv.put("key", key);
                cv.put("value", value);

                String df = Utils.dateToSqlDateTime(new Date());
                // update_date records the time of this save, not the age of the cached content.
                cv.put("update_date", df);

                // REPLACE acts only when the row breaks a table constraint; without one, the
                // insert adds another row.
                return db.getDb().insertWithOnConflict("general_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Unlike select and save, this does no null check, so it needs a non-null helper with an open
     * database; it returns the number of rows deleted.
     */
    public static int deleteCache(DbDataHelper db, long userId, String key) {
        return db.getDb().delete("general_cache", "user_id = ? AND key = ?", new String[]{userId + "", key});
    }

    /**
     * Because it matches on key alone, this clears the entry for all users.
     */
    public static int deleteCache(DbDataHelper db, String key) {
        return db.getDb().delete("general_cache", "key = ?", new String[]{key});
    }
}
