/*
 * Builds the "More" screen, a ListView of settings rows under an overlapping title bar, and
 * handles taps on those rows. onCreate sets up the layout and title bar, then init fills
 * mSettingsList. That list backs the adapter and is also indexed by onItemClick. Tapping a link
 * row opens another activity, a browser page, the store page or a confirmation dialog. Tapping a
 * checkbox row while online flips the row and the matching flag on the logged-in user model, then
 * sends both flags to the users service in a PUT request. Clearing the cache empties the
 * ImageLoader caches and the two ImageFetcher caches named "img" and "img_big".
 */
package net.valvarex.android.stylitics.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.SettingsAdapter;
import net.valvarex.android.stylitics.data.model.SettingsListModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageCache;
import net.valvarex.android.stylitics.util.ImageFetcher;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, NetworkHelper.NetworkHelperCallbacks {
	private ListView mListView;
	private SettingsAdapter mAdapter;
	private NetworkHelper mNetworkHelper;
	/**
	 * Rows in display order. A click position is used directly as an index here, so rows must only
	 * be added in the order they appear.
	 */
	private ArrayList<SettingsListModel> mSettingsList;
	
	public SettingsActivity() {
		// Created in the constructor so the list exists before init adds rows and hands it to the
		// adapter.
		mSettingsList = new ArrayList<SettingsListModel>();
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.layout_listview);
		
		mTitleBar.setTitle("More");
		// The back slot shows the menu icon and opens the side menu instead of navigating back.
		mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
		mTitleBar.showBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleResideMenu();
			}
		});
		
		init();
	}
	
	private void init() {
		// Starts empty so that a failed package lookup still yields a row reading "<version
		// label>: " with nothing after it.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionName = getString(R.string.app_version) + ": " + versionName;
		
		mNetworkHelper = new NetworkHelper(this);
		mListView = (ListView) findViewById(android.R.id.list);
		
		mSettingsList.add(new SettingsListModel(1, SettingsListModel.SettingsType.Checkbox, 
				getString(R.string.receive_outfit_email), mApplication.getLoggedUser().isReceivesOutfitEmail()));
		// The privacy row is checked when the closet is not public, so its checked state is always
		// the inverse of isClosetPublic.
		mSettingsList.add(new SettingsListModel(2, SettingsListModel.SettingsType.Checkbox, 
				getString(R.string.make_my_closet_private), !mApplication.getLoggedUser().isClosetPublic()));
		// The numeric ids run 1 to 13, but onItemClick ignores them and matches rows by their
		// text.
		mSettingsList.add(new SettingsListModel(3, SettingsListModel.SettingsType.Link, getString(R.string.notifications)));
		mSettingsList.add(new SettingsListModel(4, SettingsListModel.SettingsType.Link, getString(R.string.reminders)));
		mSettingsList.add(new SettingsListModel(5, SettingsListModel.SettingsType.Link, getString(R.string.my_profile)));
		mSettingsList.add(new SettingsListModel(6, SettingsListModel.SettingsType.Link, getString(R.string.closetspace_magazine)));
		mSettingsList.add(new SettingsListModel(7, SettingsListModel.SettingsType.Link, getString(R.string.followers_following)));
		mSettingsList.add(new SettingsListModel(8, SettingsListModel.SettingsType.Link, getString(R.string.find_friends)));
		mSettingsList.add(new SettingsListModel(9, SettingsListModel.SettingsType.Link, getString(R.string.contact_us)));
		mSettingsList.add(new SettingsListModel(10, SettingsListModel.SettingsType.Link, getString(R.string.rate_app)));
		mSettingsList.add(new SettingsListModel(11, SettingsListModel.SettingsType.Link, getString(R.string.clear_image_cache)));
		mSettingsList.add(new SettingsListModel(12, SettingsListModel.SettingsType.Link, getString(R.string.logout)));
		mSettingsList.add(new SettingsListModel(13, SettingsListModel.SettingsType.Text, versionName));
		
		mListView.setFooterDividersEnabled(false);
		// An empty footer that cannot be selected, added with footer dividers off. It adds no
		// visible line, and clicks on it do not reach onItemClick, so every click position maps to
		// an index of mSettingsList.
		mListView.addFooterView(new View(this), null, false);
		
		// Top padding equal to the title bar height starts the first row below the overlapping
		// bar. setClipToPadding(false) lets rows scroll up underneath it.
		mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, 0);
		mListView.setClipToPadding(false);
		
		// The adapter receives the number of SettingsType constants along with the rows.
		mAdapter = new SettingsAdapter(mSettingsList, SettingsListModel.SettingsType.values().length);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			SettingsListModel settingsModel = mSettingsList.get(position);
			String viewText = settingsModel.getText();
			
			if (viewText.equals(getString(R.string.notifications))) {
				startSingleActivity(NotificationSettingsActivity.class);
			} else if (viewText.equals(getString(R.string.reminders))) {
				startSingleActivity(ReminderSettingsActivity.class);
			} else if (viewText.equals(getString(R.string.my_profile))) {
				startSingleActivity(ProfileActivity.class);
			} else if (viewText.equals(getString(R.string.closetspace_magazine))) {
				startActivity(Utils.getBrowserIntent("http://blog.wardrobe-journal.example/"));
			} else if (viewText.equals(getString(R.string.followers_following))) {
				startSingleActivity(FollowersFollowingActivity.class);
			} else if (viewText.equals(getString(R.string.find_friends))) {
				startSingleActivity(FindFriendsActivity.class);
			} else if (viewText.equals(getString(R.string.contact_us))) {
				startSingleActivity(ContactUsActivity.class);
			} else if (viewText.equals(getString(R.string.rate_app))) {
				Intent viewIntent = new Intent("android.intent.action.VIEW");
				String packageName = getApplicationContext().getPackageName();
				viewIntent.setData(Uri.parse("market://details?id=" + packageName));

				// If no app handles the store URI, the same intent is retried with the web store
				// page. The toast appears only when both attempts fail.
				boolean result = myStartActivity(viewIntent);
				if (!result) {
					// Try Google play
					viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
					result = myStartActivity(viewIntent);
					if (!result) {
						// Neither the market app nor the web page could be opened
						Toast.makeText(this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (viewText.equals(getString(R.string.clear_image_cache))) {
				// Clearing waits for confirmation; the negative button leaves the caches
				// untouched.
				DialogConfirmFragment confirm = DialogConfirmFragment.newInstance(null, "Clear all image cache?", null);
				confirm.setListener(new DialogConfirmFragment.DialogConfirmCallbacks() {
					@Override
					public void onPositiveClick(String tag, Object extraData) {
						clearImageCache();
					}
					
					@Override
					public void onNegativeClick(String tag, Object extraData) {
						// Do nothing
					}
				});
				
				confirm.show(getSupportFragmentManager(), null);
			} else if (viewText.equals(getString(R.string.logout))) {
				DialogConfirmFragment confirmDialog = DialogConfirmFragment.newInstance("", "Logout?", null, new DialogConfirmFragment.DialogConfirmCallbacks() {
					@Override
					public void onPositiveClick(String tag, Object extraData) {
						logoutUser();
					}
					
					@Override
					public void onNegativeClick(String tag, Object extraData) {
						// Nothing
					}
				});
				confirmDialog.show(getSupportFragmentManager(), null);
			} else if (settingsModel.getSettingsType() == SettingsListModel.SettingsType.Checkbox) {
				// Check Privacy and email setting
				if (viewText.equals(getString(R.string.make_my_closet_private))) {
					// When offline nothing changes except the toast. When online, the row and
					// adapter update first so the tap shows at once. The user model flag flips
					// next, because sendUserChanges reads the model. Example: closet public → row
					// unchecked → tap → row checked, setClosetPublic(false), and the PUT carries
					// user[public_closet]=false.
					if (NetworkHelper.isOnline(this)) {
						settingsModel.setChecked(!settingsModel.isChecked());
						mAdapter.notifyDataSetChanged();
						togglePrivacy();
						sendUserChanges();
					} else {
						Toast.makeText(this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
					}
				} else if (viewText.equals(getString(R.string.receive_outfit_email))) {
					if (NetworkHelper.isOnline(this)) {
						settingsModel.setChecked(!settingsModel.isChecked());
						mAdapter.notifyDataSetChanged();
						toggleOutfitEmail();
						sendUserChanges();
					} else {
						Toast.makeText(this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Safe start activity with try/catch, return true on success
	 */
	private boolean myStartActivity(Intent intent) {
		boolean started = false;
		try {
			startActivity(intent);
			started = true;
		} catch (ActivityNotFoundException e) {
			// Do nothing
		}
		return started;
	}
	
	@Override
	public void onJSONReceived(JSONObject result, Integer id, Object state) {
		// Nothing to do
	}
	
	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer id, Object state) {
		// Nothing to do
	}
	
	protected void sendUserChanges() {
		UserModel user = mApplication.getLoggedUser();
		// Targets the users service URL plus "/" and the user id, with the login token as
		// auth_token.
		HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + user.getId())
				.setParameter("auth_token", mApplication.getLoginData().getToken());
		// Both flags are sent on every change, whichever one was toggled.
		request.setParameter("user[public_closet]", user.isClosetPublic());
		request.setParameter("user[receives_outfit_email]", user.isReceivesOutfitEmail());
		request.setMethod(HttpRequest.REQUEST_METHOD.PUT);

		try {
			// The USERS id is passed so the callbacks can tell this request apart.
			mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USERS.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private void togglePrivacy() {
		mApplication.getLoggedUser().setClosetPublic(! mApplication.getLoggedUser().isClosetPublic());
	}
	
	private void toggleOutfitEmail() {
		mApplication.getLoggedUser().setReceivesOutfitEmail(! mApplication.getLoggedUser().isReceivesOutfitEmail());
	}
	
	/**
	 * Maps the four share-dialog button ids to the matching Share helpers. Any other view id does
	 * nothing.
	 */
	public void onDialogOptionClick(View v, Object tag) {
		switch (v.getId()) {
			case R.id.dlg_email:
				Share.shareAppEmail(this, mApplication, null);
				break;
			case R.id.dlg_facebook:
				Share.shareAppFacebook(this);
				break;
			case R.id.dlg_sms:
				Share.shareAppSms(this);
				break;
			case R.id.dlg_twitter:
				Share.shareAppTwitter(this);
				break;
		}
	}
	
	/**
	 * Clear all image caches (UIL + ImageFetcher)
	 */
	private void clearImageCache() {
		// Clears the ImageFetcher caches first, then ImageLoader's memory and disk caches. The
		// toast appears once these calls return.
		deleteImageFetcherCache(this);

		// Clear uil caches
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		Toast.makeText(this, "Caches have been cleared", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * This is delete the cache used by ImageFetcher ONLY
	 */
	public static void deleteImageFetcherCache(FragmentActivity activity) {
		// Each ImageFetcher is built only to attach it, through the activity's support fragment
		// manager, to the cache with the given name and then clear it. The second one repeats this
		// for "img_big".
		ImageFetcher imageFetcher = new ImageFetcher(activity.getApplicationContext(), 10);
		imageFetcher.addImageCache(activity.getSupportFragmentManager(), 
				new ImageCache.ImageCacheParams(activity.getApplicationContext(), "img"));
		imageFetcher.clearCache();
		
		ImageFetcher bigImageFetcher = new ImageFetcher(activity.getApplicationContext(), 10);
		bigImageFetcher.addImageCache(activity.getSupportFragmentManager(), 
				new ImageCache.ImageCacheParams(activity.getApplicationContext(), "img_big"));
		bigImageFetcher.clearCache();
	}
}
