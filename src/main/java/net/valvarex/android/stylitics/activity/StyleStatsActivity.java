/*
 * Builds a scrolling list of style, wearing and pricing statistics for the logged-in user from one
 * stats JSON response. It shows a cached copy first and fetches fresh data over the network. Each
 * prepare method turns part of the response into a section list stored under a key in
 * mMapListSections, and updateListSections flattens those sections, in insertion order, into
 * mListItems, which the adapter displays. onJSONReceived clears the sections before rebuilding and
 * saves the raw response to the cache table, while failures go through onConnectionFailed, which
 * may offer a retry dialog. mComplexCallback routes clicks on lock, big image and grid rows to
 * other screens, and database change messages set the force-refresh flag.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.StatBigImageItem;
import net.valvarex.android.stylitics.adapter.StatColorsItem;
import net.valvarex.android.stylitics.adapter.StatHeading1Item;
import net.valvarex.android.stylitics.adapter.StatHeading2Item;
import net.valvarex.android.stylitics.adapter.StatItemsGridItem;
import net.valvarex.android.stylitics.adapter.StatLockItem;
import net.valvarex.android.stylitics.adapter.StatStackImageItem;
import net.valvarex.android.stylitics.adapter.StatTableRowItem;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.StatTableRowForItem;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results arrive through NetworkHelperCallbacks, so onJSONReceived and onConnectionFailed
 * run for each request made with mNetworkHelper, tagged by service id.
 */
public class StyleStatsActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
	/**
	 * Rows handed to the adapter; only updateListSections clears and refills them, so the adapter
	 * keeps the same list instance.
	 */
	private ArrayList<IComplexListItem> mListItems = new ArrayList<IComplexListItem>();
	/**
	 * Maps section key to rows; LinkedHashMap keeps first insertion order, and putting an existing
	 * key replaces its rows without moving the section, which is how the male-user branch blanks
	 * trending sections in place.
	 */
	private LinkedHashMap<String, ArrayList<IComplexListItem>> mMapListSections = new LinkedHashMap<String, ArrayList<IComplexListItem>>();
	private ListView mLv;
	private LoadingView mLoading;
	private SwipeRefreshLayout mRefreshLayout;
	private ComplexListAdapter mAdapter;
	private NetworkHelper mNetworkHelper;
	/**
	 * Local count of closet items with a price, read in init and onResume; it gates the pricing
	 * section.
	 */
	private int mItemsWithPrice;
	/**
	 * Local closet item count, set only in onResume; zero sends wearing and pricing lock clicks to
	 * the closet screen instead.
	 */
	private int mItemsCount;
	
	/**
	 * View type ids 0 to 7 given to each list item, one per row kind; rows from several table
	 * sections share LIST_TYPE_TABLE_ROW.
	 */
	private final int LIST_TYPE_LOCK = 0;
	private final int LIST_TYPE_HEADING_1 = 1;
	private final int LIST_TYPE_HEADING_2 = 2;
	private final int LIST_TYPE_COLOR_BAR = 3;
	private final int LIST_TYPE_ITEMS_GRID = 4;
	private final int LIST_TYPE_TABLE_ROW = 5;
	private final int LIST_TYPE_BIG_IMAGE = 6;
	private final int LIST_TYPE_STACK_IMAGE = 7;
	
	/**
	 * Display options built from the empty_item_big drawable and shared by grid, big image and
	 * stack image rows.
	 */
	private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item_big);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view and list layout must be set before init, which looks up the list,
		// refresh layout and loading view by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.layout_listview);

		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Counts are reread on each resume because items may have been added or priced on other
		// screens; the notify only redraws the current rows, so the pricing gate changes only on
		// the next build.
		mItemsWithPrice = mDbHelper.selectClosetItemsWithPriceCount(mApplication.getLoginData().getUserId());
		mItemsCount = mDbHelper.selectClosetItemsCount(mApplication.getLoginData().getUserId());
		
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	private void init() {
		mTitleBar.setTitle("Style Stats");
		// The back slot shows the menu icon and toggles the reside menu instead of going back.
		mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
		mTitleBar.showBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleResideMenu();
			}
		});
		
		mNetworkHelper = new NetworkHelper(this);
		
		
		mLv = (ListView) findViewById(android.R.id.list);
		mLv.setDivider(null);
		// A transparent selector removes the pressed highlight from rows.
		mLv.setSelector(getResources().getDrawable(android.R.color.transparent));
		mAdapter = new ComplexListAdapter(this, mListItems, 10);
		
		// Top padding equals the title bar height so the first row starts below the overlapping
		// title bar; with clipToPadding off, rows still scroll through the padded area under it.
		mLv.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, getResources().getDimensionPixelSize(R.dimen.general_spacing));
		mLv.setClipToPadding(false);
		mLv.setAdapter(mAdapter);
		
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		// Pull-to-refresh reloads stats directly, without showing the full-screen loading view.
		GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadStats();
			}
		});
		
		mLoading = (LoadingView) findViewById(R.id.progress_loading);
		
		// Read before the cached build because preparePricingStats gates on this value and
		// onResume has not run yet.
		mItemsWithPrice = mDbHelper.selectClosetItemsWithPriceCount(mApplication.getLoginData().getUserId());
		
		// load saved cached data first if any
		GeneralCacheModel styleStatsCache = GeneralCacheModel.selectCache(mDbHelper, mApplication.getLoginData().getUserId(),
				"key_style_stats");
		
		JSONObject styleStatsObj = styleStatsCache.valueToJsonObject();
		// A null object means there is no usable cached response, so the loading view stays up
		// until the first network result.
		if (styleStatsObj != null) {
			// Sections are added in style, wearing, pricing order, which is their order on screen;
			// the map is still empty here, so no clear is needed.
			prepareStyleStats(styleStatsObj, StyliticsCommon.Services.STYLE_STATS.id, true);
			
			prepareWearingStats(styleStatsObj, StyliticsCommon.Services.STYLE_STATS.id);
			preparePricingStats(styleStatsObj, StyliticsCommon.Services.STYLE_STATS.id);
			updateListSections();
		} else {
			mLoading.setVisibility(View.VISIBLE);
		}
		// load fresh data
		if (styleStatsObj == null || styleStatsCache.getUpdateDate() == null 
				|| (System.currentTimeMillis() - styleStatsCache.getUpdateDate().getTime() >= 1 * 60 * 1000)) {
			// A fetch runs when there is no cached object, no update date, or the cache is at
			// least 60000 ms old; for example, a cache saved 45 s ago skips the request, and one
			// saved 90 s ago triggers it.
			loadStats();
		}		
		
	}
	
	private void loadStats() {
		// The service URL is a format string filled with the user id, and the token is sent as the
		// auth_token parameter.
		HttpRequest httpRequest = new HttpRequest(String.format(StyliticsCommon.Services.STYLE_STATS.url, mApplication.getLoginData().getUserId()));
		
		httpRequest.setParameter("auth_token", mApplication.getLoginData().getToken());

		try { 
			mNetworkHelper.loadURLString(httpRequest, StyliticsCommon.Services.STYLE_STATS.id);
		} catch (MalformedURLException e) { 
			e.printStackTrace();
			// A bad URL is reported as a failed connection with no result object, so the loading
			// view and refresh spinner are cleared just as for a network failure.
			onConnectionFailed(null, StyliticsCommon.Services.STYLE_STATS.id, null);
		}
	}

	@Deprecated
	private void loadClosetStats() {
		// Unlike loadStats, this uses getUserToken and an unformatted URL; its response goes to
		// the CLOSET_STATS branch of onJSONReceived.
		HttpRequest httpRequest = new HttpRequest(StyliticsCommon.Services.CLOSET_STATS.url);
		httpRequest.setParameter("auth_token", mApplication.getUserToken());

		try {
			mNetworkHelper.loadURLString(httpRequest, StyliticsCommon.Services.CLOSET_STATS.id);
		} catch (MalformedURLException e) { 
			onConnectionFailed(null, StyliticsCommon.Services.CLOSET_STATS.id, null);;
		}
	}
	
	private void updateListSections() {
		// An empty map leaves the previous rows on screen instead of blanking the list.
		if (mMapListSections.size() > 0) {
			mListItems.clear();
			// Rows are concatenated section by section in the map's insertion order; an empty
			// section adds nothing.
			for (ArrayList<IComplexListItem> tmpListItems : mMapListSections.values()) {
				mListItems.addAll(tmpListItems);
			}
			
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onJSONReceived(JSONObject obj, Integer serviceId, Object context) {
		if (serviceId == StyliticsCommon.Services.STYLE_STATS.id) {
			// Clearing first drops sections from the previous response, including lock sections,
			// so data no longer present disappears; it also resets section order to style,
			// wearing, pricing.
			mMapListSections.clear();
			prepareStyleStats(obj, serviceId, false);
			
			prepareWearingStats(obj, serviceId);
			preparePricingStats(obj, serviceId);
			updateListSections();

			// Both progress indicators are hidden whichever of them started the request.
			mLoading.setVisibility(View.GONE);
			mRefreshLayout.setRefreshing(false);

			// save into cached table/data
			GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoginData().getUserId(),
					"key_style_stats", obj.toString());
		} else if (serviceId == StyliticsCommon.Services.CLOSET_STATS.id) {
			// This branch does not clear the map, so the closet activity section is added after
			// any sections already present.
			prepareClosetStats(obj, serviceId);
			updateListSections();
			
			mLoading.setVisibility(View.GONE);
			mRefreshLayout.setRefreshing(false);
			// save into cached table/data
			GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoginData().getUserId(),
					"key_closet_stats", obj.toString());
		}
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object context) {
		// processGeneralNetworkError is tried first, and the failure is handled here only when it
		// returns false.
		if (!processGeneralNetworkError(resultObj, serviceId, context)) {
			if (serviceId == StyliticsCommon.Services.STYLE_STATS.id
					|| serviceId == StyliticsCommon.Services.CLOSET_STATS.id) {
				mLoading.setVisibility(View.GONE);
				mRefreshLayout.setRefreshing(false);

				// The retry dialog appears only when the activity is in the foreground, no rows
				// are shown yet, and the device is online; with cached rows on screen the failure
				// shows no dialog.
				if (!isOnBackground && mListItems.size() == 0 && NetworkHelper.isOnline(this)) {
					DialogFragment confirmDialog = DialogConfirmFragment.newInstance("retry_dialog", "Network Error", null, 
							"Retry", "Cancel", new DialogConfirmFragment.DialogConfirmCallbacks() {
						
						@Override
						public void onPositiveClick(String tag, Object extraData) {
							// Retry shows the loading view and requests stats again.
							refreshData();
						}
						
						@Override
						public void onNegativeClick(String tag, Object extraData) {
							// do nothing
						}
					});
					confirmDialog.show(getSupportFragmentManager(), null);
				}				
			}			
		}
	}
	
	
	/**
	 * Builds the colour, community and trending sections, all gated on user_items_count of at
	 * least 10, where a missing or null count counts as 0. If none of the four arrays yields rows,
	 * a single lock section asks the user to add items.
	 */
	public void prepareStyleStats(JSONObject obj, Integer serviceId, boolean isFromCache) {
		try {
			int itemsCount = 0;
			if (!obj.isNull("user_items_count")) {
				itemsCount = obj.getInt("user_items_count");
			}
			
			boolean hasStats = false;
			// For example, a count of 9 skips every block below, so hasStats stays false and only
			// the lock section is added.
			if (itemsCount >= 10) {
				/*
				 * Colors 
				 */
				if (!obj.isNull("top_colors")) {
					// add color stats to the list
					ArrayList<StatColorsItem> statColorItems = StatColorsItem.fromJson(LIST_TYPE_COLOR_BAR, 
							obj.getJSONArray("top_colors"));

					// An empty array adds no section and does not count as having stats.
					if (statColorItems.size() > 0) {
						hasStats = true;
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading1Item(LIST_TYPE_HEADING_1, "My Top Colors"));
						for (StatColorsItem statColorsItem : statColorItems) {
							tmpListItems.add(statColorsItem);
						}
						mMapListSections.put("top_colors", tmpListItems);
					}					
				}
				
				/*
				 * Community
				 */
				if (!obj.isNull("most_liked_items")) {
					// The liked items become closet models shown together in one grid row under
					// the Community heading; mComplexCallback resolves grid clicks through the
					// view tag.
					ArrayList<ClosetItemModel> likedClosetItems = StatItemsGridItem.getClosetItemsFromJson(obj.getJSONArray("most_liked_items"));

					if (likedClosetItems.size() > 0) {
						hasStats = true;
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						
						// add heading
						tmpListItems.add(new StatHeading1Item(LIST_TYPE_HEADING_1, "Community"));
						
						// add items grid
						tmpListItems.add(new StatItemsGridItem(LIST_TYPE_ITEMS_GRID, "Most liked items today", likedClosetItems, mImageOptions, this, mComplexCallback));
						
						mMapListSections.put("most_liked_items", tmpListItems);
					}
				}

				/**
				 * Trending Styles
				 */
				if (!obj.isNull("trending_styles")) {
					// add trending style stats to the list
					ArrayList<StatTableRowItem> styleTableRows = StatTableRowItem.styleTableRowsFromJson(LIST_TYPE_TABLE_ROW, 
							obj.getJSONArray("trending_styles"));

					if (styleTableRows.size() > 0) {
						hasStats = true;
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading2Item(LIST_TYPE_HEADING_2, "Trending items for this week"));
						for (StatTableRowItem statTableRowItem : styleTableRows) {
							tmpListItems.add(statTableRowItem);
						}
						mMapListSections.put("trending_styles", tmpListItems);
					}					
				}
				
				/**
				 * Trending Colors
				 */
				if (!obj.isNull("trending_colors")) {
					// add trending color stats to the list
					ArrayList<StatTableRowItem> colorTableRows = StatTableRowItem.colorTableRowsFromJson(LIST_TYPE_TABLE_ROW, 
							obj.getJSONArray("trending_colors"));

					if (colorTableRows.size() > 0) {
						hasStats = true;
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading2Item(LIST_TYPE_HEADING_2, "Trending colors for this week"));
						for (StatTableRowItem statTableRowItem : colorTableRows) {
							tmpListItems.add(statTableRowItem);
						}
						mMapListSections.put("trending_colors", tmpListItems);
					}					
				}				
				
			}
			
			// add lock if no stats available
			if (!hasStats) {
				ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
				tmpListItems.add(new StatLockItem(LIST_TYPE_LOCK, "STYLE STATS", "Add 10 items to your closet", StatLockItem.StatLockType.Style, mComplexCallback));
				mMapListSections.put("lock_style_stats", tmpListItems);
				
			} else {
				// trending sections are hidden for male users
				if ("male".equalsIgnoreCase(mApplication.getLoginData().getGender())) {
					// Empty lists keep the keys in place but show no rows; if a trending key was
					// absent, it is added at the end, still empty.
					mMapListSections.put("trending_styles", new ArrayList<IComplexListItem>());
					mMapListSections.put("trending_colors", new ArrayList<IComplexListItem>());
				}
			}
		} catch (JSONException e) {
			// A malformed field stops parsing, but sections added before it stay in the map and
			// are still shown by the caller's updateListSections; the failure path then runs with
			// a null result.
			onConnectionFailed(null, serviceId, null);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the most and least worn sections, gated on user_outings_count of at least 5; each
	 * worn item gets its title and image from the local database before display.
	 */
	public void prepareWearingStats(JSONObject obj, Integer serviceId) {
		try {
			int outingsCount = 0;
			if (!obj.isNull("user_outings_count")) {
				outingsCount = obj.getInt("user_outings_count");
			}
			
			boolean hasStats = false;
			if (outingsCount >= 5) {
				/*
				 * Most worn
				 */
				if (!obj.isNull("most_worn_items")) {
					ArrayList<StatBigImageItem> mostWornItems = StatBigImageItem.fromJson(LIST_TYPE_BIG_IMAGE, 
							obj.getJSONArray("most_worn_items"), mImageOptions, mComplexCallback);
					
					// assign ClosetItems
					populateClosetItemData(mostWornItems);
					
					if (mostWornItems.size() > 0) {
						hasStats = true;
						// add Most Worn stats to the list
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading1Item(LIST_TYPE_HEADING_1, "My Most Worn"));
						
						for (StatBigImageItem statBitImageItem : mostWornItems) {
							tmpListItems.add(statBitImageItem);
						}
						mMapListSections.put("most_worn_items", tmpListItems);
					}
				}

				/*
				 * Least worn
				 */
				if (!obj.isNull("least_worn_items")) {
					ArrayList<StatBigImageItem> leastWornItems = StatBigImageItem.fromJson(LIST_TYPE_BIG_IMAGE, 
							obj.getJSONArray("least_worn_items"), mImageOptions, mComplexCallback);
					
					// assign ClosetItems
					populateClosetItemData(leastWornItems);
					
					if (leastWornItems.size() > 0) {
						hasStats = true;
						// add Least Worn stats to the list
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading1Item(LIST_TYPE_HEADING_1, "My Least Worn"));
						
						for (StatBigImageItem statBitImageItem : leastWornItems) {
							tmpListItems.add(statBitImageItem);
						}
						mMapListSections.put("least_worn_items", tmpListItems);
					}					
				}
			}
			
			// add lock if no stats available
			if (!hasStats) {
				// One lock section covers both worn sections and appears only when neither
				// produced rows, including when there are fewer than 5 outings.
				ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
				tmpListItems.add(new StatLockItem(LIST_TYPE_LOCK, "WEARING STATS", "Check-in 5 outfits", StatLockItem.StatLockType.Wearing, mComplexCallback));
				mMapListSections.put("lock_wearing_stats", tmpListItems);
			}
		} catch (JSONException e) {
			onConnectionFailed(null, serviceId, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the price per shelf section as a main heading and a subheading above one stack image
	 * row per shelf; with no rows, a pricing lock section is added instead.
	 */
	public void preparePricingStats(JSONObject obj, Integer serviceId) {
		try {
			int itemsCount = 0;
			if (!obj.isNull("user_items_with_price_count")) {
				itemsCount = obj.getInt("user_items_with_price_count");
			}
			
			boolean hasStats = false;
			// The gate uses the local count of priced closet items read in init and onResume, not the
			// "user_items_with_price_count" value from the response.
			if (mItemsWithPrice >= 20) {
				/*
				 * Price per shelf
				 */
				if (!obj.isNull("price_per_shelf")) {
					ArrayList<StatStackImageItem> pricesPerShelve = StatStackImageItem.fromJson(LIST_TYPE_STACK_IMAGE, 
							obj.getJSONArray("price_per_shelf"), mImageOptions);
					
					if (pricesPerShelve.size() > 0) {
						hasStats = true;
						// add stats to the list
						ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
						tmpListItems.add(new StatHeading1Item(LIST_TYPE_HEADING_1, "My Price Per Shelf"));
						tmpListItems.add(new StatHeading2Item(LIST_TYPE_HEADING_2, "Avg. price per item on each shelf"));
						
						for (StatStackImageItem statStackImageItem : pricesPerShelve) {
							tmpListItems.add(statStackImageItem);
						}
						mMapListSections.put("price_per_shelf", tmpListItems);
					}
				}
			}
			
			// add lock if no stats available
			if (!hasStats) {
				ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
				tmpListItems.add(new StatLockItem(LIST_TYPE_LOCK, "PRICING STATS", "Add pricing info to 20 items", StatLockItem.StatLockType.Pricing, mComplexCallback));
				mMapListSections.put("lock_pricing_stats", tmpListItems);
			}
		} catch (JSONException e) {
			onConnectionFailed(null, serviceId, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the title and image URL of each worn item's closet model from the local closet table,
	 * matching by id. Because items are keyed by id, only the last of several items with the same
	 * id is updated, and items not found locally keep the values from the response.
	 */
	private void populateClosetItemData(ArrayList<StatBigImageItem> bigImageItems) {
		if (bigImageItems != null && bigImageItems.size() > 0) {
			HashMap<Long, StatBigImageItem> mapItems = new HashMap<Long, StatBigImageItem>();
			for (StatBigImageItem statBigImageItem : bigImageItems) {
				mapItems.put(statBigImageItem.getClosetItem().getId(), statBigImageItem);
			}
			
			// For example, items with ids 12 and 7 join, in key set order, into a list such as
			// 12,7, giving the clause _id IN (12,7).
			String strItemIds = Utils.join(new ArrayList<Long>(mapItems.keySet()), ",");
			
			// get all the items
			ArrayList<ClosetItemModel> closetItems = mDbHelper.selectClosetItems(ClosetItemModel.Quick_Search_Projection, "_id IN ("+strItemIds+")", 
					null, null, null, "_id DESC", null);
				
			// assign data to each item
			for (ClosetItemModel closetItemModel : closetItems) {
				// Every returned id came from the IN list, so the map lookup finds a row item.
				ClosetItemModel tmpClosetItem = mapItems.get(closetItemModel.getId()).getClosetItem();
				if (tmpClosetItem != null) {
					tmpClosetItem.setImageUrl(closetItemModel.getImageUrl());
					tmpClosetItem.setTitle(closetItemModel.getTitle());
				}
			}
		}
	}
	
	@Deprecated
	private void prepareClosetStats(JSONObject obj, Integer serviceId) {
		try {
			int views = 0;
			if (!obj.isNull("views")) {
				views = obj.getInt("views");
			}
			int likes = 0;
			if (!obj.isNull("likes")) {
				likes = obj.getInt("likes");
			}
			int comments = 0;
			if (!obj.isNull("comments")) {
				comments = obj.getInt("comments");
			}
			
			// create a list of table row items and add them to this new list section
			ArrayList<IComplexListItem> tmpListItems = new ArrayList<IComplexListItem>();
			tmpListItems.add(new StatHeading2Item(LIST_TYPE_HEADING_2, "Activity In Your Closet"));
			// add table rows with given data
			tmpListItems.add(new StatTableRowItem(LIST_TYPE_TABLE_ROW, new StatTableRowForItem("Views", views+" ",0)));
			tmpListItems.add(new StatTableRowItem(LIST_TYPE_TABLE_ROW, new StatTableRowForItem("Likes", likes+" ",0)));
			StatTableRowItem tmpTableRow = new StatTableRowItem(LIST_TYPE_TABLE_ROW, new StatTableRowForItem("Comments", comments+" ",0));
			// Only the comments row is flagged as the last row of the section.
			tmpTableRow.setIsLast(true);
			tmpListItems.add(tmpTableRow);
			// add this section to the list
			mMapListSections.put("activity_in_closet", tmpListItems);
		} catch (JSONException e) {
			onConnectionFailed(null, serviceId, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes row clicks by item class: lock rows open the screen that unlocks their stats, big
	 * image rows open the item, and grid rows open the tapped item.
	 */
	private ComplexListAdapter.ComplexListCallbacks mComplexCallback = new ComplexListAdapter.ComplexListCallbacks() {
		
		@Override
		public void onComplexListItemClick(View view, IComplexListItem item) {
			if (item instanceof StatLockItem) {
				StatLockItem complexItem = (StatLockItem) item;
				switch (complexItem.getType()) {
				case Style:
					startSingleActivity(ItemAddActivity.class);
					break;
				// With no closet items the user is sent to the closet first; otherwise an outfit
				// is started for the current date.
				case Wearing:
					// not added any items yet
					if (mItemsCount == 0) {
						startSingleActivity(ClosetItemsActivity2.class);
					} else {
						// start create outfit
						startCreateOutfitActivity(StyleStatsActivity.this, new Date());
					}
					break;
				// The same zero-item rule applies here; otherwise the pricing screen opens.
				case Pricing:
					// not added any items yet
					if (mItemsCount == 0) {
						startSingleActivity(ClosetItemsActivity2.class);
					} else {
						// start item pricing
						startSingleActivity(PricingItemsActivity.class);
					}
					break;

				default:
					break;
				}
				
			} else if (item instanceof StatBigImageItem) {
				StatBigImageItem complexItem = (StatBigImageItem) item;
				
				ItemActivity2.startItemActivity(StyleStatsActivity.this, complexItem.getClosetItem().getId());
				
			} else if (item instanceof StatItemsGridItem) {
				try {
					// The grid stores the tapped item's model in the view tag; a missing or
					// different tag throws and is caught below, so the click does nothing.
					ClosetItemModel tmpClosetItem = (ClosetItemModel) view.getTag();
					// Items without a positive owner id are ignored; the user's own items open the
					// private item screen, and others open the public one with item and owner ids.
					if (tmpClosetItem.getUserId() > 0) {
						if (tmpClosetItem.getUserId() == mApplication.getLoginData().getUserId()) {
							ItemActivity2.startItemActivity(StyleStatsActivity.this, tmpClosetItem.getId());
						} else {
							Intent intent = new Intent().setClass(StyleStatsActivity.this, PublicItemActivity2.class);
							// CLEAR_TOP with SINGLE_TOP reuses an existing public item screen in
							// the task and removes screens above it rather than stacking another
							// copy.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("item_id", tmpClosetItem.getId());
							intent.putExtra("user_id", tmpClosetItem.getUserId());
							
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DbChangeMessage) {
			String tableName = ((DbChangeMessage)data).getTableName();
			
			if (tableName.equals(PricingItemsActivity.class.getSimpleName()) 
					|| tableName.equalsIgnoreCase("closet_item")
					|| tableName.equalsIgnoreCase("event")
					|| tableName.equalsIgnoreCase("outfit")
					) {
				setForceRefreshData(true);
			} 
		}
	};

	@Override
	public void refreshData() {
		mLoading.setVisibility(View.VISIBLE);
		
		loadStats();
	}
	
}
