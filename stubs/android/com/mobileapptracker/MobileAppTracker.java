package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the ad-attribution SDK's tracker, which no registry serves. It measures and sends
 * nothing: it keeps the user ids it is given and logs each session and event it is asked to
 * measure.
 */
public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private String mUserId;
    private String mUserEmail;
    private String mFacebookUserId;

    public MobileAppTracker(Context ctx) {
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    public void setFacebookUserId(String facebookUserId) {
        mFacebookUserId = facebookUserId;
    }

    public void measureSession() {
        Log.d(TAG, "session");
    }

    public void measureEvent(String eventName) {
        Log.d(TAG, eventName + " user " + mUserId + " " + mUserEmail + " facebook " + mFacebookUserId);
    }
}
