package net.valvarex.android.stylitics.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.valvarex.android.stylitics.R;

import java.io.IOException;

/**
 * Registers the device for push messages once per signed-in user and keeps the registration id
 * in the preferences "gcm". Registering runs off the UI thread, as the push service may go to the
 * network.
 */
public class GCMHelper {

    private static final String TAG = "GCMHelper";
    public static final String PREFS_NAME = "gcm";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_USER_TOKEN = "user_token";

    private final Context mCtx;

    public GCMHelper(Activity activity) {
        mCtx = activity.getApplicationContext();
    }

    public void register(final String userToken) {
        final SharedPreferences prefs = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(prefs.getString(PROPERTY_REG_ID, null))
                && TextUtils.equals(userToken, prefs.getString(PROPERTY_USER_TOKEN, null))) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(mCtx).register(mCtx.getString(R.string.gcm_sender_id));
                    prefs.edit().putString(PROPERTY_REG_ID, regId).putString(PROPERTY_USER_TOKEN, userToken).commit();
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
