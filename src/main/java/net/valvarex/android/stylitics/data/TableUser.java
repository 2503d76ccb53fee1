/*
 * Describes the user table: public column-name constants for code that builds queries or content
 * values, a CREATE statement built from those same constants, and static hooks to create the table
 * or, on upgrade, drop and recreate it. Because the constants and the DDL come from one place,
 * renaming a column here changes both the schema and any code that uses the constant.
 */
package net.valvarex.android.stylitics.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Class representation for table "user"
 *
 */
public class TableUser {

    public static final String NAME = "user";

    public static final String COL_ID = "_id";
    public static final String COL_FACEBOOK_ID = "facebook_id";
    public static final String COL_USERNAME = "username";
    public static final String COL_EMAIL = "email";
    public static final String COL_NAME_FIRST = "name_first";
    public static final String COL_NAME_LAST = "name_last";
    public static final String COL_GENDER = "gender";
    public static final String COL_DATE_OF_BIRTH = "date_of_birth";
    public static final String COL_COUNTRY = "country";
    public static final String COL_STATE = "state";
    public static final String COL_CITY = "city";
    public static final String COL_ZIP_CODE = "zip_code";
    public static final String COL_PHONE_NUMBER = "phone_number";
    public static final String COL_OCCUPATION = "occupation";
    public static final String COL_IS_STUDENT = "is_student";
    public static final String COL_IS_FOLLOWED = "is_followed";
    public static final String COL_IS_CLOSET_PUBLIC = "is_closet_public";
    public static final String COL_IS_CELEBRITY = "is_celebrity";
    public static final String COL_SHARE_COUNT = "share_count";
    public static final String COL_AVATAR_URL = "avatar_url";
    public static final String COL_PROFILE_IMAGE_WIDE_URL = "profile_image_wide_url";
    public static final String COL_PROFILE_DESCRIPTION = "profile_description";
    public static final String COL_CELEBRITY_DESCRIPTION = "celebrity_description";

    /**
     * Only _id is NOT NULL, so a row can be saved with any profile field missing. SQLite does not
     * enforce the VARCHAR lengths and stores BOOLEAN and DATETIME by type affinity, so callers
     * decide how flags and dates are encoded.
     */
    private static final String DATABASE_CREATE = "create table " + NAME + "("
	    + COL_ID + " INTEGER  PRIMARY KEY NOT NULL, "
	    + COL_FACEBOOK_ID + " VARCHAR(25), "
	    + COL_USERNAME + " VARCHAR(45), "
	    + COL_EMAIL + " VARCHAR(255), "
	    + COL_NAME_FIRST + " VARCHAR(45), "
	    + COL_NAME_LAST + " VARCHAR(45), "
	    + COL_GENDER + " VARCHAR(8), "
	    + COL_DATE_OF_BIRTH + " DATETIME, "
	    + COL_COUNTRY + " VARCHAR(45), "
	    + COL_STATE + " VARCHAR(45), "
	    + COL_CITY + " VARCHAR(45), "
	    + COL_ZIP_CODE + " VARCHAR(20), "
	    + COL_PHONE_NUMBER + " VARCHAR(20), "
	    + COL_OCCUPATION + " VARCHAR(45), "
	    + COL_IS_STUDENT + " BOOLEAN, "
	    + COL_IS_FOLLOWED + " BOOLEAN, "
	    + COL_IS_CLOSET_PUBLIC + " BOOLEAN, "
	    + COL_IS_CELEBRITY + " BOOLEAN, "
	    + COL_SHARE_COUNT + " INTEGER, "
	    + COL_AVATAR_URL + " VARCHAR(255), "
	    + COL_PROFILE_IMAGE_WIDE_URL + " VARCHAR(255), "
	    + COL_PROFILE_DESCRIPTION + " TEXT, "
	    + COL_CELEBRITY_DESCRIPTION + " TEXT "
	    + ");";

    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_CREATE);
    }

    @SuppressWarnings("unused")
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	// Version numbers are ignored: every upgrade discards all stored user rows before onCreate
	// rebuilds an empty table.
	database.execSQL("DROP TABLE IF EXISTS " + NAME);
	onCreate(database);
    }
}
