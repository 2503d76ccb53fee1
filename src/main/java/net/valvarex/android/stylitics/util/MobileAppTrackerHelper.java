package net.valvarex.android.stylitics.util;

import android.app.Activity;
import android.content.Context;

import com.mobileapptracker.MobileAppTracker;

import net.valvarex.android.stylitics.data.model.UserModel;

/**
 * Install and sign-in attribution: a session for each start of the splash screen, an event for
 * each login and registration, tagged with the user.
 */
public class MobileAppTrackerHelper {

    private final MobileAppTracker mTracker;

    public MobileAppTrackerHelper(Context ctx) {
        mTracker = new MobileAppTracker(ctx);
    }

    public MobileAppTracker getTracker() {
        return mTracker;
    }

    public void measureSession(Activity activity) {
        mTracker.measureSession();
    }

    /**
     * @param action "login" or "registration"
     */
    public void measureAction(String action, UserModel user) {
        mTracker.setUserId(String.valueOf(user.getId()));
        mTracker.setUserEmail(user.getEmail());
        mTracker.measureEvent(action);
    }
}
