/*
 * Shows two horizontal carousels of looks, street-style and community, either as a general
 * inspiration feed (when getUserId_2 returns 0) or as one user's saved looks. On start
 * LoadDataTask reads cached looks from the local database. When a feed has nothing cached, it
 * requests that feed over the network, and onThreadDataReceived parses the JSON array reply,
 * rewrites the cached rows inside a transaction and posts the new lists to mHandler. Each list is
 * kept twice, a full original and a filtered copy that populateData rebuilds from the current
 * search term and filter bar selection before notifying the adapters and re-centering. Typed
 * search input is debounced through SearchRunnable, and pull-to-refresh re-requests the feeds.
 */
package net.valvarex.android.stylitics.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ItemDecoration;
import android.support.v7.widget.RecyclerView.State;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.adapter.CommunityRecyclerAdapter;
import net.valvarex.android.stylitics.adapter.IRecyclerAdapterCallbacks;
import net.valvarex.android.stylitics.adapter.StylesRecyclerAdapter;
import net.valvarex.android.stylitics.custom.FilterBarTab;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.OutfitFilterBar;
import net.valvarex.android.stylitics.custom.OutfitFilterBar.FilterBarCallbacks;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ILook;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.StreetStyleModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.network.NetworkHelper.NetworkHelperCallbacks;
import net.valvarex.android.stylitics.network.NetworkHelper.NetworkHelperThreadCallbacks;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.RecyclerPauseOnScroll;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLookBookActivity extends BaseActivity implements
		OnClickListener, NetworkHelperCallbacks,
		NetworkHelperThreadCallbacks, OnRefreshListener, IRecyclerAdapterCallbacks {

	/**
	 * Full set of street-style looks last loaded from the database or network; it is never shown
	 * directly and only serves as the source that populateData filters.
	 */
	private ArrayList<StreetStyleModel> mStreetStylelookItemsOriginal = new ArrayList<StreetStyleModel>();
	/**
	 * Filtered street-style looks that are displayed. populateData clears and refills this same
	 * object rather than reassigning it, since this is the object handed to the styles adapter
	 * constructor in init.
	 */
	private ArrayList<StreetStyleModel> mStreetStylelookItems = new ArrayList<StreetStyleModel>();

	private ArrayList<OutfitModel> mCommunityLookItemsOriginal = new ArrayList<OutfitModel>();
	/**
	 * Filtered community looks that are displayed; like the street-style copy, it stays the same
	 * object passed to its adapter and is refilled in place.
	 */
	private ArrayList<OutfitModel> mCommunityLookItems = new ArrayList<OutfitModel>();

	private TextView mTvStreetStyleLooks;
	private TextView mTvCommunityLooks;
	private TextView mTvEmpty;

	private View mPbLoading;
	private Handler mHandler;
	/**
	 * Shared helper for street-style and saved-look requests; with this activity as its thread
	 * delegate, replies come back through onThreadDataReceived.
	 */
	private NetworkHelper mNetworkHelperThread;

	private SwipeRefreshLayout mRefreshLayout;

	protected OutfitFilterBar mFilterBar;

	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565();

	private RecyclerView mStylesRecycler;
	private RecyclerView mCommunityRecycler;
	private StylesRecyclerAdapter mStylesRecyclerAdapter;
	private CommunityRecyclerAdapter mCommunityRecyclerAdapter;
	private LinearLayoutManager mStylesLayoutManager;
	private LinearLayoutManager mCommunityLayoutManager;
	/**
	 * Left padding for the first item and right padding for the last, so the end items can sit in
	 * the middle of the screen; computed in onCreate from the screen width.
	 */
	private int mStylesOffsetToCenter = 0;
	private int mCommunityOffsetToCenter = 0;
	private int mRecyclerPadding = 0;

	private boolean mRestoringFromSavedState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lookbook content is inflated into the overlapping main layout, and every
		// findViewById in init and initForUser depends on it, so this must come first.
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_lookbook_inc);

		// When no user is logged in, none of the views, the handler or the adapters are set up, so
		// most other methods here must not run; refreshData checks the same condition.
		if (mApplication.isLoggedIn()) {
			if (savedInstanceState != null) mRestoringFromSavedState = true;

			mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_search));
			mTitleBar.initSearchBarView();
			mTitleBar.getSearchBar().getSearchField().addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Debounce: each edit cancels the pending search and reschedules it 700 ms
					// later, so populateData runs once typing pauses. One runnable instance is
					// reused, so only the latest string is ever searched.
					mHandler.removeCallbacks(mSearchRunnable);
					mSearchRunnable.setSearchString(s.toString());
					mHandler.postDelayed(mSearchRunnable, 700);
				}
			});

			Point screenDimens = Utils.getScreenDimensions(this);
			mRecyclerPadding = getResources().getDimensionPixelSize(R.dimen.general_spacing_correction);
			// Offset that puts an end item in the middle of the screen, minus twice the correction
			// padding. Example: a 1080 px screen, a 600 px item and 10 px padding give (1080 -
			// 600) / 2 - 20 = 220 px.
			mStylesOffsetToCenter = (screenDimens.x - StylesRecyclerAdapter.getItemWidth(this)) / 2 - mRecyclerPadding * 2;
			mCommunityOffsetToCenter = (screenDimens.x - CommunityRecyclerAdapter.getItemWidth(this)) / 2 - mRecyclerPadding * 2;

			init();
			initForUser();
		}
	}

	private void initForUser() {
		// User id 0 means the general inspiration screen with a button to the saved looks; any
		// other id shows that user's saved looks with the button hidden.
		if (getUserId_2() == 0) {
			mTitleBar.setTitle("Inspiration");
			mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
			mTitleBar.showBack(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleResideMenu();
				}
			});

			TextView btnSavedLooks = (TextView) findViewById(R.id.button_block_add);
            btnSavedLooks.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSingleActivity(MyLooksActivity.class);
                }
            });
        } else {
            mTitleBar.setTitle("Saved Looks");
            mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
            mTitleBar.showBack(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleResideMenu();
                }
            });

            findViewById(R.id.button_block_add).setVisibility(View.GONE);

            // remove extra padding
            ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
            scroll.setPadding(0, scroll.getPaddingTop(), 0, 0);
        }
    }

    @SuppressLint("ResourceAsColor")
	private void init() {
		// Pan the window rather than resize it when the keyboard opens for the search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Init Filter Bar:
		mFilterBar = (OutfitFilterBar) findViewById(R.id.filterbar);
		mFilterBar.setEventsEntriesContainer((ListView) findViewById(R.id.filter_bar_lv_events_container),
				(FrameLayout) findViewById(R.id.filter_bar_lv_events_wrap),
				findViewById(R.id.filterbar_close));
		// Refilters only when the selection actually changed, then logs which filter tabs are set
		// to something other than all.
		mFilterBar.setDelegate(new FilterBarCallbacks() {
			@Override
			public void onApplyFilter(FilterBarTab tab) {
				if (mFilterBar.selectedItemsChanged()) {
					populateData();
					checkIfFilterIsApplied();
				}
			}
		});

		// With JSON delivery skipped, replies are handled as raw bytes in onThreadDataReceived,
		// and onJSONReceived is left empty.
		mNetworkHelperThread = new NetworkHelper(this);
		mNetworkHelperThread.setThreadDelegate(this);
		mNetworkHelperThread.setSkipJSONReceived(true);

		// Created on the thread running onCreate, so every runnable posted to it later touches the
		// lists and views on that thread.
		mHandler = new Handler();

		mTvStreetStyleLooks = (TextView) findViewById(R.id.tv_street_style);
		mTvCommunityLooks = (TextView) findViewById(R.id.tv_community);

		mPbLoading = findViewById(R.id.progress_loading);
		mTvEmpty = (TextView) findViewById(android.R.id.empty);
		mStylesRecycler = (RecyclerView) findViewById(R.id.recycler_view_styles);
		mStylesRecycler.setHasFixedSize(true); // reduces excessive layout requests
		mStylesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mStylesRecycler.setLayoutManager(mStylesLayoutManager);
		mStylesRecyclerAdapter = new StylesRecyclerAdapter(mStreetStylelookItems, this, mImageOptions);
		mStylesRecycler.setAdapter(mStylesRecyclerAdapter);

		RecyclerPauseOnScroll recyclerPauseStyles = new RecyclerPauseOnScroll(ImageLoader.getInstance(), true, false);
		mStylesRecycler.setOnScrollListener(recyclerPauseStyles);

		mStylesRecycler.addItemDecoration(new ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Only the first and last children get extra space. A single item is position 0
				// and takes only the left offset, because the itemCount > 1 check keeps the
				// last-item branch from also applying.
				int itemCount = parent.getAdapter().getItemCount();
				int position = parent.getChildPosition(view);

				if (position == 0) {
					outRect.left = mStylesOffsetToCenter;
				} else if (itemCount > 1 && position == (itemCount - 1)) {
					outRect.right = mStylesOffsetToCenter;
				}
			}
		});

		mCommunityRecycler = (RecyclerView) findViewById(R.id.recycler_view_community);
		mCommunityRecycler.setHasFixedSize(true); // reduces excessive layout requests
		mCommunityLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mCommunityRecycler.setLayoutManager(mCommunityLayoutManager);
		mCommunityRecyclerAdapter = new CommunityRecyclerAdapter(mCommunityLookItems, this, mImageOptions);
		mCommunityRecycler.setAdapter(mCommunityRecyclerAdapter);

		RecyclerPauseOnScroll recyclerPauseCommunity = new RecyclerPauseOnScroll(ImageLoader.getInstance(), true, false);
		mCommunityRecycler.setOnScrollListener(recyclerPauseCommunity);

		// Same end offsets as the styles carousel, computed from the community item width.
		mCommunityRecycler.addItemDecoration(new ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
				super.getItemOffsets(outRect, view, parent, state);
				int itemCount = parent.getAdapter().getItemCount();
				int position = parent.getChildPosition(view);

				if (position == 0) {
					outRect.left = mCommunityOffsetToCenter;
				} else if (itemCount > 1 && position == (itemCount - 1)) {
					outRect.right = mCommunityOffsetToCenter;
				}
			}
		});

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		mRefreshLayout.setOnRefreshListener(this);
		GestureSwipeRefreshLayout.initDefaultsBigHeight(mRefreshLayout);

		// Loading starts only after the adapters and the refresh layout exist, because
		// LoadDataTask posts work that uses them.
		new LoadDataTask().execute();
	}

	/**
	 * Search term applied by populateData, or null for no search.
	 */
	private String mCurSearch;
	/**
	 * True once a term of two or more characters has been applied since the search button was last
	 * pressed; it decides whether SearchRunnable lets populateData re-center.
	 */
	private boolean mSearchChanged = false;
	private SearchRunnable mSearchRunnable = new SearchRunnable(null);

	private class SearchRunnable implements Runnable {
		private volatile String mSearchString;

		public SearchRunnable (String searchString) {
			setSearchString(searchString);
		}

		private void setSearchString(String searchString) {
			mSearchString = searchString;
		}

		@Override
		public void run() {
			// Terms shorter than two characters clear the search, so deleting down to one letter
			// shows everything again. For example, "a" sets mCurSearch to null, while "ab" filters
			// and is logged to Mixpanel.
			if (mSearchString != null && mSearchString.length() > 1) {
				mCurSearch = mSearchString;

				mSearchChanged = true;

				// Mixpanel
				ArrayList<NameValuePair> mixPanelProps = new ArrayList<NameValuePair>();
				mixPanelProps.add(new BasicNameValuePair("search_term", mSearchString));
				MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Lookbook search", mixPanelProps);
			} else {
				mCurSearch = null;
			}

			// Until a real term has been searched, mForceCenter is cleared so this populateData
			// leaves the scroll positions alone; populateData sets it back to true afterwards.
			if (!mSearchChanged) {
				mForceCenter = false;
			}
			populateData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_btn1:
				// Opening the search bar resets mSearchChanged, so empty or one-letter input
				// afterwards does not re-center the carousels.
				mSearchChanged = false;
				mTitleBar.showSearchBar();
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds both shown lists from the originals, keeping a look only when its keywords match
	 * mCurSearch and it also passes the filter bar. Community looks that pass get their collage
	 * items prepared with the login token before being added.
	 */
	public void populateData() {
		mStreetStylelookItems.clear();
		for (StreetStyleModel lookModel : mStreetStylelookItemsOriginal) {
			if (OutfitFilterBar.matchSearch(lookModel.getKeywords(), mCurSearch)
					&& OutfitFilterBar.matchOutfitFilter(mFilterBar, lookModel)) {
				mStreetStylelookItems.add(lookModel);
			}
		}

		mCommunityLookItems.clear();
		for (OutfitModel lookModel : mCommunityLookItemsOriginal) {
			if (OutfitFilterBar.matchSearch(lookModel.getKeywords(), mCurSearch)
					&& OutfitFilterBar.matchOutfitFilter(mFilterBar, lookModel)) {
				OutfitModel.setClosetItemsForCollage(lookModel, true,
						mApplication.getLoginData().getToken());

				mCommunityLookItems.add(lookModel);
			}
		}

		mStylesRecyclerAdapter.notifyDataSetChanged();
		mCommunityRecyclerAdapter.notifyDataSetChanged();
		// Scrolls to the middle item (7 looks give position 3) with the centering offset. The flag
		// is then reset to true, so a caller that clears it skips centering for one call only.
		if (mForceCenter) {
			mStylesLayoutManager.scrollToPositionWithOffset(mStreetStylelookItems.size() / 2, mStylesOffsetToCenter);
			mCommunityLayoutManager.scrollToPositionWithOffset(mCommunityLookItems.size() / 2, mCommunityOffsetToCenter);
		}
		mForceCenter = true;

		emptyCheck();
	}

	/**
	 * Shows or hides each carousel and its heading by its own item count, then shows the empty
	 * view only when both are empty.
	 */
	private void emptyCheck() {
		if (mStylesRecyclerAdapter.getItemCount() > 0) {
			mStylesRecycler.setVisibility(View.VISIBLE);
			mTvStreetStyleLooks.setVisibility(View.VISIBLE);
		} else {
			mStylesRecycler.setVisibility(View.GONE);
			mTvStreetStyleLooks.setVisibility(View.GONE);
		}

		if (mCommunityRecyclerAdapter.getItemCount() > 0) {
			mCommunityRecycler.setVisibility(View.VISIBLE);
			mTvCommunityLooks.setVisibility(View.VISIBLE);
		} else {
			mCommunityRecycler.setVisibility(View.GONE);
			mTvCommunityLooks.setVisibility(View.GONE);
		}

		if (mStylesRecyclerAdapter.getItemCount() == 0 && mCommunityRecyclerAdapter.getItemCount() == 0) {
			mTvEmpty.setText(getString(R.string.no_results));
			mTvEmpty.setBackgroundResource(R.drawable.img_no_saved_looks);
			mTvEmpty.setVisibility(View.VISIBLE);
			// On the logged-in user's own page with nothing loaded at all, the message says no
			// looks are saved rather than no results.
			if (getUserId_2() == mApplication.getLoginData().getUserId()) {
				if (mStreetStylelookItemsOriginal.size() == 0 && mCommunityLookItemsOriginal.size() == 0) {
					mTvEmpty.setText("No saved looks yet.");
				}
			}
		} else {
			mTvEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Whose looks to show: 0 for the general feeds, otherwise a user id used for database rows,
	 * deletions and the detail screens.
	 */
	public abstract long getUserId_2();

	private void loadStreetStyles() {
		// All three loaders build the same request shape, auth token plus refresh=true; the
		// service id selects the parsing branch in onThreadDataReceived.
		HttpRequest request = new HttpRequest(Services.STREETSTYLES.url)
				.setParameter("auth_token", mApplication.getLoginData().getToken())
				.setParameter("refresh", true);
		try {
			mNetworkHelperThread.loadURLString(request, Services.STREETSTYLES.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void loadCommunityOutfits() {
		HttpRequest request = new HttpRequest(Services.COMMUNITY_OUTFITS.url)
				.setParameter("auth_token", mApplication.getLoginData().getToken())
				.setParameter("refresh", true);
		try {
			// Uses its own NetworkHelper, configured like mNetworkHelperThread, instead of the
			// shared one, so this request does not go through the helper that loadStreetStyles
			// uses at the same time.
			NetworkHelper networkHelper = new NetworkHelper(this);
			networkHelper.setThreadDelegate(this);
			networkHelper.setSkipJSONReceived(true);
			networkHelper.loadURLString(request, Services.COMMUNITY_OUTFITS.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void loadSavedLooks() {
		HttpRequest request = new HttpRequest(Services.SAVED_LOOKS.url)
				.setParameter("auth_token", mApplication.getLoginData().getToken())
				.setParameter("refresh", true);
		try {
			mNetworkHelperThread.loadURLString(request, Services.SAVED_LOOKS.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void checkIfFilterIsApplied() {
		// Reads only the first selected item of each tab, so each tab needs at least one
		// selection. A value of "all", in any letter case, is logged as 0 (not filtered) and
		// anything else as 1.
		String filterEvents = (String) (mFilterBar.getSelectedEvent().get(0)).getValue();
		String filterTemp = (String) (mFilterBar.getSelectedTemp().get(0)).getValue();
		String filterWeather = (String) (mFilterBar.getSelectedWeather().get(0)).getValue();

		// Mixpanel
		ArrayList<NameValuePair> mixPanelProps = new ArrayList<NameValuePair>();
		mixPanelProps.add(new BasicNameValuePair("Occasion", filterEvents.equalsIgnoreCase("all") ? "0" : "1"));
		mixPanelProps.add(new BasicNameValuePair("Temperature", filterTemp.equalsIgnoreCase("all") ? "0" : "1"));
		mixPanelProps.add(new BasicNameValuePair("Weather", filterWeather.equalsIgnoreCase("all") ? "0" : "1"));
		MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Lookbook applied filter", mixPanelProps);
	}

	@Override
	public void onThreadDataReceived(final ByteArrayBuffer bab, final Integer serviceId, final Object tag) {
		// Three reply formats: saved looks wrap each look in "savable" with a "savable_type",
		// while the street-style and community feeds are plain arrays of looks.
		if (serviceId == Services.SAVED_LOOKS.id) {
			try {
				// Cached rows for this user are deleted and rewritten within one transaction; only
				// reaching setTransactionSuccessful marks it to commit before finally ends it.
				mDbHelper.getDb().beginTransaction();
				mDbHelper.deleteLooks(getUserId_2());

				ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
				JsonFactory f = JacksonHelper.getMappingFactory();
				JsonParser jp = f.createParser(bab.toByteArray());

				JsonToken current = jp.nextToken();
				if (current != JsonToken.START_ARRAY) {
					System.out.println("Error: root should be array: quiting.");
					// Returning here still runs finally, which ends the transaction without
					// setTransactionSuccessful and hides the loading indicators.
					return;
				}

				final ArrayList<StreetStyleModel> streetStyleLooks = new ArrayList<StreetStyleModel>();
				final ArrayList<OutfitModel> communityLooks = new ArrayList<OutfitModel>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					JSONObject obj = mapper.readValue(jp, JSONObject.class);
					JSONObject savalbe = obj.has("savable") ? obj.getJSONObject("savable") : null;
					String type = obj.has("savable_type") ? obj.getString("savable_type") : null;
					// Entries missing either key are skipped. Types other than Streetstyle or
					// Outfit are still saved to the database but added to neither list.
					if (savalbe != null && type != null) {
						if ("Streetstyle".equalsIgnoreCase(type)) {
							streetStyleLooks.add(StreetStyleModel.fromJson(savalbe));
						} else if ("Outfit".equalsIgnoreCase(type)) {
							communityLooks.add(OutfitModel.fromJson(savalbe));
						}

						mDbHelper.saveLook(savalbe, type, getUserId_2(), false);
					}
				}
				jp.close();
				System.out.println("------- received street style looks size: " + streetStyleLooks.size());
				System.out.println("------- received community looks size: " + communityLooks.size());

				// The parsed lists are final locals handed across; the fields and views are
				// changed only inside the posted runnable.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mStreetStylelookItemsOriginal.clear();
						mStreetStylelookItemsOriginal.addAll(streetStyleLooks);

						mCommunityLookItemsOriginal.clear();
						mCommunityLookItemsOriginal.addAll(communityLooks);

						populateData();

						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});

				mDbHelper.getDb().setTransactionSuccessful();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				mDbHelper.getDb().endTransaction();

				// Posted on every path through this branch, including parse errors and the early
				// return, so the spinner and refresh indicator are turned off after any reply of
				// this type.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});
			}
		} else if (serviceId == Services.STREETSTYLES.id) {
			try {
				mDbHelper.getDb().beginTransaction();
				// Only this user's street-style rows are replaced, so cached community rows stay
				// in place.
				mDbHelper.deleteLooks(getUserId_2(), "Streetstyle");

				ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
				JsonFactory f = JacksonHelper.getMappingFactory();
				JsonParser jp = f.createParser(bab.toByteArray());

				JsonToken current = jp.nextToken();
				if (current != JsonToken.START_ARRAY) {
					System.out.println("Error: root should be array: quiting.");
					return;
				}

				final ArrayList<StreetStyleModel> streetStyleLooks = new ArrayList<StreetStyleModel>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					JSONObject obj = mapper.readValue(jp, JSONObject.class);
					streetStyleLooks.add(StreetStyleModel.fromJson(obj));

					mDbHelper.saveLook(obj, "Streetstyle", getUserId_2(), false);
				}
				jp.close();
				System.out.println("------- received street style looks size: " + streetStyleLooks.size());

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mStreetStylelookItemsOriginal.clear();
						mStreetStylelookItemsOriginal.addAll(streetStyleLooks);

						populateData();

						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});

				mDbHelper.getDb().setTransactionSuccessful();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				mDbHelper.getDb().endTransaction();

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});
			}
		} else if (serviceId == Services.COMMUNITY_OUTFITS.id) {
			try {
				mDbHelper.getDb().beginTransaction();
				// Only this user's community rows are replaced, so cached street-style rows stay
				// in place.
				mDbHelper.deleteLooks(getUserId_2(), "Outfit");

				ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
				JsonFactory f = JacksonHelper.getMappingFactory();
				JsonParser jp = f.createParser(bab.toByteArray());

				JsonToken current = jp.nextToken();
				if (current != JsonToken.START_ARRAY) {
					System.out.println("Error: root should be array: quiting.");
					return;
				}

				final ArrayList<OutfitModel> communityLooks = new ArrayList<OutfitModel>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					JSONObject obj = mapper.readValue(jp, JSONObject.class);
					communityLooks.add(OutfitModel.fromJson(obj));

					mDbHelper.saveLook(obj, "Outfit", getUserId_2(), false);
				}
				jp.close();
				System.out.println("------- received community looks size: " + communityLooks.size());

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCommunityLookItemsOriginal.clear();
						mCommunityLookItemsOriginal.addAll(communityLooks);

						populateData();

						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});

				mDbHelper.getDb().setTransactionSuccessful();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				mDbHelper.getDb().endTransaction();

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mPbLoading.setVisibility(View.GONE);
						mRefreshLayout.setRefreshing(false);
					}
				});
			}
		}
	}

	@Override
	public void onJSONReceived(
			JSONObject object,
			Integer serviceId,
			Object tag) {
	}

	@Override
	public void onConnectionFailed(
			AsyncURLConnectionResult resultObj,
			Integer serviceId,
			Object tag) {
		// If the base class does not handle the error itself, the indicators are stopped and the
		// empty state is rechecked for whatever is currently listed.
		if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
			mPbLoading.setVisibility(View.GONE);
			mRefreshLayout.setRefreshing(false);
			emptyCheck();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh fetches both feeds for the general screen, or the single saved-looks
		// list otherwise; results arrive in onThreadDataReceived.
		if (getUserId_2() == 0) {
			loadStreetStyles();
			loadCommunityOutfits();
		} else {
			loadSavedLooks();
		}
	}

	/**
	 * When true, the next populateData scrolls both carousels to their middle items.
	 */
	private boolean mForceCenter = true;

	@Override
	public void update(Observable observable, Object data) {
		// Only changes to the look table, while a user id is set, mark the screen for a reload.
		if (data instanceof DbChangeMessage
				&& mApplication.getLoginData().getUserId() > 0
				&& ((DbChangeMessage) data).getTableName().equals("look")) {
			setForceRefreshData(true);
		}
	}

	@Override
	public void refreshData() {
		if (mApplication.isLoggedIn()) {
			// A reload keeps the current scroll positions instead of jumping to the middle.
			mForceCenter = false;
			new LoadDataTask().execute();
		}
	}

	@Override
	public void onItemClicked(Adapter adapter, View view, int position) {
		// position indexes the filtered list. The ids of all currently shown looks are passed in
		// display order, along with the user id.
		if (adapter instanceof StylesRecyclerAdapter) {
			ArrayList<Long> itemIds = new ArrayList<Long>();
			for (StreetStyleModel lm : mStreetStylelookItems) {
				itemIds.add(lm.getId());
			}

			Intent intent = new Intent(this, StreetStyleDetailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("item_id", mStreetStylelookItems.get(position).getId());
			intent.putExtra("item_ids", itemIds);
			intent.putExtra("user_id", getUserId_2());
			startActivity(intent);
		} else if (adapter instanceof CommunityRecyclerAdapter) {
			ArrayList<Long> itemIds = new ArrayList<Long>();
			for (OutfitModel lm : mCommunityLookItems) {
				itemIds.add(lm.getId());
			}

			Intent intent = new Intent(this, CommunityLookDetailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("outfit_id", mCommunityLookItems.get(position).getId());
			intent.putExtra("outfit_ids", itemIds);
			intent.putExtra("user_id", getUserId_2());
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open filter bar first; only a press with the bar closed leaves the
		// screen.
		if (mFilterBar != null && mFilterBar.isOpen()) {
			mFilterBar.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows the loading view, reads cached looks on a background thread, and hands the result to
	 * mHandler instead of using onPostExecute.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			mPbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Rows are selected by user id, for example "0" for the general feeds, and then split
			// into the two lists by their model type.
			final ArrayList<ILook> allLooks = mDbHelper.selectLooks(
					"user_id = ? ",
					new String[] { "" + getUserId_2() });

			final ArrayList<StreetStyleModel> streetStyleLooks = new ArrayList<StreetStyleModel>();
			final ArrayList<OutfitModel> communityLooks = new ArrayList<OutfitModel>();
			for (ILook look : allLooks) {
				if (look instanceof StreetStyleModel) {
					streetStyleLooks.add((StreetStyleModel) look);
				} else if (look instanceof OutfitModel) {
					communityLooks.add((OutfitModel) look);
				}
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// On the general screen each feed is judged on its own: cached looks are
					// shown, and an empty cache triggers that feed's network request. populateData
					// runs right away, so a cached feed appears while the other is still loading.
					if (getUserId_2() == 0) {
						if (streetStyleLooks.size() > 0) {
							mStreetStylelookItemsOriginal.clear();
							mStreetStylelookItemsOriginal.addAll(streetStyleLooks);
							mPbLoading.setVisibility(View.GONE);
						} else {
							loadStreetStyles();
						}

						if (communityLooks.size() > 0) {
							mCommunityLookItemsOriginal.clear();
							mCommunityLookItemsOriginal.addAll(communityLooks);
							mPbLoading.setVisibility(View.GONE);
						} else {
							loadCommunityOutfits();
						}

						populateData();
					} else {
						// For saved looks any cached row counts; an empty cache triggers a single
						// request for all saved looks.
						if (allLooks.size() > 0) {
							mStreetStylelookItemsOriginal.clear();
							mStreetStylelookItemsOriginal.addAll(streetStyleLooks);

							mCommunityLookItemsOriginal.clear();
							mCommunityLookItemsOriginal.addAll(communityLooks);

							populateData();
							mPbLoading.setVisibility(View.GONE);
						} else {
							loadSavedLooks();
						}
					}
				}
			});

			return null;
		}
	}
}
