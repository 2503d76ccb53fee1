package net.valvarex.android.stylitics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.valvarex.android.stylitics.activity.ReminderManager;

/**
 * Alarms do not survive a reboot. ReminderManager enables this receiver while a local reminder is
 * set, and after boot it schedules the reminders again.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			ReminderManager.setLocalReminders(context);
		}
	}
}
