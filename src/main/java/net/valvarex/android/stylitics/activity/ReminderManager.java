/*
 * Stores the outfit and item reminders through GeneralStorageManager and schedules them as
 * AlarmManager broadcasts to ReminderReceiver. setLocalReminders sets an alarm for each reminder
 * that is enabled and has days, cancels the other, and enables BootReceiver only while at least
 * one alarm is set. cancelLocalReminders cancels both and disables it. Fixed request codes, 10 for
 * outfit and 20 for item, give each reminder its own PendingIntent that later calls can find,
 * replace or cancel.
 */
package net.valvarex.android.stylitics.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.valvarex.android.stylitics.data.GeneralStorageManager;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.ReminderModel;
import net.valvarex.android.stylitics.receiver.BootReceiver;
import net.valvarex.android.stylitics.receiver.ReminderReceiver;
import net.valvarex.android.stylitics.util.Utils;

public class ReminderManager {
	
	public static void saveReminder(ReminderModel reminder, Context ctx){
		GeneralStorageManager prefs = new GeneralStorageManager(ctx);
		prefs.setReminder(reminder);
	}
	
	public static ReminderModel getReminder(String key, Context ctx){
		GeneralStorageManager prefs = new GeneralStorageManager(ctx);
		return prefs.getReminder(key);
	}

	public static void setLocalReminders(Context ctx){
		LoginStorageManager loginStorage = new LoginStorageManager(ctx);
		// With no stored token or user id, the method returns and any existing alarms are left
		// untouched.
		if (loginStorage.getToken() == null || loginStorage.getUserId() == 0) {
			return;
		}
		
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		
		ReminderModel reminderOutfit = getReminder("reminder_outfit", ctx);
		// The PendingIntent is built even for a disabled reminder, because cancelling needs an
		// intent that matches the scheduled one.
		PendingIntent alarmIntentOutfit = getIntent(reminderOutfit, ctx);
		boolean outfitAlarmSet = false;
		if(reminderOutfit.isEnabledAndHasDays()){
			outfitAlarmSet = true;
			setMyRepeating(alarmMgr, reminderOutfit, alarmIntentOutfit);			
		} else {
			// Cancelling the PendingIntent as well as the alarm makes a later isAlarmUp lookup
			// return false.
			alarmMgr.cancel(alarmIntentOutfit);
			alarmIntentOutfit.cancel();
		}


		ReminderModel reminderItem = getReminder("reminder_item", ctx);
		PendingIntent alarmIntentItem = getIntent(reminderItem, ctx);
		boolean itemAlarmSet = false;
		if(reminderItem.isEnabledAndHasDays()){
			itemAlarmSet = true;
			setMyRepeating(alarmMgr, reminderItem, alarmIntentItem);
		} else {
			alarmMgr.cancel(alarmIntentItem);
			alarmIntentItem.cancel();
		}

		ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
		PackageManager pm = ctx.getPackageManager();

		// enable/disable boot receiver
		if (!outfitAlarmSet && !itemAlarmSet) {
			// BootReceiver is turned off when no alarm is set; DONT_KILL_APP keeps the app process
			// alive while the setting changes.
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} else {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}
	
	public static void cancelLocalReminders(Context ctx){
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ReminderModel reminderOutfit = getReminder("reminder_outfit", ctx);
		PendingIntent alarmIntentOutfit = getIntent(reminderOutfit, ctx);
		alarmMgr.cancel(alarmIntentOutfit);
		alarmIntentOutfit.cancel();

		ReminderModel reminderItem = getReminder("reminder_item", ctx);
		PendingIntent alarmIntentItem = getIntent(reminderItem, ctx);
		alarmMgr.cancel(alarmIntentItem);
		alarmIntentItem.cancel();
		
		ComponentName receiver = new ComponentName(ctx, BootReceiver.class);
		PackageManager pm = ctx.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	private static PendingIntent getIntent(ReminderModel reminder, Context ctx){
		Intent intent = new Intent(ctx, ReminderReceiver.class);
		intent.putExtra("key", reminder.getKey());
		// Any key other than the two known ones falls back to request code 0.
		int requestCode = 0;
		if("reminder_outfit".equals(reminder.getKey())){
			requestCode =  10;
		} else if("reminder_item".equals(reminder.getKey())){
			requestCode = 20;
		}
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and swaps in the new
		// extras.
		return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Rebuilds the same intent and request code as getIntent. FLAG_NO_CREATE returns null instead
	 * of creating one, so a non-null result means a matching PendingIntent exists. Extras are not
	 * part of intent matching.
	 */
	public static boolean isAlarmUp(String reminderKey, Context context) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.putExtra("key", reminderKey);
		int requestCode = 0;
		if("reminder_outfit".equals(reminderKey)){
			requestCode =  10;
		} else if("reminder_item".equals(reminderKey)){
			requestCode = 20;
		}
	    return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE) != null;
	}
	
	@SuppressLint("NewApi")
	private static void setMyRepeating(AlarmManager alarmMgr, ReminderModel reminder, PendingIntent alarmIntent){
		System.out.println("-----sss----- setting alarm");
		// Before KitKat the alarm repeats daily from the stored time; from KitKat on, setExact
		// fires once at that time and sets no repeat.
		if(!Utils.hasKitKat()){
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, reminder.getTime().getTime(),
					        AlarmManager.INTERVAL_DAY, alarmIntent);
		} else {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, reminder.getTime().getTime(), alarmIntent);
		}
	}
}
