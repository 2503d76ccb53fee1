/*
 * Keeps the logged-in user's token, id, gender and last sync date in the private "login_storage"
 * preferences file. Each write goes through commit.
 */
package net.valvarex.android.stylitics.data;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginStorageManager {
	private static final String PREF_NAME = "login_storage";
	
	private static final String KEY_TOEKN = "user_token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_GENDER = "user_gender";
	private static final String KEY_LAST_SYNC_DATE = "last_sync_date";
	
	private SharedPreferences mSharedPref;

	public LoginStorageManager(Context ctx) {
		mSharedPref = ctx.getSharedPreferences(PREF_NAME, 0);
	}

	public String getToken() {
		return mSharedPref.getString(KEY_TOEKN, null);
	}

	/**
	 * Returns 0 when no user has been stored, for example after logout.
	 */
	public long getUserId() {
		return mSharedPref.getLong(KEY_USER_ID, 0L);
	}
	
	public String getGender() {
		return mSharedPref.getString(KEY_GENDER, null);
	}
	
	public String getLastSyncDate() {
		return mSharedPref.getString(KEY_LAST_SYNC_DATE, null);
	}
	
	public void setLastSyncDate(String dateString) {
		mSharedPref.edit().putString(KEY_LAST_SYNC_DATE, dateString).commit();
	}

	public void setUser(String token, long userId, String gender) {
		mSharedPref.edit()
			.putString(KEY_TOEKN, token)
			.putLong(KEY_USER_ID, userId)
			.putString(KEY_GENDER, gender)
			.commit();
	}

	/**
	 * Clears every key, including the last sync date, so the next login starts without sync state.
	 */
	public void logout() {
		clear();
	}
	
	public void clear() {
		mSharedPref.edit().clear().commit();
	}
}
