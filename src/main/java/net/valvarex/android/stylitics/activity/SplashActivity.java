/*
 * Splash screen that decides where the app goes at launch. onCreate turns an incoming deep-link
 * URI or notification extra into a pending NotificationModel, stored both here and on the
 * application object. onResume either forwards an already signed-in user at once or schedules the
 * autologin runnable, which onPause cancels. Autologin either requests user info over the network
 * (answered through onJSONReceived or onConnectionFailed) or, offline, reuses a cached user or
 * shows a retry view. Success leads to SyncActivity or the after-login screen; failure leads to
 * sign-in.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.GeneralStorageManager;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.NotificationModel.NotificationType;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyLoginManager.LoginData;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.network.NetworkHelper.NetworkHelperCallbacks;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.MobileAppTrackerHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements NetworkHelperCallbacks {
	public static final String EXTRA_NOTIFICATION_TO_PROCESS = "notification_to_process";
	public static final String EXTRA_NOTIFICATION_TYPE_NOTIFICATION = "type_notification";
	public static final String EXTRA_NOTIFICATION_TYPE_REMINDER = "type_reminder";

	/**
	 * Delay in milliseconds before the autologin runnable runs after onResume.
	 */
	public static final long SPLASH_TIMEOUT = 200;

	private LoginStorageManager mLoginStorage;

	private NetworkHelper mNetworkHelper;
	private ViewGroup mContainerNoConnection;
	private ImageView mIvC;
	private ImageView mIvDoor;
	private TextView mTvRetry;
	private LoadingView mPbLoading;

	private NotificationModel mNotificationToProcess;
	private MobileAppTrackerHelper mMobileAppTrackerHelper;

	/**
	 * Picks a route from stored credentials: a token with a positive user id starts a network
	 * autologin without the loading view, an existing manual login jumps to the after-login
	 * screen, and anything else goes to sign-in.
	 */
	private Runnable mAutologinHandler = new Runnable() {
		@Override
		public void run() {
			if (mLoginStorage.getToken() != null && mLoginStorage.getUserId() > 0) {
				startAutologin(false);
			} else if (mApplication.isLoggedInManual()) {
				runOnUiThread(new Runnable() {
					public void run() {
						startSingleActivity(mApplication.getAfterLoginClass());
						finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						startSignInActivity();
					}
				});
			}
		}
	};
	
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mMobileAppTrackerHelper = new MobileAppTrackerHelper(getApplicationContext());
		Uri data = getIntent().getData();
		if (data != null) {
			String tmpUri = data.toString();
			tmpUri = tmpUri.replaceAll("www\\.", "");
			tmpUri = tmpUri.replaceAll("\\.com", "");
			Uri newUri = Uri.parse(tmpUri);
			// Segment indexes below follow the registered patterns: for a path items/42 the
			// segments are [items, 42], so index 1 holds the id; looks/streetstyle/7 gives index
			// 2.
			List<String> params = data.getPathSegments();
			ClosetSpaceUriMatcher uriMatcher = new ClosetSpaceUriMatcher();
			int matchType = uriMatcher.getType(newUri);
			switch (matchType) {
			case ClosetSpaceUriMatcher.ITEMS_ID:
				long idItem = Long.valueOf(params.get(1));
				mNotificationToProcess = new NotificationModel();
				mNotificationToProcess.setNotificationType(NotificationType.Item);
				mNotificationToProcess.setNotableId(idItem);
				mApplication.setNotificationToProcess(mNotificationToProcess);
				break;
			case ClosetSpaceUriMatcher.OUTFITS_ID:
				long idOutfit = Long.valueOf(params.get(1));
				mNotificationToProcess = new NotificationModel();
				mNotificationToProcess.setNotificationType(NotificationType.Outfit);
				mNotificationToProcess.setNotableId(idOutfit);
				mApplication.setNotificationToProcess(mNotificationToProcess);
				break;
			// Any single-segment path other than items or outfits is taken as a user name, which
			// goes into the notification text instead of an id.
			case ClosetSpaceUriMatcher.USER:
				String userName = params.get(0);
				mNotificationToProcess = new NotificationModel();
				mNotificationToProcess.setNotificationType(NotificationType.Special_UserNameLink);
				mNotificationToProcess.setText(userName);
				mApplication.setNotificationToProcess(mNotificationToProcess);
				break;
			case ClosetSpaceUriMatcher.STREETSTYLE_ID:
				long idItemStreetstyle = Long.valueOf(params.get(2));
				mNotificationToProcess = new NotificationModel();
				mNotificationToProcess.setNotificationType(NotificationType.Streetstyle);
				mNotificationToProcess.setNotableId(idItemStreetstyle);
				// Street style and community links carry no owner, so -1 is set as the notable
				// user id.
				mNotificationToProcess.setNotableUserId(-1L);
				mApplication.setNotificationToProcess(mNotificationToProcess);
				break;
			case ClosetSpaceUriMatcher.COMMUNITY_ID:
				long idOutfitCommunity = Long.valueOf(params.get(2));
				mNotificationToProcess = new NotificationModel();
				mNotificationToProcess.setNotificationType(NotificationType.CommunityOutfit);
				mNotificationToProcess.setNotableId(idOutfitCommunity);
				mNotificationToProcess.setNotableUserId(-1L);
				mApplication.setNotificationToProcess(mNotificationToProcess);
				break;
			// HOME, ITEMS, OUTFITS and NO_MATCH leave no pending notification.
			default:
				break;
			}
		}

		mLoginStorage = new LoginStorageManager(getApplicationContext());
		mNetworkHelper = new NetworkHelper(this);

		mContainerNoConnection = (ViewGroup) findViewById(R.id.container);
		mTvRetry = (TextView) findViewById(R.id.text1);
		mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
		mIvC = (ImageView) findViewById(R.id.image_c);
		mIvDoor = (ImageView) findViewById(R.id.image_door);

		mTvRetry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startAutologin(true);
			}
		});

		// A notification extra replaces any notification parsed from the URI above.
		if (getIntent().hasExtra(EXTRA_NOTIFICATION_TO_PROCESS)) {
			mNotificationToProcess = getIntent().getParcelableExtra(EXTRA_NOTIFICATION_TO_PROCESS);
			mApplication.setNotificationToProcess(mNotificationToProcess);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Records an app-start analytics event tagged with its source; when neither type extra
			// is present, no event is sent.
			if (getIntent().hasExtra(EXTRA_NOTIFICATION_TYPE_NOTIFICATION)) {
				nameValuePairs.add(new BasicNameValuePair("from", "notification"));
				MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - app started", nameValuePairs);
			} else {
				if (getIntent().hasExtra(EXTRA_NOTIFICATION_TYPE_REMINDER)) {
					nameValuePairs.add(new BasicNameValuePair("from", "reminder"));
					MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - app started", nameValuePairs);
				}
			}
		}

		GeneralStorageManager gs = new GeneralStorageManager(getApplicationContext());
		// Clears the image cache once; the stored flag stops later launches from repeating it.
		if (!gs.isOldCacheDeleted()) {
			SettingsActivity.deleteImageFetcherCache(this);
			gs.setOldCacheDeleted(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mMobileAppTrackerHelper != null) {
			mMobileAppTrackerHelper.measureSession(this);
		}

		// A manual login skips autologin. The pending notification is opened directly only when
		// the home screen has already loaded; otherwise the after-login screen is started, and the
		// notification stays set on the application object.
		if (mApplication.isLoggedInManual()) {
			if (mNotificationToProcess != null && RecommendationsActivity.getHomeLoaded()) {
				NotificationsActivity.processNotification(this, mNotificationToProcess, mApplication);
				
				mApplication.setNotificationToProcess(null);
			} else {
				startSingleActivity(mApplication.getAfterLoginClass());
			}
			
			finish();
		} else {
			// Posted instead of run directly so it can be cancelled in onPause if the activity
			// leaves before the timeout.
			mHandler.postDelayed(mAutologinHandler, SPLASH_TIMEOUT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Prevents the runnable from starting activities after this one is no longer in the
		// foreground.
		mHandler.removeCallbacks(mAutologinHandler);
	}

	/**
	 * showLoading is true only from the retry button, which must swap the retry view for the
	 * loading indicator; the automatic path keeps the splash images visible.
	 */
	private void startAutologin(boolean showLoading) {
		if (NetworkHelper.isOnline(this)) {
			// LoginData is set before loadUserData because the request reads the token and user id
			// back from the application.
			LoginData loginData = new LoginData(mLoginStorage.getToken(), mLoginStorage.getUserId(), mLoginStorage.getGender());
			mApplication.setLoginData(loginData);
			loadUserData();
			
			if (showLoading) {
				mContainerNoConnection.setVisibility(View.GONE);
				mIvC.setVisibility(View.GONE);
				mIvDoor.setVisibility(View.GONE);
				mPbLoading.setVisibility(View.VISIBLE);
			}
		} else {
			UserModel userModel = mApplication.getLoggedUser();
			// Offline, the cached user is accepted only if its id matches the stored user id;
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity.
			if (userModel != null && userModel.getId() == mLoginStorage.getUserId()){
				mApplication.setLoggedUser(userModel);
				Intent intent = new Intent().setClass(this, mApplication.getAfterLoginClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else {
				// offline with no cached user: show the retry view
				mContainerNoConnection.setVisibility(View.VISIBLE);
				mIvC.setVisibility(View.GONE);
				mIvDoor.setVisibility(View.GONE);
				mPbLoading.setVisibility(View.GONE);
			}
			
		}
	}

	private void startSignInActivity() {
		startSingleActivity(SignInActivity.class);
		finish();
	}

	private void loadUserData() {
		HttpRequest request = new HttpRequest(Services.USER_INFO.url);
		request.setParameter("auth_token", mApplication.getLoginData().getToken());
		request.setParameter("user_id", mApplication.getLoginData().getUserId());
		try {
			// The result arrives later through onJSONReceived or onConnectionFailed, keyed by the
			// USER_INFO service id.
			mNetworkHelper.loadURLString(request, Services.USER_INFO.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
		if (serviceId == Services.USER_INFO.id) {
			UserModel userModel = UserModel.fromJson(object);
			// An id of 0 means the response held no usable user, so it is handled like a failed
			// connection.
			if (userModel.getId() == 0) {
				onConnectionFailed(null, serviceId, null);
			} else if (!userModel.getGender().toString().equalsIgnoreCase(mApplication.getLoginData().getGender())) {
				// stored gender doesn't match the account's gender
				onConnectionFailed(null, serviceId, null);
			} else {
				mApplication.setLoggedUser(userModel);
				Intent intent = new Intent().setClass(this, SyncActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Tells SyncActivity which service a partial sync should resume from.
				intent.putExtra("start_from_service_id", mApplication.getPartialSyncStartServiceId());
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		// Clearing login data before sign-in means no stale credentials stay on the application
		// object.
		mApplication.setLoginData(null);

		startSignInActivity();
	}

	/**
	 * Maps deep-link URIs to the int codes used in onCreate's switch; match returns
	 * UriMatcher.NO_MATCH, which the switch treats as default.
	 */
	private static class ClosetSpaceUriMatcher {
		private UriMatcher mUriMatcher;

		public static final int HOME = 1;
		public static final int ITEMS = 2;
		public static final int ITEMS_ID = 3;
		public static final int OUTFITS = 4;
		public static final int OUTFITS_ID = 5;
		public static final int USER = 6;
		public static final int STREETSTYLE_ID = 7;
		public static final int COMMUNITY_ID = 8;

		public ClosetSpaceUriMatcher() {
			mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			init();
		}

		private void init() {
			mUriMatcher.addURI("closetspace", "", HOME);
			mUriMatcher.addURI("closetspace", "items", ITEMS);
			// The # wildcard matches only a numeric segment, so items/abc does not match ITEMS_ID.
			mUriMatcher.addURI("closetspace", "items/#", ITEMS_ID);
			mUriMatcher.addURI("closetspace", "outfits", OUTFITS);
			mUriMatcher.addURI("closetspace", "outfits/#", OUTFITS_ID);
			mUriMatcher.addURI("closetspace", "looks/streetstyle/#", STREETSTYLE_ID);
			mUriMatcher.addURI("closetspace", "looks/community/#", COMMUNITY_ID);
			// Registered last; UriMatcher checks literal segments such as items or outfits before
			// this wildcard, which matches any other single segment.
			mUriMatcher.addURI("closetspace", "*", USER);
		}

		public int getType(Uri url) {
			return mUriMatcher.match(url);
		}
	}
}
