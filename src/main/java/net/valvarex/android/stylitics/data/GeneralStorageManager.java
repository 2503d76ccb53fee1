/*
 * Wraps the private "general_storage" preferences file. It stores each reminder as three keys
 * derived from its id and keeps a flag recording whether the old image cache was deleted. Every
 * write goes through commit, which returns only after the data is written.
 */
package net.valvarex.android.stylitics.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import net.valvarex.android.stylitics.data.model.ReminderModel;

public class GeneralStorageManager {
	private static final String PREF_NAME = "general_storage";
	
	private static final String KEY_OLD_CACHE_DELETED = "old_image_cache_deleted";
	
	private SharedPreferences mSharedPref;

	public GeneralStorageManager(Context ctx) {
		mSharedPref = ctx.getSharedPreferences(PREF_NAME, 0);
	}
	
	/**
	 * A reminder with id "daily" is saved as "daily_time" (epoch millis as a decimal string),
	 * "daily_days" and "daily_enabled". Null or empty ids are ignored.
	 */
	public void setReminder(ReminderModel reminder) {
		if (reminder != null 
				&& !TextUtils.isEmpty(reminder.getKey())) {
			mSharedPref.edit()
					.putString(reminder.getKey() + "_time", 
							reminder.getTime().getTime() + "")
					.putString(reminder.getKey() + "_days", 
							ReminderModel.enumSetToString(reminder.getWeekDays()))
					.putBoolean(reminder.getKey() + "_enabled", 
							reminder.isEnabled())
					.commit();
		}
	}
	
	/**
	 * Returns null for a null or empty id without reading anything. Missing keys fall back to
	 * ReminderModel's per-id defaults, and enabled defaults to true, so a never-saved id still
	 * yields a reminder.
	 */
	public ReminderModel getReminder(String reminderId) {
		ReminderModel reminderModel = null;
		
		if (TextUtils.isEmpty(reminderId)) {
			return reminderModel;
		}
		
		reminderModel = new ReminderModel();
		String strTime = mSharedPref.getString(reminderId + "_time", 
				ReminderModel.getDefaultTime(reminderId).getTime() + "");
		String strDays = mSharedPref.getString(reminderId + "_days", 
				ReminderModel.enumSetToString(ReminderModel.getDefaultWeekday(reminderId)));
		boolean enabled = mSharedPref.getBoolean(reminderId + "_enabled", true);
		
		if (strTime != null && strDays != null) {
			try {
				// A stored time that is not a decimal long throws NumberFormatException, which is
				// logged and turns the result into null.
				reminderModel.setTime(new Date(Long.valueOf(strTime)));
				reminderModel.setWeekDays(ReminderModel.enumSetFromString(strDays));
				reminderModel.setEnabled(enabled);
				reminderModel.setKey(reminderId);
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
				reminderModel = null;
			}
			
		} else {
			reminderModel = null;
		}
		
		return reminderModel;
	}
	
	public void clear() {
		mSharedPref.edit().clear().commit();
	}
	
	public boolean isOldCacheDeleted() {
		return mSharedPref.getBoolean(KEY_OLD_CACHE_DELETED, false);
	}
	
	public void setOldCacheDeleted(boolean deleted) {
		mSharedPref.edit().putBoolean(KEY_OLD_CACHE_DELETED, deleted).commit();
	}
}
