/*
 * Shows a swipeable month calendar above a list of the outfits checked in on the selected day, and
 * lets the user open, favourite or delete those check-ins, plan a new outfit, or hand a chosen
 * date back to another screen. Month pages are filled from the local database through
 * mCalendarCallbacks; selecting a page also asks the server for that month's outings, and
 * CalendarNetworkCallbacks replaces the month's stored events in one transaction and then
 * refreshes the page if it still shows that month. The pager holds a window of MONTH_OFFSET * 2 +
 * 1 months centred on mActiveMonth, and setDate rebuilds it whenever the user reaches either end.
 * A second flow links the user's Google calendar: an account is picked, a server auth code is
 * fetched off the UI thread, the sync is posted to or deleted from the backend, and the user
 * record is polled every minute after a sync start answer.
 */
package net.valvarex.android.stylitics.activity;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.CalendarDaysAdapter;
import net.valvarex.android.stylitics.adapter.CalendarPagerAdapter;
import net.valvarex.android.stylitics.adapter.EventsListAdapter;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.CalendarDay2;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.CalendarFragment;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.fragment.DialogDateFragment;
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

/**
 * The activity is its own network callback only for the user-info and calendar-sync requests;
 * month outings, deletions and favourite toggles each get their own CalendarNetworkCallbacks
 * instance instead.
 */
public class CalendarActivity2 extends BaseActivity implements
		EventsListAdapter.EventListAdapterCallbacks, View.OnClickListener,
		NetworkHelper.NetworkHelperCallbacks, DialogDateFragment.DialogDateCallbacks {

	/**
	 * Read from the "mode" extra. MODE_NORMAL makes the add button start outfit creation for the
	 * selected day; any other value makes it open the outfit editor for the outfit_id extra or,
	 * without one, return the selected date to the caller.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_PICKER = 2;

	protected static final int PAGE_SIZE = 200;

	// Max months to add or subtract to and from current month
	private static int MONTH_OFFSET = 6;

	private ViewPager mViewPager;

	/**
	 * Month in view. It starts as now or the intent's date and is replaced by the pager's entry
	 * for that month (day 1, midnight) whenever a page is selected.
	 */
	private Calendar mActiveMonth;
	/**
	 * Day that the next prepared fragment of the same month must select; set by setDate when
	 * isSelectedDay is true and set back to null once prepareCalendarData applies it.
	 */
	private Calendar mForceSelectedDay;

	/**
	 * Passed to NetworkHelper and handed back as serviceId, so
	 * CalendarNetworkCallbacks.onJSONReceived can choose the branch for each response.
	 */
	private final int REQUEST_OUTINGS_FOR_MONTH = 900;
	private final int REQUEST_DELETE_CHECKIN = 901;

	/** Array that stores month starting dates for current and MONTH_OFFSET number of months before and after current for use the ViewPager widget */
	private ArrayList<Calendar> mMonthsList = new ArrayList<Calendar>();

	private GridView mGridDaysOfWeek;
	private PlusTextView mTvCurrentDay;
	private PlusTextView mTvTemperature;

	/**
	 * Hidden until a page is selected; updateButtonText then shows it and sets its text from the
	 * selected day.
	 */
	private PlusTextView mButtonAdd;

	/**
	 * Replaced on every setDate call, so a position looked up in it belongs to the current month
	 * window.
	 */
	private CalendarPagerAdapter mPagerAdapter;

	/**
	 * Shown while a month's outings are loading and hidden when that request succeeds or fails.
	 */
	private LoadingView mPbLoading;

	/** Image options for displaying of outfits items */
	private DisplayImageOptions mImageOptions;

	/** Closet items of each outfit, keyed by outfit id */
	private Map<Long, ArrayList<ClosetItemModel>> mMapClosetItems = new HashMap<Long, ArrayList<ClosetItemModel>>();

	/** Outfits of the listed events, keyed by outfit id */
	private HashMap<Long, OutfitModel> mMapOutfits = new HashMap<Long, OutfitModel>();

	/* list entries */
	private ListView mLv;
	/**
	 * The adapter is given mEvetnsList and mMapOutfits themselves, which is why
	 * populateOutfitsForDate clears and refills those same objects instead of assigning new ones.
	 */
	private EventsListAdapter mListAdapter;
	private ArrayList<EventDetailsModel> mEvetnsList = new ArrayList<EventDetailsModel>();

	/**
	 * -1 means no outfit_id extra was passed; outside MODE_NORMAL it decides between opening the
	 * outfit editor and returning the date.
	 */
	private long mExtraOutfitID = -1;
	private int mCalendarMode = MODE_NORMAL;

	/** Calendar fragment of the currently shown month */
	private CalendarFragment mActiveCalendarFragment;

	/**
	 * Created lazily by updateSyncButtons; mTvSync being null is its sign that the sync views are
	 * not built yet.
	 */
	private TextView mTvSynced;

	private TextView mTvSync;

	/**
	 * Created on the thread that builds the activity, the UI thread, and used to bring background,
	 * delayed and timer work back onto it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null only between startRefreshUserDataTimer and the next stopRefreshUserDataTimer.
	 */
	private Timer mRefreshTimer;

	/**
	 * Display options are built once per activity from the empty_item_big drawable and handed to
	 * EventsListAdapter in onCreate.
	 */
	public CalendarActivity2() {
		mImageOptions = ImageLoaderHelper
				.getDisplayOptionsRGB565(R.drawable.empty_item_big);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_overlap_content);

		// load interface
		initContent(R.layout.layout_listview_button_block);

		mPbLoading = (LoadingView) findViewById(R.id.progress_loading);

		// The delete button is removed and the add button starts hidden; updateButtonText shows it
		// once a month page is selected.
		findViewById(R.id.button_block_delete).setVisibility(View.GONE);
		this.mButtonAdd = (PlusTextView) findViewById(R.id.button_block_add);
		this.mButtonAdd.setVisibility(View.GONE);
		this.mButtonAdd.setOnClickListener(this);

		// Defaults to now; setValuesFromIntent may move it to the date extra, so the Calendar must
		// exist before that call.
		mActiveMonth = Calendar.getInstance();

		// Read extras passed with the launching intent
		this.setValuesFromIntent(getIntent());

		// Closet items of every outfit of the user are read once here and attached to outfits in
		// getOutfits; refreshData reads them again.
		mMapClosetItems = mDbHelper
				.selectOutfitClosetItemsMap(mApplication.getLoginData()
						.getUserId());

		updateTitle(mActiveMonth);
		
		// The back slot is reused as a menu button that toggles the side menu.
		mTitleBar.getBackView().setImageDrawable(
				getResources().getDrawable(R.drawable.icn_menu));

		mTitleBar.showBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleResideMenu();
			}
		});
		
		// sync button
		initSyncButton();
		// set sync status
		mSyncing = mApplication.getLoggedUser().isSyncingCalendar();
		updateSyncButtons();

		// The cached sync flag is shown first; loadUserData then asks the server for the user, and
		// onJSONReceived redraws the buttons if the answer carries a positive id.
		loadUserData();

		// LIST VIEW
		mLv = (ListView) findViewById(android.R.id.list);
		// Leave space for the overlapping title bar and button block
		mLv.setPadding(
				0, getResources().getDimensionPixelOffset(R.dimen.titlebar_height),
				0, getResources().getDimensionPixelOffset(R.dimen.button_block_height));
		// With clipping off, rows scroll through the padded areas behind the title bar and button
		// block instead of being cut at the padding edge.
		mLv.setClipToPadding(false);
		mLv.setSelector(getResources().getDrawable(android.R.color.transparent));
		mLv.setDivider(null);

		// The whole calendar block, weekday row, current-day text, weather and month pager, is the
		// list header, so it scrolls together with the events.
		View headerView = getLayoutInflater().inflate(
				R.layout.activity_calendar2_inc, null);
		
		mGridDaysOfWeek = (GridView) headerView.findViewById(R.id.grid_days);
		mTvCurrentDay = (PlusTextView) headerView.findViewById(R.id.tv_today);
		mTvTemperature = (PlusTextView) headerView
				.findViewById(R.id.tv_weather);

		mViewPager = (ViewPager) headerView.findViewById(R.id.pager);
		// Temporary size; the global layout listener below replaces it once the pager's width is
		// known.
		mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mViewPager.setOnPageChangeListener(mOnCalendarChangeListener);

		// On first page load we must always to load current month
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 30 ms after onCreate rather than inline; passing true makes the day in
				// mActiveMonth, now or the intent's date, the day forced selected.
				mPbLoading.setVisibility(View.VISIBLE);
				setDate(mActiveMonth, true);
			}
		}, 30);

		final ViewTreeObserver viewTreeObserver = mViewPager
				.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Size the ViewPager for six week rows of square day cells,
						// seven columns wide

						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Read during the first layout pass, when the pager already has its
						// measured width.
						int viewPagerWidth = mViewPager.getWidth();
						int numberOfColumns = 7;
						float numberOfRows = (float) 6;

						layoutParams.width = viewPagerWidth;
						// Integer division gives one cell's side: a width of 700 px gives 700 / 7
						// = 100, so the height is 6 * 100 = 600 px; with 705 px the remainder is
						// dropped and the height is still 600.
						layoutParams.height = (int) (numberOfRows
								* (viewPagerWidth / numberOfColumns));

						mViewPager.setLayoutParams(layoutParams);
						// Removed after the first run so later layout passes do not resize the
						// pager again.
						mViewPager.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		mGridDaysOfWeek.setAdapter(new CalendarDaysAdapter(this));
		// Tapping the current-day text opens the date dialog handled in onClick.
		mTvCurrentDay.setOnClickListener(this);

		// Need to set adapter after we inflate header view and have a grid view
		mLv.addHeaderView(headerView);
		// Created after addHeaderView so the header is in place when the adapter is set.
		mListAdapter = new EventsListAdapter(this, mEvetnsList, mImageOptions,
				mMapOutfits);
		mListAdapter.setDelegate(this);
		mLv.setAdapter(mListAdapter);
		
	}

	/** Called when an activity is launched /created with singleTop flag by some activity for this purpose */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent in step with the newest launch. Only a date extra rebuilds the
		// pager; new outfit_id and mode values take effect at the next add-button click.
		super.onNewIntent(intent);
		setIntent(intent);
		this.setValuesFromIntent(intent);
		if (intent.hasExtra("date")) {
			setDate(mActiveMonth, true);
		}

	}

	/** Set class-class variables from Intent.getExtras() */
	private void setValuesFromIntent(Intent intent) {

		// Missing extras fall back to -1 and MODE_NORMAL, so a later intent without them clears
		// any picker state from an earlier one.
		mExtraOutfitID = intent.getLongExtra("outfit_id", -1);
		mCalendarMode = intent.getIntExtra("mode", MODE_NORMAL);

		if (intent.hasExtra("date")) {
			// Only the time of the existing mActiveMonth object changes; the value becomes both
			// the month shown and the day that the next setDate(..., true) forces as selected.
			Date d = (Date) intent.getSerializableExtra("date");
			mActiveMonth.setTime(d);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mListAdapter != null) {
			// Redraws the rows from the lists already held; it does not query the database again.
			mListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the sync polling so the timer does not keep posting loadUserData after the
		// activity is gone.
		stopRefreshUserDataTimer();
	}

	/** Change values to point to a month specified with Calendar parameter */
	private void setDate(Calendar date, boolean isSelectedDay) {
		// Cloned so later changes to the caller's Calendar do not move the forced day. With
		// isSelectedDay false the previous forced day, if any, is kept.
		if (isSelectedDay)
			this.mForceSelectedDay  = (Calendar)date.clone();

		mMonthsList = new ArrayList<Calendar>();

		// Prepare a list of dates which sets by constant MONTH_OFFSET
		prepareMonthsList(date, mMonthsList);

		mPagerAdapter = new CalendarPagerAdapter(
				getSupportFragmentManager(), mMonthsList, mCalendarCallbacks);
		mViewPager.setAdapter(mPagerAdapter);
		
		// Set middle item as current item
		mViewPager.setCurrentItem(mMonthsList.size() / 2);
		
		// The selection handler is called directly, posted so the pager can first create the
		// middle fragment that onPageSelected looks up; if that fragment is still missing the
		// handler only updates mActiveMonth and the title.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				mOnCalendarChangeListener.onPageSelected(mMonthsList.size() / 2);
			}
		});
		
		
	}

	private ViewPager.SimpleOnPageChangeListener mOnCalendarChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			mActiveMonth = mMonthsList.get(position);

			// Reaching an edge recentres the window: selecting position 12, six months ahead,
			// calls setDate with that month, which becomes index 6 of a new 13-month list, and the
			// handler posted by setDate then takes the else branch for position 6.
			if ((position == 0 || position == (mMonthsList.size() - 1))) {

				setDate(mActiveMonth, false);

			} else {
				final CalendarFragment currentFragment = mPagerAdapter
						.getFragment(position);
				if (currentFragment != null) {
					mActiveCalendarFragment = currentFragment;
					// Local data is shown first; loadEventsUrl then fetches the month from the
					// server, and the position is kept so the response refreshes this page only if
					// it still shows the same month.
					populateOutfitsForDate(currentFragment.getAdapter().getSelectedDay());

					CalendarDay2 calendarDay = currentFragment.getAdapter().getSelectedCalendarDay();
					updateButtonText(calendarDay);

					updateWeatherInfo(calendarDay);

					// if user cannot see view because event not ready display
					// progress bar.
					if (!currentFragment.hasEvents()) {
						mPbLoading.setVisibility(View.VISIBLE);
					}

					// LOAD EVENTS FOR URL here first
					loadEventsUrl(mActiveMonth, position);
				}
			}

			updateTitle(mActiveMonth);
		}

	};
	
	

	/**
	 * Set month text based on Calendar parameter
	 * 
	 * @param month Month to set text to
	 */
	private void updateTitle(Calendar month) {
		// Full month name, a comma and the four-digit year, in the app's default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM, yyyy",
				StyliticsCommon.DEFAULT_LOCALE);

		mTitleBar.setTitle(sdf.format(month.getTime()));
	}

	private void updateCurrentDayDate(CalendarDay2 calendarDay) {
		// With no selected day the text describes today.
		Calendar now = Calendar.getInstance();
		Calendar day = now;
		if ((calendarDay != null) && (calendarDay.getDay() != null)) {
			day = calendarDay.getDay();
		}

		final SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM",
				StyliticsCommon.DEFAULT_LOCALE);
		final SimpleDateFormat sdfWeekDay = new SimpleDateFormat("EEEE",
				StyliticsCommon.DEFAULT_LOCALE);

		String prefix = "TODAY, ";
		// The prefix is TODAY for the current date, otherwise the upper-cased weekday name.
		if (!Utils.isSameDay(now, day)) {
			prefix = sdfWeekDay.format(day.getTime()).toUpperCase() + ", ";
		}

		// Parsed as HTML so the ordinal suffix from Utils.ordinalSufix renders as small
		// superscript after the day number, followed by the year.
		final Spanned text = Html.fromHtml(prefix
				+ sdfMonth.format(day.getTime()).toUpperCase() + " " + day.get(Calendar.DAY_OF_MONTH) + "<sup><small>"
				+ Utils.ordinalSufix(day.get(Calendar.DAY_OF_MONTH)) + "</small></sup> "
				+ day.get(Calendar.YEAR));

		mTvCurrentDay.setText(text);
	}

	private void updateButtonText(CalendarDay2 calendarDay) {
		// Three texts: a day without events offers to add an outfit to that day, a day with events
		// offers another outfit, and no selected day asks to plan one; the current-day text is
		// updated from the same day.
		mButtonAdd.setVisibility(View.VISIBLE);

		if ((calendarDay != null) && (calendarDay.getDay() != null)) {
			final Calendar month = calendarDay.getDay();
			final String strMonth = month .getDisplayName(Calendar.MONTH,
					Calendar.LONG, StyliticsCommon.DEFAULT_LOCALE);

			if (!calendarDay.hasEvent()) {
				mButtonAdd.setText(Html.fromHtml("ADD OUTFIT TO "
						+ strMonth.toUpperCase(StyliticsCommon.DEFAULT_LOCALE)
						+ " " + month.get(Calendar.DAY_OF_MONTH) + "<sup><small>"
						+ Utils.ordinalSufix(month.get(Calendar.DAY_OF_MONTH))
						+ "</small></sup>"));
			} else {
				mButtonAdd.setText("ADD ANOTHER OUTFIT");
			}
		} else {
			mButtonAdd.setText("PLAN AN OUTFIT");
		}
		
		updateCurrentDayDate(calendarDay);
	}
	
	private void updateWeatherInfo(CalendarDay2 calendarDay) {
		ForecastModel forecast = null;
		// Forecasts are looked up in the application's map by the key
		// ForecastModel.dateToHashKeyString builds from the selected day.
		if ((mApplication.getForecasts() != null) && (calendarDay != null)
				&& (calendarDay.getDay() != null)) {

			forecast = mApplication.getForecasts().get(
					ForecastModel.dateToHashKeyString(calendarDay.getDay().getTime()));
		}

		// Hidden by default; the weather shows only for a selected day that has no events and has
		// a forecast.
		mTvTemperature.setVisibility(View.GONE);
		if ((calendarDay != null) && !calendarDay.hasEvent() && (forecast != null)) {
			// A failure to set the icon is printed and the temperature text is still shown.
			try {
				mTvTemperature.setCompoundDrawablesWithIntrinsicBounds(0,
						forecast.getIconResourceId(), 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mTvTemperature.setText(ForecastModel.getTemperatureText(forecast));
			mTvTemperature.setVisibility(View.VISIBLE);

		}
	}
	
	private void prepareMonthsList(Calendar currentMonth, ArrayList<Calendar> monthsList) {
		// Works on a clone so the caller's Calendar is untouched, and moves it to day 1 at
		// midnight before any month arithmetic so every entry falls on the first, whatever the
		// input day was.
		Calendar cal = (Calendar) currentMonth.clone();

		cal.set(Calendar.DAY_OF_MONTH, 1); // First day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		// Go MONTH_OFFSET months back
		cal.add(Calendar.MONTH, -MONTH_OFFSET);

		// MONTH_OFFSET 6 gives 6 * 2 + 1 = 13 months: six before, the given month at index 6, and
		// six after.
		int listSize = MONTH_OFFSET * 2 + 1;

		monthsList.clear();
		for (int i = 0; i < listSize; i++) {
			// NOTE: because of clone, cal object will not change
			Calendar tmpCalendar = (Calendar) cal.clone();

			tmpCalendar.add(Calendar.MONTH, i);

			monthsList.add(tmpCalendar);
		}
	}

	private ArrayList<String> getEventDates(Calendar currentMonth) {
		ArrayList<String> alEventDates;
		// Returns the month's event dates as strings, which prepareCalendarData matches against
		// yyyy-MM-dd day keys.
		alEventDates = mDbHelper.selectEvents(currentMonth);

		return alEventDates;
	}

	private void populateOutfitsForDate(Calendar date) {
		// Reads the events of the one selected day and then loads the outfits they point to.
		final ArrayList<EventDetailsModel> events = mDbHelper
				.selectEvents(date.getTime());

		ArrayList<Long> outfitIds = new ArrayList<Long>();
		for (EventDetailsModel event : events) {
			outfitIds.add(event.getOutfitId());
		}

		// Both shared collections are emptied and refilled in place so the list adapter, which
		// holds them, sees the new day.
		mMapOutfits.clear();
		mMapOutfits.putAll(getOutfits(outfitIds));

		mEvetnsList.clear();
		mEvetnsList.addAll(events);

		mListAdapter.notifyDataSetChanged();
	}

	private HashMap<Long, OutfitModel> getOutfits(ArrayList<Long> outfitIds) {
		HashMap<Long, OutfitModel> mapOutfits = new HashMap<Long, OutfitModel>();

		try {

			// Outfit ids are joined into an IN list; any failure is printed and the map keeps
			// whatever outfits were added before it.
			ArrayList<OutfitModel> listOutfits = mDbHelper.selectOutfits(
					"_id IN (" + Utils.join(outfitIds, ",") + ")", null);

			for (OutfitModel outfitModel : listOutfits) {
				// Closet items come from the map loaded in onCreate or refreshData; an outfit with
				// no entry gets null.
				ArrayList<ClosetItemModel> listItems = mMapClosetItems
						.get(outfitModel.getId());
				outfitModel.setClosetItems(listItems);

				mapOutfits.put(outfitModel.getId(), outfitModel);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mapOutfits;

	}

	// /////////////////////////// events list callbacks
	@Override
	public void onEventItemClick(EventDetailsModel event) {
		// Ids of 0 or below are treated as a missing outfit. SINGLE_TOP with CLEAR_TOP reuses an
		// OutfitActivity2 already in the task and closes activities above it.
		if (event.getOutfitId() > 0) {
			final Intent intent = new Intent().setClass(this,
					OutfitActivity2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Send outfit ID
			intent.putExtra("outfit_id", event.getOutfitId());

			startActivity(intent);

		} else {
			Toast.makeText(this.getApplicationContext(), "Outfit Not Found",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEventItemDeleteClick(EventDetailsModel event) {
		if (event != null) {
			// The event rides along as extra data; mConfirmDeleteCallbacks receives it back and
			// passes it to processDelete.
			final DialogConfirmFragment confirmDialog = DialogConfirmFragment
					.newInstance("", "Delete this checkin?", null,
							mConfirmDeleteCallbacks);
			confirmDialog.setExtraData(event);
			confirmDialog.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onEventItemHeartClick(EventDetailsModel event) {
		OutfitModel outfit = mMapOutfits.get(event.getOutfitId());

		// Nothing happens when the outfit is not in the current day's map or the device is
		// offline.
		if ((outfit != null) && NetworkHelper.isOnline(this)) {
			outfit = mDbHelper.selectOutfitNomenclatures(outfit);
			outfit.setFavourite(!outfit.isFavourite());

			// The list is redrawn before the request is sent, so the heart changes at once.
			mListAdapter.notifyDataSetChanged();

			final Calendar cal = Calendar.getInstance();
			cal.setTime(event.getDate());

			// Position 0 is a placeholder; CalendarNetworkCallbacks only acts on the outings and
			// delete-checkin ids, apart from the shared error handling in onConnectionFailed.
			final CalendarNetworkCallbacks callbacks = new CalendarNetworkCallbacks(
					cal, 0);
			OutfitItem.sendChanges(new NetworkHelper(callbacks), callbacks,
					outfit, mApplication, OutfitItem.REQUEST_TOGGLE_FAVORITE);

			// The new state is saved locally and announced to database observers as an outfit
			// Update.
			mDbHelper.saveOutfit(outfit);
			mDbHelper.getObservable().setChanged();
			mDbHelper.getObservable().notifyObservers(
					new DbChangeMessage("outfit",
							DbChangeMessage.ACTION.Update, outfit));
		}

	}

	// /////////////////////////// events list callbacks

	private void loadEventsUrl(Calendar date, int fragmentPosition) {
		// load events for the month
		final HttpRequest request = new HttpRequest(StyliticsCommon.Services.USER_OUTINGS.url)
				.setParameter("auth_token",
						mApplication.getLoginData().getToken())
				.setParameter("date",
						(String) DateFormat.format("yyyy-MM-dd", date.getTime()));
		// Each request gets its own CalendarNetworkCallbacks holding a copy of the month and the
		// page position, so a late response is checked against the page it was meant for.
		try {
			NetworkHelper networkHelper = new NetworkHelper(
					new CalendarNetworkCallbacks(date, fragmentPosition));

			networkHelper.loadURLString(request,
					REQUEST_OUTINGS_FOR_MONTH);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Refresh CalendarFragment data and list of events
	 * 
	 * @param fragment CalendarFragment to be refreshed
	 */
	private void refreshCalendarFragment(CalendarFragment fragment) {
		// Same steps as a page selection but without a network request: recompute event flags and
		// selection, redraw the grid, reload the day's list, then the button and weather.
		if (fragment != null) {

			mCalendarCallbacks.prepareCalendarData(fragment);

			fragment.getAdapter().notifyDataSetChanged();

			populateOutfitsForDate(fragment.getAdapter().getSelectedDay());

			CalendarDay2 calendarDay = fragment.getAdapter().getSelectedCalendarDay();
			updateButtonText(calendarDay);

			updateWeatherInfo(calendarDay);
		}
	}

	private void refreshCurrentCalendarFragment() {
		if ((mViewPager != null) && (mPagerAdapter != null)) {
			final int position = mViewPager.getCurrentItem();
			// When the adapter has no fragment at the current position, the last fragment the user
			// touched or selected is refreshed instead.
			CalendarFragment fragment = mPagerAdapter.getFragment(position);
			if (fragment == null) {
				fragment = mActiveCalendarFragment;
			}
			refreshCalendarFragment(fragment);
		}
	}

	@Override
	public void onDateSet(Date date, Object tag) {
		// The tag is the date shown when the dialog opened; onClick passes the selected day as
		// both the initial date and the tag. Picking the same day, or a null tag, changes nothing;
		// another day rebuilds the pager with that day forced as selected.
		final Date oldDate = (tag != null) ? (Date) tag : null;
		if (tag != null && !Utils.isSameDay(date, oldDate)) {
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			setDate(c, true);
		}
	}

	// ===========================================================
	//
	// Events Listeners
	//
	// ===========================================================

	@Override
	public void update(Observable observable, Object data) {
		// Only event-table messages, and outfit messages whose getWhat is null, set the refresh
		// flag; other tables and other data objects are ignored.
		if (data instanceof DbChangeMessage) {
			final String updatedTable = ((DbChangeMessage) data).getTableName();

			if (updatedTable.equals("event") ||
					(updatedTable.equals("outfit") && ((DbChangeMessage) data).getWhat() == null)) {
				setForceRefreshData(true);
			}
		}
	}

	@Override
	public void refreshData() {
		// Closet items are read again first because getOutfits attaches them during the refresh
		// that follows.
		mMapClosetItems = mDbHelper
				.selectOutfitClosetItemsMap(mApplication.getLoginData()
						.getUserId());
		// Redraws from the local database at once; the server request comes four seconds later.
		refreshCurrentCalendarFragment();
		
		// Reload events for the current month after a short delay
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mViewPager != null) {
					final int position = mViewPager.getCurrentItem();
					// Month and position are read when the delayed task runs, so it reloads
					// whatever page is showing then.
					loadEventsUrl(mActiveMonth, position);
				}
			}
		}, 4000);
	}


	@Override
	public void onClick(View v) {
		// Falls back to now when no fragment has been touched yet; the adapter may also return
		// null, which the branches below check.
		Calendar selectedDay =  Calendar.getInstance();
		if (mActiveCalendarFragment != null ) {
			selectedDay = mActiveCalendarFragment.getAdapter().getSelectedDay();
		}

		switch (v.getId()) {
		case R.id.button_block_add: {
			if (mCalendarMode == MODE_NORMAL) {
				startCreateOutfitActivity(this,
						(selectedDay != null) ? selectedDay.getTime() : new Date());
 			} else if (mExtraOutfitID != -1) {
				final Intent intent = new Intent(
						this, OutfitCreate_EditActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("outfit_id", mExtraOutfitID);
				intent.putExtra("date", selectedDay.getTime());

				startActivity(intent);
			} else {
				// Outside MODE_NORMAL without an outfit, the selected date goes back to the caller
				// as a result and this screen closes.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("date", selectedDay.getTime());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			break;
		}
		case R.id.tv_today: {
			if (selectedDay == null) selectedDay = Calendar.getInstance();
			// The selected day is both the dialog's start date and its tag, which onDateSet
			// compares with the picked date.
			final DialogDateFragment dateDialog = DialogDateFragment
					.newInstance(selectedDay.getTime(),
							selectedDay.getTime());
			dateDialog.setDelegate(this);
			dateDialog.show(getSupportFragmentManager(), "dialog_date");
			break;
		}
		default:
			break;
		}
	}
	
	CalendarFragment.CalendarFragmentCallbacks mCalendarCallbacks = new CalendarFragment.CalendarFragmentCallbacks() {
		@Override
		public void onCalendarDayClick(CalendarFragment fragment,
				CalendarDay2 clickedDay) {

			// Recorded first so refreshCurrentCalendarFragment and onClick use this fragment even
			// if the click is ignored below.
			mActiveCalendarFragment = fragment;

			// Cells from the neighbouring months shown on the page are ignored; only days of the
			// fragment's own month change the selection.
			if (Utils.isSameMonth(fragment.getMonth(), clickedDay.getDay())) {
				fragment.getAdapter().setSelectedDay(clickedDay.getDay());
				fragment.getAdapter().notifyDataSetChanged();
				populateOutfitsForDate(fragment.getAdapter().getSelectedDay());
				updateButtonText(clickedDay);
				updateWeatherInfo(clickedDay);
			}
		}

        @Override
        public void prepareCalendarData(CalendarFragment fragment) {
            final Calendar month = fragment.getMonth();
            final ArrayList<CalendarDay2> calendarDays = fragment.getCalendarDays();
            // Every day of the page is flagged by checking whether its yyyy-MM-dd string is among
            // the month's event dates; the flag is reset for each day before the check.
            ArrayList<String> eventDates = getEventDates(month);

            // Prepare calendar data
            boolean hasEvents = true;
            for (CalendarDay2 calendarDay : calendarDays) {
                hasEvents = false;

                final String strCurrentDate = DateFormat.format(
                        "yyyy-MM-dd", calendarDay.getDay()).toString();


                if ((eventDates != null)
                        && eventDates.contains(strCurrentDate)) {

                    // Mark the day as having events
                    hasEvents = true;
                }
                calendarDay.setHasEvent(hasEvents);
            }

            Calendar today = Calendar.getInstance();
            // Selection order: a forced day in this month wins and is used up; otherwise an
            // existing selection is kept; otherwise the active fragment's selection is copied when
            // it lies in the current month and that fragment shows this month; otherwise today for
            // the current month, else day 1.
            if ((mForceSelectedDay != null) && (Utils.isSameMonth(mForceSelectedDay, month))) {
                fragment.getAdapter().setSelectedDay(mForceSelectedDay);
                mForceSelectedDay = null;
            }
            // Mark today's calendar item
            else if (fragment.getAdapter().getSelectedDay() == null) {
                if ((mActiveCalendarFragment != null) && (mActiveCalendarFragment.getAdapter() != null)
                        && (mActiveCalendarFragment.getAdapter().getSelectedDay() != null)
                        && Utils.isSameMonth(mActiveCalendarFragment.getAdapter().getSelectedDay(), today)
                        && Utils.isSameMonth(mActiveCalendarFragment.getMonth() , month)) {
                    fragment.getAdapter().setSelectedDay(mActiveCalendarFragment.getAdapter().getSelectedDay());
                } else {
                    if (Utils.isSameMonth(month, today)) {
                        fragment.getAdapter().setSelectedDay(today);
                    } else {
                        // Cloned so the fragment's month Calendar is not changed when its day is
                        // set to 1.
                        Calendar tmpMonth = (Calendar) month.clone();
                        tmpMonth.set(Calendar.DAY_OF_MONTH, 1);

                        fragment.getAdapter().setSelectedDay(tmpMonth);
                    }
                }
            }
        }
	};

    private void processDelete(EventDetailsModel event) {
        // Offline, the delete does nothing and no loading view appears; otherwise the loading view
        // shown here is hidden by either response branch.
        if ((event != null) && NetworkHelper.isOnline(this)) {

            showLoading(getString(R.string.processing));

            // Sends DELETE to the check-ins service with the event id appended to the path.
            final HttpRequest request = new HttpRequest(StyliticsCommon.Services.CHECKINS.url + "/" + event.getId());
            request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);

            request.setParameter("auth_token", mApplication.getUserToken());
            try {

                final Calendar cal = Calendar.getInstance();
                cal.setTime(event.getDate());

                // The event rides along as the tag so the response can delete the same row
                // locally.
                final NetworkHelper networkHelper = new NetworkHelper(new CalendarNetworkCallbacks(cal,
                        mViewPager.getCurrentItem(), event));
                networkHelper.loadURLString(request, REQUEST_DELETE_CHECKIN);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
    }
	
	DialogConfirmFragment.DialogConfirmCallbacks mConfirmDeleteCallbacks = new DialogConfirmFragment.DialogConfirmCallbacks() {

        @Override
        public void onPositiveClick(String tag, Object extraData) {
            // The instanceof check also rejects null, so only event data reaches processDelete.
            if ((extraData != null) && (extraData instanceof EventDetailsModel)) {
                final EventDetailsModel event = (EventDetailsModel) extraData;
                processDelete(event);
            }
        }

        @Override
        public void onNegativeClick(String tag, Object extraData) {

        }

    };


	/**
	 * One instance per request; it remembers which month and pager position the request was for,
	 * plus an optional tag.
	 */
	private class CalendarNetworkCallbacks implements
			NetworkHelper.NetworkHelperCallbacks {

		private Calendar mDate;
		private int mFragmentPosition;
		private Object mTag;

		public CalendarNetworkCallbacks(Calendar date, int fragmentPosition) {
			// Cloned so later changes to the caller's Calendar do not affect the month check.
			this.mDate = (Calendar) date.clone();
			this.mFragmentPosition = fragmentPosition;
		}

		public CalendarNetworkCallbacks(Calendar date, int fragmentPosition, Object tag) {
			this.mDate = (Calendar) date.clone();
			this.mFragmentPosition = fragmentPosition;
			this.mTag = tag;
		}

		/**
		 * After setDate has rebuilt the window, the same position can hold another month; the
		 * refresh happens only if the page there still shows mDate's month.
		 */
		private void checkAndRefreshCalendarFragment() {
			final CalendarFragment fragment = mPagerAdapter
					.getFragment(mFragmentPosition);

			if ((fragment != null)
					&& Utils.isSameMonth(mDate, fragment.getMonth())) {
				refreshCalendarFragment(fragment);
			}
		}

		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId,
				Object tag) {

			if (serviceId == REQUEST_OUTINGS_FOR_MONTH) {

				mPbLoading.setVisibility(View.GONE);

				try {
					// Deleting the month and saving the new events share one transaction, so if
					// anything fails before setTransactionSuccessful, endTransaction rolls back
					// the deletion too and the stored month stays as it was.
					mDbHelper.getDb().beginTransaction();

					final JSONArray items = object.getJSONArray("data");

					// cleanup
					try {
						// The percent sign is not a pattern letter and is copied as is, giving
						// year, dash, month, dash, %, which LIKE uses to match every event stored
						// in that month.
						final java.text.DateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-%",
								StyliticsCommon.DEFAULT_LOCALE);
						final String yearMonthPattern = formatter.format(mDate
								.getTime());

						mDbHelper.getDb().delete("event",
								"event_datetime LIKE ?",
								new String[] { yearMonthPattern });
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// process objects
					for (int i = 0; i < items.length(); i++) {
						final JSONObject itemObj = items.getJSONObject(i);

						mDbHelper.saveEvent(itemObj);
					}

					// commit all events
					mDbHelper.getDb().setTransactionSuccessful();

					// Runs before endTransaction in the finally block.
					checkAndRefreshCalendarFragment();

				} catch (Exception e) {
					e.printStackTrace();

					// A missing data array or a failing save is handled like a failed request for
					// the outings id.
					onConnectionFailed(null, REQUEST_OUTINGS_FOR_MONTH, null);
				} finally {
					mDbHelper.getDb().endTransaction();
				}
			} else if (serviceId == REQUEST_DELETE_CHECKIN) {

				// Hidden first, so the processing view closes whatever the response holds.
				hideLoading();

				final EventDetailsModel outfit = ((mTag != null)
						&& (mTag instanceof EventDetailsModel)) ? (EventDetailsModel) mTag
						: null;

				try {

					// The local row is removed only when the server answers deleted true and the
					// tag is the event; any other answer leaves the list unchanged.
					if ((object != null) && (outfit != null)
							&& !object.isNull("deleted")
							&& object.getBoolean("deleted")) {
						mDbHelper.getDb().delete("event", "_id= ?",
								new String[] { "" + outfit.getId() });

						checkAndRefreshCalendarFragment();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj,
				Integer serviceId, Object tag) {

			// The shared handler gets the first chance; only if it returns false is the loading
			// view hidden or the delete error toast shown.
			if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
				if (serviceId == REQUEST_OUTINGS_FOR_MONTH) {

					mPbLoading.setVisibility(View.GONE);
				} else if (serviceId == REQUEST_DELETE_CHECKIN) {
					hideLoading();
					Toast.makeText(CalendarActivity2.this,
							"Error deleting checkin", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// New sync code
	//
	// ///////////////////////////////////////////////////////////////////

	private static final int RC_SIGN_IN = 0;

	// Network request ids
	private static final int REQUEST_CALENDAR_SYNC_START = 0xAA;
	/**
	 * START + 1 keeps the two sync request ids distinct.
	 */
	private static final int REQUEST_CALENDAR_SYNC_STOP = REQUEST_CALENDAR_SYNC_START + 1;

	private void initSyncButton() {
		// Clears the title bar's action container and makes it a visible vertical column 75 dp
		// wide, converted to pixels, for the views updateSyncButtons adds.
		int containerWidth = (int) Utils.convertDpToPixel(75, this);
		getResources().getDimensionPixelSize(
				R.dimen.general_spacing);

		mTitleBar.getActionContainer().removeAllViews();

		LinearLayout.LayoutParams lpActions = (LinearLayout.LayoutParams) mTitleBar.getActionContainer()
				.getLayoutParams();
		lpActions.width = containerWidth;
		mTitleBar.getActionContainer().setOrientation(LinearLayout.VERTICAL);

		mTitleBar.getActionContainer().setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the sync buttons in the room initSyncButton made, once: the status above, the button
	 * below, which starts syncing (the account pick) or stops it.
	 */
	private void updateSyncButtons() {
		if (mTvSync == null) {
			mTvSynced = new TextView(this);
			mTvSynced.setGravity(Gravity.CENTER);
			mTvSynced.setTextSize(11);
			mTvSync = new TextView(this);
			mTvSync.setGravity(Gravity.CENTER);
			mTvSync.setTextColor(getResources().getColor(R.color.text_purple_dark));
			mTvSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSyncing) {
						stopSyncing();
					} else {
						pickUserAccount();
					}
				}
			});
			mTitleBar.getActionContainer().addView(mTvSynced);
			mTitleBar.getActionContainer().addView(mTvSync);
		}
		// Texts follow mSyncing: SYNCED with STOP while syncing, NOT SYNCED with SYNC otherwise.
		mTvSynced.setText(mSyncing ? "SYNCED" : "NOT SYNCED");
		mTvSync.setText(mSyncing ? "STOP" : "SYNC");
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// RC_SIGN_IN returns after the consent screen and retries the code request;
		// RC_PICK_ACCOUNT stores the chosen account name, starts the code request and logs an
		// analytics event. Cancelled results do nothing.
		if (requestCode == RC_SIGN_IN) {
			if (responseCode == RESULT_OK) {
				getAndUseAuthTokenInAsyncTask();
			}
		} else if (requestCode == RC_PICK_ACCOUNT) {
			if (responseCode == RESULT_OK) {
				mUserEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				getAndUseAuthTokenInAsyncTask();				

				// log event tracking
				MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - SyncCalendar", new ArrayList<NameValuePair>());
			}
		}
	}

	private static final int RC_PICK_ACCOUNT = 1000;
	/**
	 * Static, so the chosen account name is shared by every instance of this activity and read by
	 * the background code request.
	 */
	private static String mUserEmail;

	private void pickUserAccount() {
		// Only Google accounts are offered; alwaysPromptForAccount is false.
		String[] accountTypes = new String[] { "com.google" };
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				accountTypes, false, null, null, null, null);
		startActivityForResult(intent, RC_PICK_ACCOUNT);
	}

	/**
	 * Volatile because it is written on the AsyncTask thread and read and cleared on other
	 * threads; empty means there is no code to invalidate.
	 */
	private static volatile String msLastToken = "";

	/**
	 * Requests a server auth code for the selected account and starts syncing with it.
	 */
	private void getAndUseAuthTokenBlocking() {
		String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

		// Asks for an offline server code for the web client id, limited to the Google Calendar
		// API scope.
		String SCOPE = "oauth2:server:client_id:"
				+ WEB_CLIENT_ID
				+ ":api_scope:https://www.googleapis.com/auth/calendar";

		String code = null;

		try {
			// Blocking call, which is why it runs inside getAndUseAuthTokenInAsyncTask instead of
			// on the UI thread.
			code = GoogleAuthUtil.getToken(this, mUserEmail, SCOPE);

			msLastToken = code;
		} catch (final GooglePlayServicesAvailabilityException playEx) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					playEx.getConnectionStatusCode(), this,
					1);
			dialog.show();
		} catch (IOException transientEx) {
			// network or server error, the call is expected to succeed if you try again later.
			// Don't attempt to call again immediately - the request is likely to
			// fail, you'll hit quotas or back-off.
			transientEx.printStackTrace();
		} catch (UserRecoverableAuthException e) {
			// Requesting an authorization code will always throw UserRecoverableAuthException on the
			// first call to GoogleAuthUtil.getToken because the user must consent to offline access
			// to their data. After consent is granted control is returned to your activity in
			// onActivityResult and the second call to GoogleAuthUtil.getToken will succeed.
			startActivityForResult(e.getIntent(), RC_SIGN_IN);
			// Returns without posting anything, so no failure toast appears while the consent
			// screen is open; onActivityResult restarts the request.
			return;
		} catch (GoogleAuthException authEx) {
			// Failure. The call is not expected to ever succeed so it should not be retried.
			authEx.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String authToken = code;

		// The outcome goes back to the UI thread: a code starts the sync, while null, left by
		// every failure except consent, shows the connection-problem toast.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (authToken != null) {
					startSyncing(authToken);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.connection_problem),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Runs getAndUseAuthTokenBlocking off the UI thread.
	 */
	void getAndUseAuthTokenInAsyncTask() {
		// The task returns nothing; success or failure is reported through the handler post inside
		// getAndUseAuthTokenBlocking.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getAndUseAuthTokenBlocking();
				return null;
			}
		};
		task.execute();
	}

	private void startSyncing(String authToken) {
		// Posts the server code under synchronization[code] together with the app's auth token;
		// the response comes back to this activity's onJSONReceived.
		HttpRequest request = new HttpRequest(
				StyliticsCommon.Services.CALENDAR_SYNC.url)
				.setParameter("auth_token",
						mApplication.getLoginData().getToken())
				.setParameter("synchronization[code]", authToken);
		request.setMethod(HttpRequest.REQUEST_METHOD.POST);

		try {
			new NetworkHelper(this).loadURLString(request,
					REQUEST_CALENDAR_SYNC_START);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void stopSyncing() {
		// The last code is copied and cleared, then invalidated with Google Play services on a
		// separate thread, since that call may block.
		if (!TextUtils.isEmpty(msLastToken)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String lastToken = msLastToken;
					msLastToken = "";
					GoogleAuthUtil.invalidateToken(getApplicationContext(),
							lastToken);
				}
			}).start();
		}

		// The backend DELETE is sent whether or not a code was held.
		HttpRequest request = new HttpRequest(
				StyliticsCommon.Services.CALENDAR_SYNC.url)
				.setParameter("auth_token",
						mApplication.getLoginData().getToken());
		request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);

		try {
			new NetworkHelper(this).loadURLString(request,
					REQUEST_CALENDAR_SYNC_STOP);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors whether the user's calendar is syncing; it sets the button texts and whether a click
	 * stops the sync or starts the account pick.
	 */
	private boolean mSyncing = false;

	// ///////////////////////////////////////////////////////////////
	//
	// // Get revised sync status of user
	//
	// //////////////////////////////////////////////////////////////

	private void loadUserData() {
		// Answered through this activity's onJSONReceived under USER_INFO.id.
		HttpRequest request = new HttpRequest(
				StyliticsCommon.Services.USER_INFO.url).setParameter(
				"auth_token", mApplication.getLoginData().getToken()).setParameter(
				"user_id", mApplication.getLoginData().getUserId());

		try {
			new NetworkHelper(this).loadURLString(request,
					StyliticsCommon.Services.USER_INFO.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
		if (serviceId == StyliticsCommon.Services.USER_INFO.id) {

			final UserModel user = UserModel.fromJson(object);
			// Only a user with a positive id replaces the logged user and updates the sync state.
			if (user.getId() > 0) {
				mApplication.setLoggedUser(user);

				mSyncing = user.isSyncingCalendar();

				updateSyncButtons();
			}
		} else if (serviceId == REQUEST_CALENDAR_SYNC_START) {

			// The polling timer starts whenever the response has a success key, whatever its
			// value; without the key nothing changes.
			if (object.has("success")) {
				try {
					mSyncing = object.getBoolean("success");
					mApplication.getLoggedUser().setSyncingCalendar(mSyncing);

					updateSyncButtons();

					// start refresh user data timer
					startRefreshUserDataTimer();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if (serviceId == REQUEST_CALENDAR_SYNC_STOP) {

			if (object.has("success")) {
				try {
					// Inverted: success true means syncing has stopped, so mSyncing becomes false;
					// the timer stops whenever the key is present.
					mSyncing = !object.getBoolean("success");
					mApplication.getLoggedUser().setSyncingCalendar(mSyncing);

					updateSyncButtons();

					// stop refresh user data timer
					stopRefreshUserDataTimer();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj,
			Integer serviceId, Object tag) {

		// After the shared handler, none of the three request ids gets extra handling here.
		if (processGeneralNetworkError(resultObj, serviceId, tag))
			return;

		if (serviceId == StyliticsCommon.Services.USER_INFO.id) {
		} else if (serviceId == REQUEST_CALENDAR_SYNC_START) {
		} else if (serviceId == REQUEST_CALENDAR_SYNC_STOP) {
		}
	}

	// //////////////////////////////////////////////////////////////
	//
	// Refresh user data timers/tasks
	//
	// //////////////////////////////////////////////////////////////

	private static final long REFRESH_USER_DATA_PERIOD = 60000;

	/** While syncing, the user's sync status is read again every minute. */
	private void startRefreshUserDataTimer() {
		// Any earlier timer is stopped first so only one keeps polling; the first run comes after
		// one period, not at once.
		stopRefreshUserDataTimer();
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the request is posted back to the
				// UI thread through the handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loadUserData();
					}
				});
			}
		}, REFRESH_USER_DATA_PERIOD, REFRESH_USER_DATA_PERIOD);
	}

	private void stopRefreshUserDataTimer() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			// Set to null so a second stop does nothing and a later start creates a new Timer.
			mRefreshTimer = null;
		}
	}
}
