/*
 * Shows the logged-in user's four lifestyle flags as check toggles and sends them to the server
 * when the screen is left. At start, a profile JSON cached locally under "key_user_profile" is
 * parsed and shown at once, and a GET for the profile is started either way. A good reply replaces
 * the shown values and the cached copy; with no usable cache, the loading view stays up until that
 * reply or a failure. Leaving by the title bar or the system back key copies the toggles into the
 * profile, starts a PUT, and finishes without waiting; a save reply holding "user_id" is written
 * back to the cache.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlushCheckedTextView;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.UserProfileModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLifestyleActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
	/**
	 * Request ids passed to NetworkHelper and handed back in the callbacks, which tell the profile
	 * fetch reply from the save reply.
	 */
	private static final int REQUEST_PROFILE_GET  = 300;
	private static final int REQUEST_PROFILE_SAVE = 301;
	
	private NetworkHelper mNetworkHelper;
	private LoadingView mPbLoading;
	private PlushCheckedTextView mTvBusy, mTvHasKids, mTvSmallCloset, mTvSociallyActive;
	private UserProfileModel mUserProfile;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		overridePendingTransitionEnter();
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_profile_lifestyle_inc);
    	init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransitionExit();
	}
	
	private void init() {
		mTitleBar.setTitle(getString(R.string.my_lifestyle));
		mTitleBar.showBack(new View.OnClickListener() {
			public void onClick(View view) {
				processBackPress();
			}
		});
		
		mNetworkHelper = new NetworkHelper(this);
		mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
		mTvHasKids = (PlushCheckedTextView)findViewById(R.id.lifestyle_has_kids);
		mTvBusy = (PlushCheckedTextView)findViewById(R.id.lifestyle_busy);
		mTvSmallCloset = (PlushCheckedTextView)findViewById(R.id.lifestyle_small_closet);
		mTvSociallyActive = (PlushCheckedTextView)findViewById(R.id.lifestyle_social_active);
		try {
			GeneralCacheModel cache = GeneralCacheModel.selectCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_profile");
			// A null or empty cached value, or JSON that fails to parse, leaves mUserProfile null,
			// so the loading view is shown instead of cached values.
			if (cache.getValue() != null && !"".equals(cache.getValue()))
				mUserProfile = UserProfileModel.fromJson(new JSONObject(cache.getValue()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mUserProfile != null) {
			populateViews();
		} else {
			mPbLoading.setVisibility(View.VISIBLE);
		}
		// The fetch runs even after a usable cache hit, so cached values are shown first and then
		// overwritten by the server's copy.
		loadUserProfile();
	}
	
	private void loadUserProfile() {
		// The profile service URL is a format string filled with the user id; the same URL is used
		// with PUT for saving.
		HttpRequest req = new HttpRequest(String.format(StyliticsCommon.Services.CS_PROFILE.url, mApplication.getLoginData().getUserId()));
		req.setParameter("auth_token", mApplication.getLoginData().getToken());
		try {
			mNetworkHelper.loadURLString(req, REQUEST_PROFILE_GET);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggle listeners are attached only here, so the toggles cannot be changed until a profile
	 * has come from the cache or the server. Each fetch reply calls this again and sets the same
	 * listener.
	 */
	private void populateViews() {
		if (mUserProfile != null) {
			mTvHasKids.setChecked(mUserProfile.isHasKids());
			mTvBusy.setChecked(mUserProfile.isBusy());
			mTvSmallCloset.setChecked(mUserProfile.isSmallCloset());
			mTvSociallyActive.setChecked(mUserProfile.isSociallyActive());
		}
		mTvHasKids.setOnClickListener(mToggleListener);
		mTvBusy.setOnClickListener(mToggleListener);
		mTvSmallCloset.setOnClickListener(mToggleListener);
		mTvSociallyActive.setOnClickListener(mToggleListener);
	}
	
	private void saveToCache(String json) {
		try {
			GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoggedUser().getId(), "key_user_profile", json);
		} catch (Exception e) {
			// swallow
		}
	}

	//==============================
	// CALLBACKS
	//==============================
	@Override
	public void onJSONReceived(JSONObject json, Integer id, Object data) {
		if (id == REQUEST_PROFILE_GET) {
			UserProfileModel profile = UserProfileModel.fromJson(json);
			// A parsed user id of 0 or less counts as a failed fetch and goes to
			// onConnectionFailed with a null result, which hides the loading view and may show the
			// connection toast.
			if (profile.getUserId() > 0) {
				mUserProfile = profile;
				mPbLoading.setVisibility(View.GONE);
				saveToCache(json.toString());
				populateViews();
			} else {
				onConnectionFailed(null, REQUEST_PROFILE_GET, data);
			}
		} else if (id == REQUEST_PROFILE_SAVE && json.has("user_id")) {
			// Only a save reply carrying "user_id" replaces the cached profile; other save replies
			// are ignored.
			saveToCache(json.toString());
		}
	}
	
	@Override
	public void onConnectionFailed(AsyncURLConnectionResult result, Integer id, Object data) {
		mPbLoading.setVisibility(View.GONE);
		// The toast appears only for a fetch failure that the base class error handling did not
		// already handle; save failures show nothing.
		boolean handled = processGeneralNetworkError(result, id, data);
		if (!handled && id == REQUEST_PROFILE_GET) {
			Toast.makeText(this, getText(R.string.connection_problem), Toast.LENGTH_SHORT).show();
		}
	}
	
	//==============================
	// UI CONTROLS and HANDLERS
	//==============================
	private View.OnClickListener mToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof PlushCheckedTextView) {
				PlushCheckedTextView view = (PlushCheckedTextView)v;
				// Flips only the on-screen state; nothing is sent until the screen is left.
				view.setChecked(!view.isChecked());
			}
		}
	};
	
	//==============================
	// SAVING PROCESSING
	//==============================
	private void processSave() {
		HttpRequest req = new HttpRequest(String.format(StyliticsCommon.Services.CS_PROFILE.url, mApplication.getLoginData().getUserId()));
		req.setMethod(HttpRequest.REQUEST_METHOD.PUT);
		req.setParameter("auth_token", mApplication.getLoginData().getToken());
		// Each flag is sent as a form field in closet_space_profile[...] bracket form, read from
		// the current toggle state.
		req.setParameter("closet_space_profile[busy]", mTvBusy.isChecked());
		req.setParameter("closet_space_profile[small_closet]", mTvSmallCloset.isChecked());
		req.setParameter("closet_space_profile[has_kids]", mTvHasKids.isChecked());
		req.setParameter("closet_space_profile[socially_active]", mTvSociallyActive.isChecked());
		try {
			mNetworkHelper.loadURLString(req, REQUEST_PROFILE_SAVE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send lifestyle values to server optimistically, without waiting for response.
	 */
	private void processSaveOptimistic() {
		// If no profile was loaded from cache or server, leaving the screen sends no save.
		if (mUserProfile != null) {
			mUserProfile.setHasKids(mTvHasKids.isChecked());
			mUserProfile.setBusy(mTvBusy.isChecked());
			mUserProfile.setSmallCloset(mTvSmallCloset.isChecked());
			mUserProfile.setSociallyActive(mTvSociallyActive.isChecked());
			processSave();
		}
	}
	
	//==============================
	// OTHER
	//==============================
	private void goBack() {
		hideSoftKeyboard();
		finish();
	}
	
	private void processBackPress() {
		// The save is started before finish() and its reply is not awaited.
		processSaveOptimistic();
		goBack();
	}
	
	@Override
	public void onBackPressed() {
		// The system back key goes through the same save-then-finish path as the title bar back
		// button, instead of the default behaviour.
		processBackPress();
	}
}
