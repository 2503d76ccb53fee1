package net.valvarex.android.stylitics.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.valvarex.android.stylitics.R;

/**
 * Creating it makes sure the channel the push notifications are posted to exists (Android 8 and
 * up). Creating an existing channel again changes nothing.
 */
public class NotificationUtils {

    public static final String ANDROID_CHANNEL_ID = "net.valvarex.android.stylitics.ANDROID";

    public NotificationUtils(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
