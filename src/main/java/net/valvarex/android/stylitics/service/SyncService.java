/*
 * Runs a forced background synchronization while the user is logged in and online. onStartCommand
 * builds a SyncManagerForService with its force-items, force-outfits, since, replace and
 * continue-on-fail options on, then starts it with the STYLES service id. The mBussy flag keeps
 * overlapping start requests from launching a second sync. onSyncFinished clears the flag and
 * stops the service, and onDestroy stops the manager.
 */
package net.valvarex.android.stylitics.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.network.SyncManager;
import net.valvarex.android.stylitics.network.SyncManagerForService;

@Deprecated
public class SyncService extends Service implements SyncManager.SyncManagerCallbacks {

	public static final String LOG_TAG = "SyncService";

	private SyncManagerForService mSyncManagerForService;
	/**
	 * True from the start of a sync until onSyncFinished.
	 */
	private boolean mBussy = false;
	private StyliticsApplication mApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(LOG_TAG, "----- onCreate");
		mApplication = (StyliticsApplication) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(LOG_TAG, "----- onStartCommand");
		// When there is no database, the user is logged out, or the device is offline, nothing
		// runs, and the service stops itself unless a sync is already running.
		if ((!mBussy) && mApplication.getDbHelper() != null && mApplication.isLoggedIn() && NetworkHelper.isOnline(this)) {
			mBussy = true;
			mSyncManagerForService = new SyncManagerForService(this, mApplication.getDbHelper(), this, mApplication);
			mSyncManagerForService.setForceSyncItems(true);
			mSyncManagerForService.setForceSyncOutfits(true);
			mSyncManagerForService.setUseSince(true);
			mSyncManagerForService.setReplaceMode(true);
			mSyncManagerForService.setContinueOnFail(true);
			mSyncManagerForService.synchronize(StyliticsCommon.Services.STYLES.id);
		} else if (!mBussy) {
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.v(LOG_TAG, "----- onBind");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSyncManagerForService != null) {
			mSyncManagerForService.stop();
		}
		Log.v(LOG_TAG, "----- onDestroy");

	}

	@Override
	public void onSyncProgress(int progress) {

	}

	@Override
	public void onSyncFinished() {
		// Cleared before stopSelf so a later start request can begin a new sync.
		mBussy = false;
		stopSelf();
	}
}
