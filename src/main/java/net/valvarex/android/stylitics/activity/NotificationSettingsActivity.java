/*
 * Shows two notification toggles, fetches their current values from the server on start, and sends
 * them back with a PUT when the user leaves. init builds the title bar and views, shows the
 * spinner and starts the load. onJSONReceived fills the toggles, sets mSettingsLoaded and only
 * then attaches the click listeners. Back, from either the title bar or the system, saves only if
 * loading succeeded and then finishes. Load failures that processGeneralNetworkError does not
 * handle hide the spinner and, while the activity is in front and online, offer a retry dialog.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlushCheckedTextView;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends BaseActivity 
				implements NetworkHelper.NetworkHelperCallbacks {

	// ************************************************************************
	// ****************************************** Members
	// ************************************************************************
	
	/** loading progress bar */
	private LoadingView mPbLoading;
	/** notification settings checked views */
	private PlushCheckedTextView mTvLikesOnCloset, mTvNewFollowers;
	
	/**
	 * Used as the service id for the save call, so its reply reaches the second branch of
	 * onJSONReceived instead of the load branch.
	 */
	private final int REQUEST_SAVE_SETTINGS = 450;
	
	/** single network helper */
	private NetworkHelper mNetworkHelper;
	
	/**
	 * Set only after a load reply parses; processBackPress checks it so toggle states that never
	 * came from the server are not saved.
	 */
	private boolean mSettingsLoaded = false;
	
	// ************************************************************************
	// ****************************************** Initialization
	// ************************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransitionEnter();
		
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_notification_settings_inc);
		
		init();
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		
		overridePendingTransitionExit();
	}
	
	private void init() {
		showBackButton();
		mTitleBar.setTitle(getString(R.string.notifications));
		mTitleBar.showBack(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processBackPress();
				}
			});
		
		
		// One helper carries both the load and the save request, and this activity receives the
		// callbacks for both.
		mNetworkHelper = new NetworkHelper(this);
		
		mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
		
		mTvLikesOnCloset = (PlushCheckedTextView) findViewById(R.id.notif_likes_on_closet);
		mTvNewFollowers = (PlushCheckedTextView) findViewById(R.id.notif_new_followers);
		
		// show loading
		mPbLoading.setVisibility(View.VISIBLE);
		
		// Load notification settings
		loadNotificationSettings();		
	}
	
	/** Init click listeners */
	private void initClickable() {
		// Called only from onJSONReceived, so the toggles cannot be changed before the loaded
		// values would overwrite them.
		mTvLikesOnCloset.setOnClickListener(mToggleListener);
		mTvNewFollowers.setOnClickListener(mToggleListener);
	}
	
	// ************************************************************************
	// ****************************************** Methods
	// ************************************************************************
	
	/** Application Level BackPressed */
	@Override
	public void onBackPressed() {
		processBackPress();
	}
	
	/** Process BackPress action */
	private void processBackPress() {
		// If settings not loaded -> no need to save
		if (mSettingsLoaded) {
			processSave();	
		}
		// finish runs right after processSave starts the PUT, without waiting for the save reply.
		goBack();
	}
	
	/** Finish activity */
	private void goBack() {
		finish();
	}
	
	/**
	 * Toggle PlushCheckedTextView
	 */
	private View.OnClickListener mToggleListener = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				if (v instanceof PlushCheckedTextView) {
					PlushCheckedTextView tvCheck = (PlushCheckedTextView) v;
					tvCheck.setChecked(!tvCheck.isChecked());
				}
			}
		};
	
	/** Load notification settings */
	private void loadNotificationSettings() {
		// The user id fills the URL pattern and the token is sent as auth_token; no request method
		// is set here, unlike the PUT in processSave.
		HttpRequest request = new HttpRequest(String.format(
								StyliticsCommon.Services.NOTIFICATION_SETTIGNS.url, 
								mApplication.getLoginData().getUserId()))
									.setParameter("auth_token", 
											mApplication.getLoginData().getToken());
		
		try {
			mNetworkHelper.loadURLString(
					request, 
					StyliticsCommon.Services.NOTIFICATION_SETTIGNS.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.NOTIFICATION_SETTIGNS.id, null);
		}
	}
	
	/** Save Notification Settings */
	private void processSave() {
		HttpRequest request = new HttpRequest(String.format(
															StyliticsCommon.Services.NOTIFICATION_SETTIGNS.url, 
															mApplication.getLoginData().getUserId()));
		request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
		request.setParameter("auth_token", mApplication.getLoginData().getToken());
		// Both flags are read from the toggles when saving, so they include any changes the user
		// made after loading.
		request.setParameter("notification_preferences[likes_on_closet]", mTvLikesOnCloset.isChecked());
		request.setParameter("notification_preferences[new_followers]", mTvNewFollowers.isChecked());
		
		try {
			mNetworkHelper.loadURLString(
					request, 
					REQUEST_SAVE_SETTINGS);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			onConnectionFailed(null, REQUEST_SAVE_SETTINGS, null);
		}
	}
	
	// ************************************************************************
	// ****************************************  Network callbacks
	// ************************************************************************
	
	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
		if (serviceId == StyliticsCommon.Services.NOTIFICATION_SETTIGNS.id) {
			// process response
			try {
				// A missing or null key leaves the toggle unchecked; for example, the reply
				// {"likes_on_closet": true} checks the first toggle and clears the second.
				mTvLikesOnCloset.setChecked(
						!object.isNull("likes_on_closet") ? 
						object.getBoolean("likes_on_closet") : false
				);
				mTvNewFollowers.setChecked(
						!object.isNull("new_followers") ? 
						object.getBoolean("new_followers") : false
				);
					
				mSettingsLoaded = true;
				
			} catch (JSONException e) {
				// A non-boolean value leaves mSettingsLoaded false, so leaving will not save. The
				// failure path may offer a retry, yet the lines below still enable the toggles and
				// hide the spinner.
				onConnectionFailed(null, serviceId, tag);
				e.printStackTrace();
			}
			
			initClickable();
			
			// hide loading
			mPbLoading.setVisibility(View.GONE);
		} else if (serviceId == REQUEST_SAVE_SETTINGS) {
			// Success
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		// Local handling runs only when processGeneralNetworkError returns false.
		if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
			mPbLoading.setVisibility(View.GONE);
			// try again
			if (!isOnBackground && NetworkHelper.isOnline(this)) {
				// Retry always calls loadNotificationSettings, whichever request failed, and
				// Cancel does nothing.
				DialogFragment confirmDialog = DialogConfirmFragment.newInstance(
						"retry_dialog", 
						"Network Error", 
						null,
						"Retry", 
						"Cancel", 
						new DialogConfirmFragment.DialogConfirmCallbacks() {
							@Override
							public void onPositiveClick(String tag, Object extraData) {
								mPbLoading.setVisibility(View.VISIBLE);
								loadNotificationSettings();
							}
							@Override public void onNegativeClick(String tag, Object extraData) {}
						});
				confirmDialog.show(getSupportFragmentManager(), null);
			}
		}
	}
}
