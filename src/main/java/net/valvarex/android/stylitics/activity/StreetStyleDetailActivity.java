/*
 * Shows a swipeable pager of street-style looks, opened at the look id from the launching intent,
 * and lets the user like, save or unsave the look on screen. Each page's model is read from the
 * local database or, failing that, from the in-memory map of looks unsaved in this session; a page
 * with neither makes onPageSelected fetch it from the server, and the reply is stored and the
 * pages refreshed in onJSONReceived. Save and like taps send requests through NetworkHelper with
 * the look model as tag, and replies return through onJSONReceived or onConnectionFailed keyed by
 * request id. Likes change the application-wide liked id set before the reply and are reverted on
 * failure, while saves change mUserSavedLookIds only after a successful reply.
 */
package net.valvarex.android.stylitics.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.LooksPagerAdapter;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ILook;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.fragment.StreetStyleFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetStyleDetailActivity extends BaseActivity implements View.OnClickListener,
		StreetStyleFragment.StreetStyleFragmentCallbacks, NetworkHelper.NetworkHelperCallbacks {

	/**
	 * Request ids for the save and unsave calls; NetworkHelper hands them back as serviceId in the
	 * callbacks, where they select the branch.
	 */
	private final int REQUEST_SAVE_LOOK = 500;
	private final int REQUEST_REMOVE_SAVE_LOOK = 501;

	private ViewPager mViewPager;
	private CheckableImageButton mBtnLike;
	private TextView mTvCaption, mBtnSave;

	private long mLookIdStart;
	/**
	 * Ordered ids backing the pager: page i shows the look with id mLookIds.get(i).
	 */
	private ArrayList<Long> mLookIds = new ArrayList<Long>();
	/**
	 * Ids of looks saved by the logged-in user, read from the database in onCreate; membership
	 * picks the Save label and whether a tap saves or unsaves.
	 */
	private HashSet<Long> mUserSavedLookIds = new HashSet<Long>();
	private StreetStyleModel mCurrentLookModel;
	private LooksPagerAdapter mStylesPagerAdapter;
	private int mCurrentPosition;
	/**
	 * Taken from the "user_id" extra, 0 when absent; fetched looks are read and stored under this
	 * id, while save and unsave use the login user id.
	 */
	private long mUserId = 0;

	private View mPbLoading;

	/**
	 * Time of the last server fetch per look id, written when a street style reply arrives.
	 */
	private Map<Long, Long> mMapUpdatedStyles = new HashMap<Long, Long>();
	/**
	 * Looks unsaved in this session; their database rows are deleted, so getLookModelByPosition
	 * falls back to this map to keep showing them.
	 */
	private Map<Long, StreetStyleModel> mMapRemovedLooks = new HashMap<Long, StreetStyleModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_streetstyle_detail_inc);

		mPbLoading = findViewById(R.id.progress_loading);

		// When no item_id is present initExtras calls finish(), which only schedules closing, so
		// the steps below still run with the empty list from the field.
		initExtras(getIntent());

		mUserSavedLookIds = mDbHelper.selectLookIds(
				mApplication.getLoginData().getUserId(),
				"Streetstyle");

		// Must run before init(), which keeps a restored non-zero position and computes one from
		// the start id only when the position is 0.
		stateFromBundle(savedInstanceState);

		init();
		NetworkHelper networkHelper = new NetworkHelper(this);
		// Asks the server for the liked ids only when the application has not stored them yet; the
		// reply arrives in the LIKED_STREETSTYLES branch of onJSONReceived.
		loadLikedStreetStyles(networkHelper, mApplication);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return the new extras.
		setIntent(intent);

		// re-init
		mCurrentPosition = 0;
		// The position was reset to 0 just above so init() recomputes it from the new start id.
		initExtras(intent);
		init();
	}

	private void initExtras(Intent intent) {
		mUserId = intent.getLongExtra("user_id", 0);
		// Example: item_id 42 with item_ids [10, 42, 7] gives three pages opened at index 1;
		// item_id 42 without item_ids gives the single page [42].
		mLookIdStart = intent.getLongExtra("item_id",
				0);
		if (mLookIdStart == 0) {
			finish();
		} else {
			mLookIds = new ArrayList<Long>();
			if (intent.hasExtra("item_ids")) {
				// The extra is cast to a list of Long, so the sender must put a serializable
				// ArrayList<Long> under this key.
				mLookIds = (ArrayList<Long>) intent.getExtras().getSerializable(
						"item_ids");
			}
			if (mLookIds.size() == 0) {
				// in case no item ids then at least add the current id
				mLookIds.add(mLookIdStart);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only after init() has run, so the null check skips this when there is
		// nothing to refresh.
		if (mStylesPagerAdapter != null) {
			mStylesPagerAdapter.notifyDataSetChanged();
		}
	}

	private void init() {
		// Fresh maps on each init, so unsaved looks and fetch times from a previous intent do not
		// carry over.
		mMapRemovedLooks = new HashMap<Long, StreetStyleModel>();
		mMapUpdatedStyles = new HashMap<Long, Long>();
		mTitleBar.setVisibility(View.GONE);

		findViewById(R.id.close).setOnClickListener(this);

		mTvCaption = (TextView) findViewById(R.id.text1);

		mBtnSave = (TextView) findViewById(R.id.button_block_add);
		mBtnSave.setOnClickListener(this);

		mBtnLike = (CheckableImageButton) findViewById(R.id.action_like);
		mBtnLike.setOnClickListener(this);

		// pager
		mStylesPagerAdapter = new LooksPagerAdapter(
				getSupportFragmentManager(), mLookIds.size(),
				"Streetstyle");

		// The adapter gets only the page count; each page's content is supplied later by
		// initFragment, by position.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(mStylesPagerAdapter);

		// Example: ids [10, 42, 7] with start id 42 gives position 1; a start id missing from the
		// list gives 0.
		if (mCurrentPosition == 0)
			mCurrentPosition = mLookIds.indexOf(mLookIdStart) == -1 ? 0 : mLookIds
					.indexOf(mLookIdStart);
		mViewPager.setCurrentItem(mCurrentPosition);
		// Runs the page listener once for the current page so its model, caption and buttons load
		// even when the pager reports no page change.
		pagerFirstInit();
	}

	private void updateSaveButton(StreetStyleModel lookModel) {
		// The label reflects only the local set, which changes after a save or unsave reply
		// succeeds.
		if (mUserSavedLookIds.contains(lookModel.getId())) {
			mBtnSave.setText("Saved");
		} else {
			mBtnSave.setText("Save Look");
		}
	}

	private void updateLikeButton(StreetStyleModel lookModel) {
		// The icon reflects the application-wide liked set, which likeStreetStyle changes before
		// the server replies.
		if (mApplication.getLikedStreetStyleIds().contains(lookModel.getId())) {
			mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.icn_like_big_pink));
		} else {
			mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.icn_like_big_white));
		}
	}

	private void pagerFirstInit() {
		// post queues the call on the pager's message queue, so it runs after the current onCreate
		// or onNewIntent pass has finished.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				mOnPageChangeListener.onPageSelected(mCurrentPosition);
			}
		});
	}

	@Override
	public void onClick(View v) {

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// Taps on the like and save buttons are ignored while the current look is still loading,
		// because mCurrentLookModel is null then.
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;

		case R.id.action_like:
			if (mCurrentLookModel != null) {
				// item exists; without a network connection nothing happens
				if (NetworkHelper.isOnline(this)) {
					likeStreetStyle(mCurrentLookModel);
				}
			}
			break;

		case R.id.button_block_add:
			if (mCurrentLookModel != null) {
				// item exists; without a network connection nothing happens
				if (NetworkHelper.isOnline(this)) {
					toggleSaveStreetStyle(mCurrentLookModel);
					// The tracking event is sent as soon as the tap is accepted, before the server
					// answers the save or unsave.
					MixpanelTracker.setMixpanelTrackEvents(mMixPanel,
							"Mobile - SaveLook", nameValuePairs);
				}
			}
			break;
		}

	}

	private void updateViews(final StreetStyleModel lookModel) {

		if (lookModel != null) {
			// The caption shows only for a non-empty source name; the link sits in the view's tag
			// and the click listener reads it when tapped.
			if (!TextUtils.isEmpty(lookModel.getSourceName())) {
				mTvCaption.setVisibility(View.VISIBLE);
				mTvCaption.setText(lookModel.getSourceName());
				mTvCaption.setTag(lookModel.getSourceLink());
				mTvCaption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = (String) v.getTag();
						if (url != null)
							startActivity(Utils.getBrowserIntent(url));
					}
				});
			} else {
				mTvCaption.setVisibility(View.GONE);
			}

			updateSaveButton(lookModel);

			updateLikeButton(lookModel);

		}

	}

	private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// When the look is neither stored nor in the removed map and the position is valid, a
			// spinner shows and the look is fetched; the STREETSTYLES branch of onJSONReceived
			// hides it.
			mCurrentPosition = position;
			mCurrentLookModel = getLookModelByPosition(mCurrentPosition);
			updateViews(mCurrentLookModel);

			if (mCurrentLookModel == null && mLookIds.size() > 0
					&& position < mLookIds.size()) {
				// load from server

				long streetStyleId = mLookIds.get(position);
				mPbLoading.setVisibility(View.VISIBLE);
				loadStreetStyle(streetStyleId);
			}

		}

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		stateToBundle(outState);
	}

	private void stateToBundle(Bundle bundle) {

		if (bundle != null) {
			// Only the page position survives recreation; the ids are read again from the intent.
			bundle.putInt("currentPosition", mCurrentPosition);
		}

	}

	private void stateFromBundle(Bundle bundle) {
		if (null != bundle) {
			mCurrentPosition = bundle.getInt("currentPosition", 0);

		}

	}

	@Override
	public void onViewClicked(View v, StreetStyleModel lookModel) {

		switch (v.getId()) {
		case R.id.image:

			// A non-zero translationY means the bar is hidden; with a button height of 120 px, one
			// tap slides button and caption down by 120 and the next slides both back to 0.
			if (mBtnSave.getTranslationY() != 0) {
				ObjectAnimator animSave = ObjectAnimator.ofFloat(mBtnSave,
						"translationY", 0);
				ObjectAnimator animCaption = ObjectAnimator.ofFloat(
						mTvCaption, "translationY", 0);

				// slide the save button and caption back into view
				AnimatorSet animSetXY = new AnimatorSet();
				animSetXY.setInterpolator(new DecelerateInterpolator());
				animSetXY.playTogether(animSave, animCaption);
				animSetXY.start();
			} else {
				ObjectAnimator animSave = ObjectAnimator.ofFloat(mBtnSave,
						"translationY", mBtnSave.getHeight());
				ObjectAnimator animCaption = ObjectAnimator.ofFloat(
						mTvCaption, "translationY", mBtnSave.getHeight());

				// slide the save button and caption down out of view
				AnimatorSet animSetXY = new AnimatorSet();
				animSetXY.setInterpolator(new AccelerateInterpolator());
				animSetXY.playTogether(animSave, animCaption);
				animSetXY.start();
			}
			break;

		}

	}

	/**
	 * Returns null for an empty list, a position past the end, or a look found neither in the
	 * database for mUserId nor in mMapRemovedLooks.
	 */
	private StreetStyleModel getLookModelByPosition(int position) {
		StreetStyleModel model = null;
		if (mLookIds.size() > 0 && position < mLookIds.size()) {
			long lookId = mLookIds.get(position);
			ILook look = mDbHelper.selectLook(lookId, mUserId,
					"Streetstyle");
			if (look == null) {
				look = mMapRemovedLooks.get(lookId);

			}
			if (look != null) {
				model = (StreetStyleModel) look;
			}
		}
		return model;
	}

	/**
	 * Shared image options for all pages, with the empty-item drawable as placeholder.
	 */
	private DisplayImageOptions mImageOptions = ImageLoaderHelper
			.getDisplayOptionsRGB565(R.drawable.empty_item_big);

	@Override
	public void initFragment(StreetStyleFragment fragment) {
		int position = fragment.getPosition();
		StreetStyleModel lookModel = getLookModelByPosition(position);

		// Pages whose look is not stored yet are left uninitialised here.
		if (lookModel != null) {
			fragment.fullInit(lookModel, 2, mImageOptions);
		}

	}

	/**
	 * The loading indicator shown here is hidden by hideLoading in the matching reply branch or in
	 * onConnectionFailed; the Save label changes only after a successful reply.
	 */
	public void toggleSaveStreetStyle(StreetStyleModel lookModel) {

		showLoading(getString(R.string.processing));
		if (mUserSavedLookIds.contains(lookModel.getId())) {

			// already saved become unsaved

			HttpRequest request = new HttpRequest(
					StyliticsCommon.Services.SAVED_LOOKS.url);
			request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
			request.setParameter(
					"savable_type",
					"Streetstyle");
			request.setParameter("auth_token",
					mApplication.getUserToken());
			request.setParameter(
					"savable_id",
					lookModel.getId());
			try {
				// the look model comes back as the tag of the response
				NetworkHelper networkHelper = new NetworkHelper(this, lookModel);
				networkHelper.loadURLString(request, REQUEST_REMOVE_SAVE_LOOK);
			} catch (MalformedURLException e) {
				// A malformed URL goes through the same failure handler as a network error, so the
				// loading indicator is still hidden.
				onConnectionFailed(null, REQUEST_REMOVE_SAVE_LOOK, null);

			}

		} else {
			// new save occurs

			HttpRequest request = new HttpRequest(
					StyliticsCommon.Services.SAVED_LOOKS.url);
			request.setMethod(HttpRequest.REQUEST_METHOD.POST);
			request.setParameter("auth_token",
					mApplication.getUserToken());
			request.setParameter(
					"savable_type",
					"Streetstyle");
			request.setParameter(
					"savable_id",
					lookModel.getId());

			try {
				NetworkHelper networkHelper = new NetworkHelper(this, lookModel);
				networkHelper.loadURLString(request, REQUEST_SAVE_LOOK);
			} catch (MalformedURLException e) {

				onConnectionFailed(null, REQUEST_SAVE_LOOK, null);
			}

		}

	}

	public void likeStreetStyle(StreetStyleModel lookModel) {

		// The liked set decides between DELETE (unlike) and POST (like) on the same per-look URL.
		if (mApplication.getLikedStreetStyleIds().contains(lookModel.getId())) {

			// now disliking

			HttpRequest request = new HttpRequest(
					String.format(StyliticsCommon.Services.LIKE_STREETSTYLE.url, lookModel.getId()));
			request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
			request.setParameter("auth_token", mApplication.getUserToken());
			try {
				NetworkHelper networkHelper = new NetworkHelper(this, lookModel);
				networkHelper.loadURLString(request, StyliticsCommon.Services.LIKE_STREETSTYLE.id);
			} catch (MalformedURLException e) {
				onConnectionFailed(null, StyliticsCommon.Services.LIKE_STREETSTYLE.id, null);
			}


			// The local set changes right after the request is queued, before any reply;
			// onConnectionFailed reverses it if the call fails.
			mApplication.getLikedStreetStyleIds().remove(lookModel.getId());

		} else {
			// just liked

			HttpRequest request = new HttpRequest(
					String.format(StyliticsCommon.Services.LIKE_STREETSTYLE.url, lookModel.getId()));
			request.setMethod(HttpRequest.REQUEST_METHOD.POST);
			request.setParameter("auth_token", mApplication.getUserToken());


			try {
				NetworkHelper networkHelper = new NetworkHelper(this, lookModel);
				networkHelper.loadURLString(request, StyliticsCommon.Services.LIKE_STREETSTYLE.id);
			} catch (MalformedURLException e) {
				onConnectionFailed(null, StyliticsCommon.Services.LIKE_STREETSTYLE.id, null);
			}

			mApplication.getLikedStreetStyleIds().add(lookModel.getId());


		}

		// The icon reflects the new state at once.
		updateLikeButton(lookModel);

	}

	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
		hideLoading();

		// serviceId picks the branch; a like reply matches none, so on success the local change
		// made in likeStreetStyle stands.
		if (serviceId == REQUEST_SAVE_LOOK) {
			try {

				// The local set changes only when the reply has a "savable" object, a tag came
				// back and the database insert reports success.
				if (object.has("savable") && tag != null) {
					JSONObject savable = object.getJSONObject("savable");
					StreetStyleModel lookModel = (StreetStyleModel) tag;
					if (mDbHelper.saveLook(savable, mApplication.getLoginData()
							.getUserId(), "Streetstyle")) {
						mUserSavedLookIds.add(lookModel.getId());
						updateSaveButton(lookModel);
						mDbHelper.getObservable().setChanged();
						mDbHelper.getObservable().notifyObservers(
								new DbChangeMessage("look",
										DbChangeMessage.ACTION.Insert, null));
						// The look is stored in the database again, so the removed-looks fallback
						// entry is dropped.
						mMapRemovedLooks.remove(lookModel.getId());
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

		} else if (serviceId == REQUEST_REMOVE_SAVE_LOOK) {

			if (tag != null) {
				StreetStyleModel lookModel = (StreetStyleModel) tag;
				// Deleting the row would blank the current page, so the model is kept in
				// mMapRemovedLooks below.
				mDbHelper.deleteLook(lookModel.getId(),
						mApplication.getLoginData().getUserId(),
						"Streetstyle");

				mUserSavedLookIds.remove(lookModel.getId());
				updateSaveButton(lookModel);
				mDbHelper.getObservable().setChanged();
				mDbHelper.getObservable().notifyObservers(
						new DbChangeMessage("look",
								DbChangeMessage.ACTION.Delete, null));
				// keep the unsaved look so the pager can still show it
				mMapRemovedLooks.put(lookModel.getId(), lookModel);

			}

		} else if (serviceId == StyliticsCommon.Services.LIKED_STREETSTYLES.id) {

			// Replaces the whole application-wide liked set with the server's list.
			jsonLikedStreetStyles(this, mApplication, object);

			// potentially change like state of the current streetstyle
			if (mCurrentLookModel != null) {
				updateLikeButton(mCurrentLookModel);
			}

		} else if (serviceId == StyliticsCommon.Services.STREETSTYLES.id) {

			final StreetStyleModel streetStyle = StreetStyleModel
					.fromJson(object);
			mPbLoading.setVisibility(View.GONE);

			// A parsed id of 0 or less is treated as a missing look and routed to
			// onConnectionFailed, which shows a toast and closes the activity.
			if (streetStyle.getId() > 0) {

				try {
					mDbHelper.saveLook(object, mUserId,
							"Streetstyle");

					// A fetched look becomes current only if none was shown yet and it belongs to
					// the current page. The views refresh only when the reply matches the current
					// look; a late reply for a page already swiped away only rebuilds the pages.
					if (mCurrentLookModel == null && mCurrentPosition < mLookIds.size()
							&& mLookIds.get(mCurrentPosition) == streetStyle.getId()) {
						mCurrentLookModel = streetStyle;
					}
					mMapUpdatedStyles.put(streetStyle.getId(),
							System.currentTimeMillis());
					if (mCurrentLookModel != null
							&& mCurrentLookModel.getId() == streetStyle.getId()) {

						updateViews(streetStyle);

					}
					if (mStylesPagerAdapter != null) {
						mStylesPagerAdapter.notifyDataSetChanged();
					}

				} catch (Exception e) {

					// Any exception while storing or applying the fetched look is only logged.
					e.printStackTrace();

				}
			} else {
				// item doesn't exist anymore
				onConnectionFailed(null, serviceId, tag);
			}

		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj,
			Integer serviceId, Object tag) {

		// The base class handles general network errors first; the per-request handling below runs
		// only when it returns false.
		if (!processGeneralNetworkError(resultObj, serviceId, tag)) {

			if (serviceId == REQUEST_REMOVE_SAVE_LOOK
					|| serviceId == REQUEST_SAVE_LOOK) {
				hideLoading();
			} else if (StyliticsCommon.Services.STREETSTYLES.id == serviceId) {
				// A failed fetch of any page closes the whole activity, not just that page.
				mPbLoading.setVisibility(View.GONE);
				Toast.makeText(this, "Oops! StreetStyle Not Found.",
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (StyliticsCommon.Services.LIKE_STREETSTYLE.id == serviceId && tag != null) {
				// roll back the like toggle when the server update failed
				StreetStyleModel lookModel = (StreetStyleModel) tag;
				// Reverses the change made in likeStreetStyle: a look liked by the failed tap is
				// removed again, and one unliked is added back.
				if (mApplication.getLikedStreetStyleIds().contains(lookModel.getId())) {
					mApplication.getLikedStreetStyleIds().remove(lookModel.getId());
				} else {
					mApplication.getLikedStreetStyleIds().add(lookModel.getId());
				}
				if (mCurrentLookModel != null) {
					updateLikeButton(mCurrentLookModel);
				}
			}
		}
	}

	/**
	 * Static so other screens can reuse it; the timestamp is 0 only until jsonLikedStreetStyles
	 * stores a list.
	 */
	public static void loadLikedStreetStyles(NetworkHelper networkHelper, StyliticsApplication application) {
		if (application.getLikedStreetStylesUpdated() == 0) {

			// This request uses the login data token, while save and like use getUserToken().
			HttpRequest request = new HttpRequest(StyliticsCommon.Services.LIKED_STREETSTYLES.url).setParameter("auth_token", application.getLoginData().getToken());
			try {
				networkHelper.loadURLString(request, StyliticsCommon.Services.LIKED_STREETSTYLES.id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void jsonLikedStreetStyles(NetworkHelper.NetworkHelperCallbacks networkCallbacs,StyliticsApplication application, JSONObject jsonObject) {
		// The new set is built in full before the old one is cleared, so a parse error leaves the
		// old set and timestamp unchanged; for example data [3, 5, 5] yields {3, 5}.
		try {
			JSONArray arrIds = jsonObject.getJSONArray("data");
			HashSet<Long> likedIds = new HashSet<Long>();
			for (int i = 0; i < arrIds.length(); i++) {
				likedIds.add(arrIds.getLong(i));
			}
			application.getLikedStreetStyleIds().clear();
			application.getLikedStreetStyleIds().addAll(likedIds);
			application.setLikedStreetStylesUpdated(System.currentTimeMillis());

		} catch (JSONException e) {
			e.printStackTrace();
			// In this activity the LIKED_STREETSTYLES id reaches only the general error handling
			// in onConnectionFailed.
			networkCallbacs.onConnectionFailed(null, StyliticsCommon.Services.LIKED_STREETSTYLES.id, null);
		}
	}

	private void loadStreetStyle(long streetStyleId) {
		// The look id is appended as a path segment; for id 42 the URL ends in "/42".
		String url = StyliticsCommon.Services.STREETSTYLES.url + "/" + streetStyleId;
		HttpRequest request = new HttpRequest(url).setParameter("auth_token", mApplication.getLoginData().getToken());

		try {
			// The tag is the requested id as a Long, while the reply is matched to the current
			// page by comparing ids in onJSONReceived.
			NetworkHelper networkHepr = new NetworkHelper(this, Long.valueOf(streetStyleId));
			networkHepr.loadURLString(request, StyliticsCommon.Services.STREETSTYLES.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}
}
