/*
 * Shows the logged-in user's fifteen sizing and body measurements in text fields and sends them to
 * the server when the screen is left. At start, a profile JSON cached locally under
 * "key_user_profile" is parsed and shown at once, and a GET for the profile is started either way.
 * A good reply refills the fields and replaces the cached copy; with no usable cache, the loading
 * view stays up until that reply or a failure. Leaving by the title bar or the system back key
 * copies the field texts into the profile, starts a PUT with all fifteen values, and finishes
 * without waiting for the reply.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.UserProfileModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSizingActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
	/**
	 * Request ids passed to NetworkHelper and handed back in the callbacks, which tell the profile
	 * fetch reply from the save reply.
	 */
	private static final int REQUEST_PROFILE_GET  = 300;
	private static final int REQUEST_PROFILE_SAVE = 301;
	
	private NetworkHelper mNetworkHelper;
	private LoadingView mPbLoading;
	/**
	 * One text field per profile measurement; processSave and processSaveOptimistic both read all
	 * of them, so a field added here must be added to both, and to populateViews.
	 */
	private EditText mEtDressSize, mEtPantsSize, mEtShirtSize, mEtJacketSize, mEtShoeSize, mEtRingSize,
		mEtHeight, mEtWeight, mEtWaist, mEtBust, mEtHips, mEtArm, mEtCup, mEtCalf, mEtShoulders;
	private UserProfileModel mUserProfile;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		overridePendingTransitionEnter();
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_profile_sizing_inc);
		// Keeps the soft keyboard closed when the screen opens, even though the layout is mostly
		// editable fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransitionExit();
	}
	
	private void init() {
		mTitleBar.setTitle(getString(R.string.my_sizing));
		mTitleBar.showBack(new View.OnClickListener() {
			public void onClick(View view) {
				processBackPress();
			}
		});
		
		mNetworkHelper = new NetworkHelper(this);
		mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
		mEtDressSize = (EditText)findViewById(R.id.sizing_dress_size);
		mEtPantsSize = (EditText)findViewById(R.id.sizing_pants_size);
		mEtShirtSize = (EditText)findViewById(R.id.sizing_shirt_size);
		mEtJacketSize = (EditText)findViewById(R.id.sizing_jacket_size);
		mEtShoeSize = (EditText)findViewById(R.id.sizing_shoe_size);
		mEtRingSize = (EditText)findViewById(R.id.sizing_ring_size);
		mEtHeight = (EditText)findViewById(R.id.sizing_height);
		mEtWeight = (EditText)findViewById(R.id.sizing_weight);
		mEtWaist = (EditText)findViewById(R.id.sizing_waist);
		mEtBust = (EditText)findViewById(R.id.sizing_bust);
		mEtCup = (EditText)findViewById(R.id.sizing_cup);
		mEtHips = (EditText)findViewById(R.id.sizing_hips);
		mEtArm = (EditText)findViewById(R.id.sizing_arm);
		mEtCalf = (EditText)findViewById(R.id.sizing_calf);
		mEtShoulders = (EditText)findViewById(R.id.sizing_shoulders);
		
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
	 * Called once from the cache and again after each good fetch, so any edits typed before the
	 * fetch reply arrives are overwritten by the server values.
	 */
	private void populateViews() {
		if (mUserProfile != null) {
			mEtDressSize.setText(mUserProfile.getDressSize());
			// Getters for non-text values are null-checked before string concatenation, because ""
			// + null would show the text "null"; for example a shoe size of 8.5 shows "8.5" and a
			// missing one shows an empty field. Getters used directly are passed to setText as
			// they are.
			mEtPantsSize.setText(mUserProfile.getPantsSize() == null ? "" : "" + mUserProfile.getPantsSize());
			mEtShirtSize.setText(mUserProfile.getShirtSize());
			mEtJacketSize.setText(mUserProfile.getJacketSize());
			mEtShoeSize.setText(mUserProfile.getShoeSize() == null ? "" : ("" + mUserProfile.getShoeSize()));
			mEtRingSize.setText(mUserProfile.getRingSize() == null ? "" : ("" + mUserProfile.getRingSize()));
			mEtHeight.setText(mUserProfile.getHeight());
			mEtWeight.setText(mUserProfile.getWeight() == null ? "" : ("" + mUserProfile.getWeight()));
			mEtWaist.setText(mUserProfile.getWaist() == null ? "" : ("" + mUserProfile.getWaist()));
			mEtBust.setText(mUserProfile.getBust() == null ? "" : ("" + mUserProfile.getBust()));
			mEtCup.setText(mUserProfile.getCup());
			mEtHips.setText(mUserProfile.getHips() == null ? "" : ("" + mUserProfile.getHips()));
			mEtArm.setText(mUserProfile.getArm() == null ? "" : ("" + mUserProfile.getArm()));
			mEtCalf.setText(mUserProfile.getCalf() == null ? "" : ("" + mUserProfile.getCalf()));
			mEtShoulders.setText(mUserProfile.getShoulders() == null ? "" : ("" + mUserProfile.getShoulders()));
		}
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
	// SAVING PROCESSING
	//==============================
	private void processSave() {
		HttpRequest req = new HttpRequest(String.format(StyliticsCommon.Services.CS_PROFILE.url, mApplication.getLoginData().getUserId()));
		req.setMethod(HttpRequest.REQUEST_METHOD.PUT);
		req.setParameter("auth_token", mApplication.getLoginData().getToken());
		// Each field's current text is sent as a form field in closet_space_profile[...] bracket
		// form; empty fields are sent as well, not skipped.
		req.setParameter("closet_space_profile[dress_size]", mEtDressSize.getText());
		req.setParameter("closet_space_profile[shirt_size]", mEtShirtSize.getText());
		req.setParameter("closet_space_profile[pants_size]", mEtPantsSize.getText());
		req.setParameter("closet_space_profile[jacket_size]", mEtJacketSize.getText());
		req.setParameter("closet_space_profile[shoe_size]", mEtShoeSize.getText());
		req.setParameter("closet_space_profile[ring_size]", mEtRingSize.getText());
		req.setParameter("closet_space_profile[height]", mEtHeight.getText());
		req.setParameter("closet_space_profile[weight]", mEtWeight.getText());
		req.setParameter("closet_space_profile[cup]", mEtCup.getText());
		req.setParameter("closet_space_profile[waist]", mEtWaist.getText());
		req.setParameter("closet_space_profile[bust]", mEtBust.getText());
		req.setParameter("closet_space_profile[hips]", mEtHips.getText());
		req.setParameter("closet_space_profile[arm]", mEtArm.getText());
		req.setParameter("closet_space_profile[calf]", mEtCalf.getText());
		req.setParameter("closet_space_profile[shoulders]", mEtShoulders.getText());
		try {
			mNetworkHelper.loadURLString(req, REQUEST_PROFILE_SAVE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send sizing values to server optimistically, without waiting for response.
	 */
	private void processSaveOptimistic() {
		// If no profile was loaded from cache or server, leaving the screen sends no save, even if
		// fields were typed into.
		if (mUserProfile != null) {
			// The in-memory profile is updated from the field texts before the PUT is started, so
			// it holds the edited values whatever the server replies.
			mUserProfile.setDressSize(mEtDressSize.getText().toString());
			mUserProfile.setShirtSize(mEtShirtSize.getText().toString());
			mUserProfile.setPantsSize(mEtPantsSize.getText().toString());
			mUserProfile.setJacketSize(mEtJacketSize.getText().toString());
			mUserProfile.setShoeSize(mEtShoeSize.getText().toString());
			mUserProfile.setRingSize(mEtRingSize.getText().toString());
			mUserProfile.setHeight(mEtHeight.getText().toString());
			mUserProfile.setWeight(mEtWeight.getText().toString());
			mUserProfile.setCup(mEtCup.getText().toString());
			mUserProfile.setWaist(mEtWaist.getText().toString());
			mUserProfile.setBust(mEtBust.getText().toString());
			mUserProfile.setHips(mEtHips.getText().toString());
			mUserProfile.setArm(mEtArm.getText().toString());
			mUserProfile.setCalf(mEtCalf.getText().toString());
			mUserProfile.setShoulders(mEtShoulders.getText().toString());
			processSave();
		}
	}
	
	//==============================
	// OTHER
	//==============================
	private void goBack() {
		// The keyboard is hidden before finish() so one opened for a text field does not stay on
		// screen after the activity closes.
		hideSoftKeyboard();
		finish();
	}
	
	private void processBackPress() {
		// The save is started before goBack() finishes the activity, and its reply is not awaited.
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
