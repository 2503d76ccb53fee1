/*
 * Reads and writes per-user string settings in the "general_settings" table, mirroring the cache
 * model's row shape: id, user id, key, value and update date. selectSetting maps the first row
 * matching user and key through fromCursor, and saveSetting stamps the current time and inserts
 * with CONFLICT_REPLACE. selectSetting and saveSetting catch every exception, including a null
 * helper, and return defaults instead of failing. The constants name the stored keys, and the
 * first-login key has two values that record whether a prompt was shown.
 */
package net.valvarex.android.stylitics.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.util.Utils;

@SuppressWarnings("unused")
public class GeneralSettingsModel {

    // database model
    private int id = 0;
    private long userId = 0;
    private String key = "";
    private String value = "";
    private Date updateDate;

    /**
     * Key under which an announcement identifier is saved as the value.
     */
    public final static String KEY_ANNOUNCEMENT_ID_SHOWN = "announcement_id_shown";

    public final static String KEY_FIRST_LOGIN_NO_PROFILE_PICTURE = "key_first_login_no_profile_picture";
    /**
     * Each of the two values is saved under KEY_FIRST_LOGIN_NO_PROFILE_PICTURE and compared as an
     * exact string when read.
     */
    public final static String VALUE_FIRST_LOGIN_NO_PROFILE_PICTURE_1 = "isNotShown";
    public final static String VALUE_FIRST_LOGIN_NO_PROFILE_PICTURE_2 = "isShown";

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
     * Converts cursor to model class. No cursor move performed
     */
    public static GeneralSettingsModel fromCursor(Cursor c) {
        GeneralSettingsModel entry = new GeneralSettingsModel();
        // Any read error is printed, and the fields set before it are kept while the rest stay at
        // their defaults.
        try {
            entry.setId(c.getColumnIndex("_id") >= 0 ? c.getInt(c.getColumnIndex("_id")) : 0);
            entry.setUserId(c.getColumnIndex("user_id") >= 0 ? c.getLong(c.getColumnIndex("user_id")) : 0);
            entry.setKey(c.getColumnIndex("key") >= 0 ? Helper.getString(c, "key") : "");
            entry.setValue(c.getColumnIndex("value") >= 0 ? Helper.getString(c, "value") : "");
            entry.setUpdateDate(Utils.dateFromSqlDateTime(c.getColumnIndex("update_date") >= 0 ? c.getString(c.getColumnIndex("update_date")) : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entry;
    }


    // DATABASE OPERATIONS

    public static GeneralSettingsModel selectSetting(DbDataHelper db, long userId, String key) {
        // Returns an empty model with key and value "" when there is no matching row or when any
        // exception occurs, including a null db.
        GeneralSettingsModel model = new GeneralSettingsModel();
        try {
            Cursor c = db.getDb().query("general_settings", new String[]{"*"}, "user_id = ? AND key = ?", new String[]{userId + "",
                    key}, null, null, null);
            // An empty cursor is after the last row once moveToFirst runs, so only a real first
            // row is mapped.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                model = fromCursor(c);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public static long saveSetting(DbDataHelper db, long userId, String key, String value) {
        // Stays 0 if an exception is caught; otherwise it takes the row id, or -1 when SQLite
        // reports failure.
        long insertWithOnConflict = 0L;
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("key", key);
            cv.put("value", value);

            String df = Utils.dateToSqlDateTime(new Date());
            cv.put("update_date", df);

            // REPLACE only overwrites when a table constraint conflicts; otherwise a new row is
            // added.
            insertWithOnConflict = db.getDb().insertWithOnConflict("general_settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertWithOnConflict;
    }

    /**
     * No exception handling here, so a null helper or closed database propagates to the caller;
     * the result is the deleted row count.
     */
    public static int deleteSetting(DbDataHelper db, long userId, String key) {
        return db.getDb().delete("general_settings", "user_id = ? AND key = ?", new String[]{userId + "", key});
    }

}
