/*
 * Turns an incoming push message into a status-bar notification that opens the splash screen.
 * onReceive ignores the send-error and deleted-message types and passes the first non-null extra
 * among "notification", "message" and "default" to sendNotification. sendNotification parses that
 * payload as JSON into a NotificationModel, or uses the raw string as the text if parsing fails.
 * It wraps the model in an intent for SplashActivity and posts it under the fixed NOTIFICATION_ID,
 * so a newer push replaces the one still showing.
 */
package net.valvarex.android.stylitics.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.SplashActivity;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.util.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	static final String TAG = "GcmBroadcastReceiver";
	/**
	 * Every push uses this one ID, and posting with an ID that is already shown replaces that
	 * notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private Context mCtx;

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// Stored so that sendNotification can use it; it must be set here, before that call.
		mCtx = context;
		String messageType = gcm.getMessageType(intent);
		// Any other type, including a null one, goes on to the payload lookup; the two error types
		// post nothing but still get RESULT_OK.
		if (!"send_error".equals(messageType) && !"deleted_messages".equals(messageType)) {
			// Order sets precedence: if both "notification" and "message" are present, only
			// "notification" is shown; with none of the three extras, nothing is posted.
			if (intent.getStringExtra("notification") != null) {
				sendNotification(intent.getStringExtra("notification"), context);
			} else if (intent.getStringExtra("message") != null) {
				sendNotification(intent.getStringExtra("message"), context);
			} else if (intent.getStringExtra("default") != null) {
				sendNotification(intent.getStringExtra("default"), context);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	private void sendNotification(String msg, Context context) {
		System.out.println("----- msg: " + msg);
		// This manager is used only on the pre-Android 8 branch below.
		mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The default instance gives the catch branch an object to set the text on; fromJson's
		// result replaces it when parsing succeeds, e.g. "Hello" is not a JSON object, so the
		// model's text becomes "Hello".
		NotificationModel notificationModel = new NotificationModel();
		try {
			notificationModel = NotificationModel.fromJson(new JSONObject(msg));
		} catch (JSONException e) {
			notificationModel.setText(msg);
			e.printStackTrace();
		}
		Intent notificationIntent = new Intent(mCtx, SplashActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, a SplashActivity already in the task gets this intent on
		// its existing instance after the activities above it are cleared.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// putExtra accepts this model only because it is Parcelable or Serializable;
		// SplashActivity reads it back under this key.
		notificationIntent.putExtra("notification_to_process", notificationModel);

		if (BaseActivity.isAppStarted == false) {
			notificationIntent.putExtra("type_notification", "app started from notification");
		}
		// FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent with request code 0, so a
		// tap delivers this push's extras rather than stale ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Initialize and build notification

		// Check if the Android Version is Oreo or newer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The instance is discarded; it is built only for what its constructor does before the
			// builder is used.
			new NotificationUtils(context);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "net.valvarex.android.stylitics.ANDROID")
					.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_notification)
					.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_launcher)).setContentTitle(mCtx.getString(R.string.app_name))
					.setContentText(notificationModel.getText()).setStyle(new NotificationCompat.BigTextStyle().bigText(notificationModel.getText())).setAutoCancel(true);

			Notification notification = builder.build();
			// Posted through NotificationManagerCompat, so mNotificationManager is unused on this
			// path.
			NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification);
		} else {
			// Before Android 8 the lights (colour 0xFF00B0F0, 300 ms on, 700 ms off) and the
			// default sound are set on each notification.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_notification)
					.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_launcher)).setContentTitle(mCtx.getString(R.string.app_name))
					.setContentText(notificationModel.getText()).setStyle(new NotificationCompat.BigTextStyle().bigText(notificationModel.getText())).setAutoCancel(true)
					.setLights(0xFF00B0F0, 300, 700);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
