package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.TitleBar;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyHttpManager;
import net.valvarex.android.stylitics.network.MyHttpTask;
import net.valvarex.android.stylitics.network.NetworkHelper;

/**
 * Base of every screen. A screen sets layout_main_overlap_content or layout_main_push_content and
 * puts its own layout into their content view with initContent. The base layouts also hold the
 * title bar, the side menu and the loading overlay. Every screen observes the database, so
 * DbChangeMessages reach its update().
 */
public class BaseActivity extends FragmentActivity implements Observer {

	/**
	 * The top-level screens the side menu opens, in menu order, with their labels.
	 */
	private static final Class<?>[] MENU_SCREENS = { RecommendationsActivity.class, ClosetItemsActivity2.class,
			ClosetOutfitsActivity2.class, CalendarActivity2.class, LookBookActivity.class, ListsActivity.class,
			WishlistedItemsActivity.class, StyleStatsActivity.class, ServicesActivity.class,
			NotificationsActivity.class, SettingsActivity.class };
	private static final int[] MENU_LABELS = { R.string.menu_shop, R.string.my_items, R.string.outfits,
			R.string.menu_calendar, R.string.menu_inspiration, R.string.lists, R.string.wishlist,
			R.string.menu_style_stats, R.string.menu_services, R.string.notifications, R.string.menu_more };

	/** True once any screen has been created in this process. */
	public static boolean isAppStarted = false;
	/** True while no screen is resumed. */
	public static boolean isOnBackground = false;

	protected StyliticsApplication mApplication;
	protected DbDataHelper mDbHelper;
	/** The titlebar of the base layout; null until one of them is set as content view. */
	protected TitleBar mTitleBar;
	protected MixpanelAPI mMixPanel;

	private boolean mForceRefreshData = false;
	private boolean mSoftKeyboardOpen = false;
	private View mLoadingOverlay;
	private View mResideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAppStarted = true;

		mApplication = (StyliticsApplication) getApplication();
		mDbHelper = mApplication.getDbHelper();
		mDbHelper.getObservable().addObserver(this);
		mMixPanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
	}

	/**
	 * Also picks up the base layout's title bar, side menu and loading overlay, and starts
	 * watching the soft keyboard.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mLoadingOverlay = findViewById(R.id.loading_overlay);
		mResideMenu = findViewById(R.id.reside_menu);
		if (mResideMenu != null) {
			initResideMenu();
		}

		final View root = getWindow().getDecorView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The keyboard counts as open when it hides more than a quarter of the window.
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				boolean isOpen = root.getHeight() - visible.height() > root.getHeight() / 4;
				if (isOpen != mSoftKeyboardOpen) {
					mSoftKeyboardOpen = isOpen;
					onSoftKeyboardStateChanged(isOpen);
				}
			}
		});
	}

	/**
	 * Inflates the screen's layout into the content view of the base layout and returns it.
	 */
	protected View initContent(int layoutResID) {
		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		View view = getLayoutInflater().inflate(layoutResID, content, false);
		content.addView(view);
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnBackground = false;

		if (mForceRefreshData) {
			mForceRefreshData = false;
			refreshData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnBackground = true;
	}

	@Override
	protected void onDestroy() {
		mDbHelper.getObservable().deleteObserver(this);
		mMixPanel.flush();
		super.onDestroy();
	}

	/**
	 * Called for every database change; screens that show stored data override it.
	 */
	@Override
	public void update(Observable observable, Object data) {
	}

	/**
	 * Makes the next onResume call refreshData.
	 */
	public void setForceRefreshData(boolean forceRefreshData) {
		mForceRefreshData = forceRefreshData;
	}

	/**
	 * Reloads the screen's data; called on resume after setForceRefreshData(true).
	 */
	public void refreshData() {
	}

	/**
	 * Called when the soft keyboard opens or closes.
	 */
	public void onSoftKeyboardStateChanged(boolean isOpen) {
	}

	public void hideSoftKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the title bar's back arrow, which acts as the Back key.
	 */
	public void showBackButton() {
		if (mTitleBar != null) {
			mTitleBar.showBack(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Covers the screen with the spinning loading view and the given text until hideLoading. A
	 * screen without a base layout gets the overlay laid over its own content.
	 */
	public void showLoading(String text) {
		if (mLoadingOverlay == null) {
			mLoadingOverlay = getLayoutInflater().inflate(R.layout.layout_loading_overlay, null);
			addContentView(mLoadingOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		((TextView) mLoadingOverlay.findViewById(R.id.loading_text)).setText(text);
		mLoadingOverlay.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		if (mLoadingOverlay != null) {
			mLoadingOverlay.setVisibility(View.GONE);
		}
	}

	public void overridePendingTransitionEnter() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void overridePendingTransitionExit() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Handles the errors every screen treats alike. Returns true when the error was handled here:
	 * without a network a message is shown, and a token the backend refuses (401) logs the user
	 * out to the sign-in screen. Returns false to let the caller handle it.
	 */
	public boolean processGeneralNetworkError(AsyncURLConnectionResult result, Integer serviceId, Object tag) {
		if (!NetworkHelper.isOnline(this)) {
			Toast.makeText(this, R.string.connection_problem, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (result != null && result.getResponseCode() == 401) {
			logoutUser();
			return true;
		}
		return false;
	}

	/**
	 * Logs the user out and opens the sign-in screen in a new task.
	 */
	public void logoutUser() {
		mApplication.logoutUser();

		Intent intent = new Intent(this, mApplication.getLoginClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Downloads the user's notifications; the callbacks get the NOTIFICATIONS service id.
	 */
	public void loadNotifications(MyHttpTask.HttpTaskCallbacks callbacks) {
		HttpRequest request = new HttpRequest(StyliticsCommon.Services.NOTIFICATIONS.url);
		request.setParameter("auth_token", mApplication.getUserToken());

		MyHttpManager.getInstance().make(request, callbacks, null, StyliticsCommon.Services.NOTIFICATIONS.id);
	}

	/**
	 * Opens the screen, reusing an instance already in the task (onNewIntent) and closing the ones
	 * above it.
	 */
	public void startSingleActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Brings the screen to the front if it is in the task, without closing the others.
	 */
	public void startSingleReorderActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Opens the closet to pick the items of a new outfit, planned for the given date (none when
	 * null).
	 */
	public static void startCreateOutfitActivity(Activity activity, Date date) {
		Intent intent = new Intent(activity, ChooseClosetItemsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(ChooseClosetItemsActivity.EXTRA_MODE, ChooseClosetItemsActivity.MODE_OUTFIT_CREATE);
		if (date != null) {
			intent.putExtra("date", date);
		}
		activity.startActivity(intent);
	}

	/**
	 * Fills the side menu with one entry per top-level screen. A tap beside the entries closes it.
	 */
	private void initResideMenu() {
		mResideMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOptionsBase();
			}
		});

		LinearLayout entries = (LinearLayout) findViewById(R.id.reside_menu_entries);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < MENU_SCREENS.length; i++) {
			final Class<?> screen = MENU_SCREENS[i];
			TextView entry = new TextView(this);
			entry.setText(MENU_LABELS[i]);
			entry.setTextColor(Color.WHITE);
			entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			entry.setPadding(padding, padding, padding, padding);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideOptionsBase();
					startSingleActivity(screen);
				}
			});
			entries.addView(entry);
		}
	}

	/**
	 * Opens or closes the side menu.
	 */
	public void toggleResideMenu() {
		if (mResideMenu != null) {
			mResideMenu.setVisibility(mResideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Closes the side menu if it is open. Returns true when it did, so Back goes no further.
	 */
	public boolean hideOptionsBase() {
		if (mResideMenu != null && mResideMenu.getVisibility() == View.VISIBLE) {
			mResideMenu.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!hideOptionsBase()) {
			super.onBackPressed();
		}
	}
}
