/*
 * Posts a local reminder notification when an alarm delivers a reminder key, then reschedules that
 * reminder. onReceive loads the ReminderModel for the "key" extra through ReminderManager. If the
 * reminder is enabled and has days, it posts only when today's weekday is in the reminder's set
 * and isReminderTimePast is false. In either case it then moves the time to tomorrow, saves the
 * reminder and calls setLocalReminders.
 */
package net.valvarex.android.stylitics.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.ReminderManager;
import net.valvarex.android.stylitics.activity.SplashActivity;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.ReminderModel;
import net.valvarex.android.stylitics.util.NotificationUtils;

public class ReminderReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = ReminderReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("--------- ReminderReceiver onReceive " + intent);
		ReminderModel reminder = null;
		// Without a key the reminder stays null, so nothing is posted and nothing is rescheduled.
		String key = intent.getStringExtra("key");
		if (key != null) {
			reminder = ReminderManager.getReminder(key, context);
		}

		// A disabled reminder, or one with no days, is neither shown nor rescheduled here.
		if (null != reminder && reminder.isEnabledAndHasDays()) {
			// check day & time here
			Date today = new Date();
			ReminderModel.Weekday weekDay = ReminderModel.getWeekday(today);

			if (reminder.getWeekDays().contains(weekDay) && !ReminderModel.isReminderTimePast(reminder.getTime(), today)) {
				System.out.println("--- Do some processing for " + weekDay.name());
				// Each key gets its own code, e.g. "reminder_item" gives 102; any other key keeps
				// 100 and leaves the text unset.
				int requestCode = 100;
				NotificationModel tmpNotification = new NotificationModel();
				if ("reminder_outfit".equals(reminder.getKey())) {
					requestCode = 101;
					tmpNotification.setNotificationType(NotificationModel.NotificationType.Special_AddOutfit);
					tmpNotification.setText(context.getString(R.string.reminder_add_outfit));
				} else if ("reminder_item".equals(reminder.getKey())) {
					requestCode = 102;
					tmpNotification.setNotificationType(NotificationModel.NotificationType.Special_AddClosetItem);
					tmpNotification.setText(context.getString(R.string.reminder_add_item));
				}
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(context, SplashActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("notification_to_process", tmpNotification);
				if (BaseActivity.isAppStarted == false) {
					notificationIntent.putExtra("type_reminder", "app started from reminder");
				}
				// Distinct request codes keep the outfit and item intents from matching each
				// other, so FLAG_CANCEL_CURRENT on one never cancels the other.
				PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				// Android 8 and up show a notification only on a channel: the one the pushes use
				new NotificationUtils(context);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationUtils.ANDROID_CHANNEL_ID).setSmallIcon(R.drawable.ic_notification)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
						.setContentTitle(context.getString(R.string.app_name) + " Reminder")
						.setStyle(new NotificationCompat.BigTextStyle().bigText(tmpNotification.getText())).setContentText(tmpNotification.getText());
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setAutoCancel(true);
				// The request code doubles as the notification ID, so the two reminder kinds can
				// show side by side.
				notificationManager.notify(requestCode, mBuilder.build());
			}
			// This runs even when nothing was posted, e.g. on a weekday outside the set, so the
			// reminder is still moved to tomorrow, saved, and rescheduled.
			reminder.setTime(ReminderModel.getReminderTimeForTomorrow(reminder.getTime()));
			ReminderManager.saveReminder(reminder, context);
			ReminderManager.setLocalReminders(context);
		}
	}

}
