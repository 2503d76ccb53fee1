/*
 * Shows the user's outfits in a list that can be filtered and sorted, using the local database and
 * the user-outfits web service. LoadDataTask reads outfits from the database off the main thread,
 * and if it finds none it requests page 1 from the service. onThreadDataReceived streams each
 * response with Jackson and saves every outfit inside one database transaction. It then posts to
 * mHandler, which merges the results into mOutfits, rebuilds the rows with populateData and
 * requests the next page. mOutfits holds every loaded outfit, while mComplexItems is the filtered,
 * sorted subset the adapter shows. A favourite toggle is applied before the server answers and is
 * undone in onConnectionFailed.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.custom.FilterBarTab;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.OutfitFilterBar;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.TutorialBanner;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * Activity which displays a list of user's outfits
 * 
 */
public class ClosetOutfitsActivity2 extends BaseSortSearchActivity
		implements NetworkHelper.NetworkHelperCallbacks,
		NetworkHelper.NetworkHelperThreadCallbacks,
		OutfitItem.OutfitItemCallbacks, View.OnClickListener {

	/**
	 * Sent as page_size and used to derive the page count, for example a total_count of 2500 gives
	 * ceil(2.5) = 3 pages.
	 */
	protected static final int PAGE_SIZE = 1000;
	/**
	 * Every OutfitItem built here gets this view type, and getOutfitIdsList uses it to pick outfit
	 * rows out of mComplexItems.
	 */
	protected static final int VIEW_TYPE_OUTFIT = 0;
	public static final int OUTFIT_MODE_NORMAL = 1;
	/**
	 * In this mode LoadDataTask reads only outfits with no last_worn_date, and populateData marks
	 * each row as an outfit idea.
	 */
	public static final int OUTFIT_MODE_OUTFIT_IDEAS = 2;

	protected ComplexListAdapter mAdapter;
	protected long mUserId;
	protected ListView mListView;
	protected SwipeRefreshLayout mRefreshLayout;
	protected LoadingView mPbLoading;
	protected TextView mTvEmpty;
	protected OutfitFilterBar mFilterBar;
	/**
	 * Backs mAdapter; populateData clears and refills it, so it holds only outfits that pass the
	 * current filter, in sorted order.
	 */
	protected ArrayList<IComplexListItem> mComplexItems = new ArrayList<IComplexListItem>();
	/**
	 * Replaced by the LoadDataTask result or on page 1 of a full sync, and appended to by later
	 * pages and partial syncs.
	 */
	protected ArrayList<OutfitModel> mOutfits = new ArrayList<OutfitModel>();
	/**
	 * Reused for each filter event and cleared before it is filled again.
	 */
	ArrayList<NameValuePair> mixPanelProps = new ArrayList<NameValuePair>();
	/**
	 * Holds the last outfit whose favourite flag was flipped, so a failed REQUEST_TOGGLE_FAVORITE
	 * can flip it back.
	 */
	private OutfitItem mLastFavoritedOutfitItem;
	/**
	 * Created with the activity, so runnables posted from the network callback run on the main
	 * thread.
	 */
	protected Handler mHandler = new Handler();

	private NetworkHelper mNetworkHelper;
	private TutorialBanner mBanner;

	/**
	 * Secondary sort key handed to OutfitComparator in populateData.
	 */
	protected int mSecondarySort = R.id.sort_worn;
	protected int mOutfitMode = OUTFIT_MODE_NORMAL;
	/**
	 * Decides whether the bottom "View Outfit Ideas" button is shown; populateData sets it.
	 */
	protected boolean mHasOutfitIdeas = false;
	private PlusTextView mBtnBottom;
	protected DisplayImageOptions mImageOptions = ImageLoaderHelper
			.getDisplayOptionsRGB565(R.drawable.empty_item_big);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_overlap_content);
		initContent(R.layout.activity_closet_outfits);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only redraws rows from the items already held; no data is reloaded here.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The helper is null until initCommon has run.
		if (mNetworkHelper != null) {
			mNetworkHelper.cancel();
		}
	}

	/**
	 * Order matters: initCommon and the lookups of mTvEmpty and mPbLoading must finish before
	 * LoadDataTask runs, because onPreExecute, populateData and emptyCheck use those views and the
	 * adapter.
	 */
	protected void init() {
		mBanner = new TutorialBanner(this, "banner_outfits",
				(ViewGroup) findViewById(R.id.container_banner), mApplication,
				null);
		mBanner.showAndProcess(mDbHelper, mApplication.getLoginData()
				.getUserId());

		mTitleBar.setTitle(getString(R.string.outfits));
		mTitleBar.getBackView().setImageDrawable(
				getResources().getDrawable(R.drawable.icn_menu));
		mTitleBar.showBack(this);
		mTitleBar.showButton(this,
				getResources().getDrawable(R.drawable.icn_add));

		// Here mUserId is the logged-in user; other code compares it with the login id to choose
		// between own and public-only outfits.
		mUserId = mApplication.getLoginData().getUserId();

		initCommon();

		mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);
		mTvEmpty.setText(getString(R.string.no_outfits));
		mPbLoading = (LoadingView) findViewById(R.id.progress_loading);

		// true lets the task download page 1 when the database holds no outfits.
		LoadDataTask task = new LoadDataTask(true);
		task.execute();
	}

	protected void initCommon() {
		mNetworkHelper = new NetworkHelper(this);
		mNetworkHelper.setThreadDelegate(this);
		// Parsing happens in onThreadDataReceived, which is why onJSONReceived is empty.
		mNetworkHelper.setSkipJSONReceived(true);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setSelector(getResources().getDrawable(
				android.R.color.transparent));
		mAdapter = new ComplexListAdapter(this, mComplexItems, 1);
		mListView.setAdapter(mAdapter);
		// top padding leaves room for the title bar and the search container
		mListView
				.setPadding(
						0,
						getResources().getDimensionPixelSize(
								R.dimen.titlebar_height)
								+ getResources()
										.getDimensionPixelSize(
												R.dimen.search_container_height),
						0, 0);

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		GestureSwipeRefreshLayout.initDefaultsBigHeight(mRefreshLayout);
		// A pull requests page 1; with a stored sync date this sends "since" and the server
		// answers with a partial sync array.
		mRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							loadUserOutfitsUrl(1);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// The spinner is stopped here only when the request could not be
							// built; otherwise onThreadDataReceived or onConnectionFailed stops
							// it.
							mRefreshLayout.setRefreshing(false);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							mRefreshLayout.setRefreshing(false);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							mRefreshLayout.setRefreshing(false);
						}
					}
				});

		mFilterBar = (OutfitFilterBar) findViewById(R.id.filterbar);
		mFilterBar.setEventsEntriesContainer(
				(ListView) findViewById(R.id.filter_bar_lv_events_container),
				(FrameLayout) findViewById(R.id.filter_bar_lv_events_wrap),
				findViewById(R.id.filterbar_close));
		// Filtering is local: the rows are rebuilt from mOutfits with no network call, then the
		// empty state and analytics are updated.
		mFilterBar.setDelegate(new OutfitFilterBar.FilterBarCallbacks() {

			@Override
			public void onApplyFilter(FilterBarTab tab) {
				populateData();
				emptyCheck();
				checkIfFilterIsApplied();
			}
		});

		mBtnBottom = (PlusTextView) findViewById(R.id.button_block_add);
		mBtnBottom.setOnClickListener(this);
	}

	/**
	 * Rebuilds the rows from mOutfits: it gathers tags, filters, attaches the closet items from
	 * one map query, sorts, wraps each outfit in an OutfitItem and redraws.
	 */
	protected void populateData() {
		mComplexItems.clear();
		Map<Long, ArrayList<ClosetItemModel>> mapClosetItems = mDbHelper
				.selectOutfitClosetItemsMap(mUserId);
		ArrayList<OutfitItem> tmpOutfitItems = new ArrayList<OutfitItem>();
		OutfitItem tmpOutfitItem;
		ArrayList<OutfitModel> outfits = new ArrayList<OutfitModel>();
		CaseInsensitiveHashSet customTagsSet = new CaseInsensitiveHashSet();

		for (OutfitModel outfit : mOutfits) {
			if (!mHasOutfitIdeas) {
				// Here if we do have outfits without lastworndate,
				// then they can potentially be used for outfit
				// ideas. We set a flag and use it to show
				// 'view outfit ideas' button in the list view.
				mHasOutfitIdeas = TextUtils.isEmpty(outfit.getLastWornDate());
			}

			// Tags come from every outfit, not only matching ones, so the filter bar's tag choices
			// do not shrink as the filter narrows.
			customTagsSet.addAll(outfit.getCustomTags());
			if (OutfitFilterBar.matchOutfitFilter(mFilterBar, outfit)) {
				outfits.add(outfit);

				ArrayList<ClosetItemModel> tmpOutfitItemsTmp = mapClosetItems
						.get(outfit.getId());
				// Outfits with no entry in the map get an empty list, so the collage step never
				// receives null.
				outfit.setClosetItems(tmpOutfitItemsTmp == null ? new ArrayList<ClosetItemModel>()
						: tmpOutfitItemsTmp);
				OutfitModel.setClosetItemsForCollage(outfit, false,
						mApplication.getLoginData().getToken());
			}
		}
		mFilterBar.setCustomTags(customTagsSet);

		Collections.sort(outfits, new HelperOutfitAddEdit.OutfitComparator(
				0, mSecondarySort));

		for (OutfitModel outfitModel : outfits) {
			tmpOutfitItem = new OutfitItem(VIEW_TYPE_OUTFIT, outfitModel,
					mImageOptions, this, this, mApplication, OutfitItem.MODE_OUTFITS_LISTING);
			tmpOutfitItem.setIsOutfitIdea(mOutfitMode == OUTFIT_MODE_OUTFIT_IDEAS);
			mComplexItems.add(tmpOutfitItem);
		}
		mAdapter.notifyDataSetChanged();

		// Called after the loop because mHasOutfitIdeas may have changed in it.
		updateButtonBottom();
	}

	/**
	 * While the button is visible, the list's bottom padding equals the button height so the last
	 * row is not hidden behind it; when hidden the padding goes back to 0.
	 */
	protected void updateButtonBottom() {
		if (mHasOutfitIdeas) {
			mBtnBottom.setText("View Outfit Ideas");
			mBtnBottom.setVisibility(View.VISIBLE);
			mListView
					.setPadding(mListView.getPaddingLeft(),
							mListView.getPaddingTop(),
							mListView.getPaddingRight(),
							getResources().getDimensionPixelSize(
									R.dimen.button_block_height));
		} else {
			mBtnBottom.setText("View Outfit Ideas");
			mBtnBottom.setVisibility(View.GONE);
			mListView.setPadding(mListView.getPaddingLeft(),
					mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
		}
	}

	/**
	 * Ids come out in display order, after filtering and sorting, so OutfitActivity2 gets the same
	 * sequence the user sees.
	 */
	protected ArrayList<Long> getOutfitIdsList() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (IComplexListItem complexItem : mComplexItems) {
			if (complexItem.getViewType() == VIEW_TYPE_OUTFIT) {
				ids.add(complexItem.getId());
			}
		}

		return ids;
	}

	public void processOutfitClick(long id) {
		Intent intent = new Intent().setClass(ClosetOutfitsActivity2.this,
				OutfitActivity2.class);
		// With CLEAR_TOP and SINGLE_TOP, an OutfitActivity2 already in the task is brought forward
		// and receives the new intent instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("outfit_id", id);
		intent.putExtra("outfit_ids", getOutfitIdsList());
		startActivity(intent);
	}

	/**
	 * Tells an empty closet apart from a filter that hides everything; for example, 12 loaded
	 * outfits with 0 matches shows no_results, not no_outfits.
	 */
	protected void emptyCheck() {
		int listSize = 0;
		if (mListView != null && mListView.getAdapter() != null) {
			listSize = mListView.getAdapter().getCount();
		}

		String s;
		if (listSize == 0) {
			if (mOutfits.size() == 0) {
				s = getString(R.string.no_outfits);
			} else {
				s = getString(R.string.no_results);
			}
			mTvEmpty.setText(s);
			mTvEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mTvEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the request for one page of the user's outfits; the reply arrives keyed by
	 * USER_OUTFITS.id. Only page 1 may add "since", which makes the server send a partial sync.
	 */
	private void loadUserOutfitsUrl(int page)
			throws FileNotFoundException, Resources.NotFoundException,
			MalformedURLException {
		String oldestSyncDate = null;
		if (page == 1) {
			OutfitModel entry;
			ArrayList<OutfitModel> outfits = mDbHelper
					.selectOldestUserOutfits(mUserId);
			// With no stored outfits a blank model is used instead, and "since" is sent only when
			// the chosen entry has a sync date.
			if (outfits.size() > 0) {
				entry = outfits.get(0);
			} else {
				entry = new OutfitModel();
			}
			if (entry.getSyncDate() != null) {
				oldestSyncDate = Utils.dateToLongString(Utils.addDays(
						entry.getSyncDate(),
						mApplication.getOldestDateFallbackDays()));
			} else {
				oldestSyncDate = null;
			}
		}
		HttpRequest request = new HttpRequest(String.format(
				StyliticsCommon.Services.USER_OUTFITS.url, mUserId))
				.setParameter("auth_token",
						mApplication.getLoginData().getToken())
				.setParameter("page", page)
				.setParameter("page_size", PAGE_SIZE);
		if (oldestSyncDate != null) {
			request.setParameter("since", oldestSyncDate);
		}

		mNetworkHelper.loadURLString(request,
				StyliticsCommon.Services.USER_OUTFITS.id);
	}

	/**
	 * Reports each of the three filters as "0" when its first selected value equals "all"
	 * (ignoring case), otherwise "1". Each selection list must hold at least one entry whose value
	 * is a String.
	 */
	private void checkIfFilterIsApplied() {
		mixPanelProps.clear();
		String filterEvents = (String) (mFilterBar
				.getSelectedEvent().get(0)).getValue();
		String filterTemp = (String) (mFilterBar
				.getSelectedTemp().get(0)).getValue();
		String filterWeather = (String) (mFilterBar
				.getSelectedWeather().get(0)).getValue();

		mixPanelProps.add(new BasicNameValuePair("Occasion", filterEvents
				.equalsIgnoreCase("all") ? "0" : "1"));
		mixPanelProps.add(new BasicNameValuePair("Temperature", filterTemp
				.equalsIgnoreCase("all") ? "0" : "1"));
		mixPanelProps.add(new BasicNameValuePair("Weather", filterWeather
				.equalsIgnoreCase("all") ? "0" : "1"));

		MixpanelTracker.setMixpanelTrackEvents(mMixPanel,
				"Mobile - MyOutfit applied filter", mixPanelProps);

	}

	@Override
	public void onJSONReceived(JSONObject jObj, Integer key, Object tag) {
		// JSON is parsed in onThreadDataReceived
	}

	/**
	 * processGeneralNetworkError gets the first chance to handle the failure. resultObj and tag
	 * are null when this is called from the parse-failure path.
	 */
	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj,
			Integer key, Object tag) {
		if (!processGeneralNetworkError(resultObj, key, tag)) {
			if (key.intValue() == StyliticsCommon.Services.USER_OUTFITS.id) {
				mRefreshLayout.setRefreshing(false);
				mPbLoading.setVisibility(View.GONE);
				emptyCheck();
			} else if (key.intValue() == OutfitItem.REQUEST_TOGGLE_FAVORITE) {
				if (mLastFavoritedOutfitItem != null
						&& mLastFavoritedOutfitItem.getOutfit() != null) {
					// Flips the flag back and saves it, undoing the change made in
					// onOutfitItemClick.
					mLastFavoritedOutfitItem.getOutfit().setFavourite(
							!mLastFavoritedOutfitItem.getOutfit()
									.isFavourite() ? true : false);
					mAdapter.notifyDataSetChanged();
					mDbHelper.saveOutfit(mLastFavoritedOutfitItem.getOutfit());
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change to the outfit table marks the data for a forced refresh.
		if (data instanceof DbChangeMessage) {
			if (((DbChangeMessage) data).getTableName().equals("outfit")) {
				setForceRefreshData(true);
			}
		}
	}

	@Override
	public void refreshData() {
		// Reloads from the database and falls back to page 1 of the service when nothing is
		// stored.
		new LoadDataTask(true).execute();
	}

	/**
	 * Saves or deletes one outfit from a response and collects the saved ones as models. An outfit
	 * that is deleted, fails to save or throws is not collected, and the exception is only logged.
	 */
	private void processJSONOutfit(JSONObject itemObj, boolean partialSync,
			ArrayList<OutfitModel> tmpOutfits) {
		boolean saveRes = false;
		try {
			// Returns without touching anything when the database is already closed.
			if (!mDbHelper.getDb().isOpen()) {
				return;
			}

			if (partialSync && mDbHelper.isRemovedOutfit(itemObj)) {
				mDbHelper.deleteOutfit(itemObj.getLong("id"));
			} else {
				// SYNCING_DATE marks rows written during a sync; LoadDataTask deletes rows still
				// carrying it, and the last page of a full sync passes it to
				// updateOutfitsSyncDate.
				saveRes = mDbHelper.saveOutfit(false, itemObj,
						StyliticsCommon.SYNCING_DATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (saveRes) {
			OutfitModel tmpOutfit = OutfitModel.fromJson(itemObj);
			// Non-public outfits are kept only when mUserId is the logged-in user.
			if (tmpOutfit.isPublic()
					|| mUserId == mApplication.getLoginData().getUserId()) {
				tmpOutfits.add(tmpOutfit);
			}
		}
	}

	@Override
	public void onThreadDataReceived(final ByteArrayBuffer buffer,
			Integer key, Object tag) {
		// Only outfit-list responses are parsed here.
		if (key.intValue() == StyliticsCommon.Services.USER_OUTFITS.id) {

			try {
				// endTransaction in the finally block commits only if setTransactionSuccessful was
				// reached. A parse exception, including one for an unexpected root, rolls
				// back every outfit saved from this response.
				mDbHelper.getDb().beginTransaction();
				ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
				JsonFactory factory = JacksonHelper.getMappingFactory();
				JsonParser jp = factory.createParser(buffer.toByteArray());
				JsonToken current;
				// root is an array for a partial sync, an object otherwise
				current = jp.nextToken();
				boolean partialSync;
				if (current == JsonToken.START_ARRAY) {
					partialSync = true;
				} else if (current != JsonToken.START_OBJECT) {
					System.out
							.println("jsonUserOutfits Error: root should be array or object: quiting.");
					throw new IllegalStateException("root should be array or object");
				} else {
					partialSync = false;
				}

				JSONObject itemObj;
				int itemsCount = 0;
				int curPage = 1;
				// With both at 1, a response without a pagination field counts as the only page.
				int numPages = 1;
				JSONObject jsonPagination;
				ArrayList<OutfitModel> tmpOutfits = new ArrayList<OutfitModel>();

				if (!partialSync) {
					// Full sync: root object holds the outfits and the pagination
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldName = jp.getCurrentName();
						current = jp.nextToken(); // move from field name to
													// field value
						if ("outfits".equals(fieldName)) {
							if (current == JsonToken.START_ARRAY) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									itemObj = mapper.readValue(jp,
											JSONObject.class);
									itemsCount++;
									processJSONOutfit(itemObj, partialSync,
											tmpOutfits);
								}
							} else {
								System.out
										.println("Error: records should be an array: skipping.");
								jp.skipChildren();
							}
						} else if ("pagination".equals(fieldName)) {
							jsonPagination = mapper.readValue(jp,
									JSONObject.class);
							if (!partialSync) {
								// For example, a total_count of 2000 gives 2 pages and 2001 gives
								// 3, because the float division is rounded up.
								numPages = (int) Math.ceil((float) jsonPagination
										.getInt("total_count") / PAGE_SIZE);
							} else {
								numPages = 1;
							}

							if (partialSync) {
								curPage = 1;
							} else {
								curPage = jsonPagination.getInt("page");
							}
						} else {
							System.out.println("Unprocessed property: "
									+ fieldName);
							jp.skipChildren();
						}
					}
				} else {
					// A partial sync root is a bare array of outfits with no pagination, so it
					// always counts as one page.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						itemObj = mapper.readValue(jp, JSONObject.class);
						itemsCount++;
						processJSONOutfit(itemObj, partialSync, tmpOutfits);
					}
				}

				jp.close();
				mDbHelper.getDb().setTransactionSuccessful();

				final ArrayList<OutfitModel> tmpOutfitsF = tmpOutfits;
				final int curPageF = curPage;
				final int numPagesF = numPages;
				final boolean partialSyncF = partialSync;

				// mOutfits, views and follow-up requests are only touched on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Page 1 of a full sync starts a new list so earlier outfits are not
						// duplicated; later pages and partial syncs append.
						if (curPageF == 1 && !partialSyncF) {
							mOutfits = new ArrayList<OutfitModel>();
						}

						mOutfits.addAll(tmpOutfitsF);

						if (partialSyncF) {
							mDbHelper.updateOutfitsSyncDate(new Date(), mUserId,
									null);
							mRefreshLayout.setRefreshing(false);
							// After a partial sync the list is reread from the database; false
							// stops an empty result from starting another download.
							new LoadDataTask(false).execute();
						} else {
							populateData();

							// More pages?
							if (curPageF < numPagesF) {
								// Pages are fetched one at a time, each response requesting the
								// next, so a full sync of 3 pages makes 3 chained requests.
								try {
									loadUserOutfitsUrl(curPageF + 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Spinners stop and the empty state is checked only after the last
								// page.
								mDbHelper.updateOutfitsSyncDate(new Date(),
										mUserId,
										StyliticsCommon.SYNCING_DATE);
								mRefreshLayout.setRefreshing(false);
								mPbLoading.setVisibility(View.GONE);
								emptyCheck();
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A parse or database failure is routed through onConnectionFailed on the main
				// thread, as a network failure would be.
				final int fServiceId = key.intValue();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnectionFailed(null, fServiceId, null);
					}
				});
			} finally {
				mDbHelper.getDb().endTransaction();
			}
		}
	}

	@Override
	public void onOutfitItemClick(View v, final OutfitItem outfitItem) {
		long outfitId;
		switch (v.getId()) {
		case R.id.collage_view_mask:
			outfitId = outfitItem.getId();
			processOutfitClick(outfitId);
			break;
		case R.id.action_favorite:
			if (NetworkHelper.isOnline(ClosetOutfitsActivity2.this)) {
				// This item is remembered so that a failure of REQUEST_TOGGLE_FAVORITE can undo the
				// optimistic favourite toggle below.
				mLastFavoritedOutfitItem = outfitItem;
				OutfitModel outfitWithItems = outfitItem.getOutfit();
				// The request is sent with the model returned by selectOutfitNomenclatures. The
				// new flag is saved and announced to database observers before the server replies.
				outfitWithItems = mDbHelper
						.selectOutfitNomenclatures(outfitWithItems);
				outfitItem.getOutfit().setFavourite(
						!outfitItem.getOutfit().isFavourite() ? true : false);
				mAdapter.notifyDataSetChanged();
				OutfitItem.sendChanges(mNetworkHelper,
						ClosetOutfitsActivity2.this, outfitWithItems,
						mApplication, OutfitItem.REQUEST_TOGGLE_FAVORITE);
				mDbHelper.saveOutfit(outfitItem.getOutfit());
				mDbHelper.getObservable().setChanged();
				mDbHelper
						.getObservable()
						.notifyObservers(
								new DbChangeMessage("outfit",
										DbChangeMessage.ACTION.Update, null));
			}
			break;
		case R.id.action_cover_photo:
			outfitItem.setShwoingCover(!outfitItem.getShowingCover());
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			// The back icon was replaced by a menu icon in init, so it opens the side menu.
			toggleResideMenu();
			break;
		case R.id.titlebar_btn1:
			if (mBanner != null && mBanner.isShowing()) {
				// Creating an outfit dismisses the tutorial banner and records it as shown.
				mBanner.markAsShownAndRemove(mDbHelper, mApplication
						.getLoginData().getUserId());
			}
			startCreateOutfitActivity(this, null);
			break;
		case R.id.button_block_add:
			startSingleActivity(ClosetOutfitIdeasActivity.class);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open filter bar before leaving the activity.
		if (mFilterBar != null && mFilterBar.isOpen()) {
			mFilterBar.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reads outfits from the database in doInBackground and shows them, or starts a download, in
	 * onPostExecute on the main thread.
	 */
	protected class LoadDataTask extends
			AsyncTask<Void, Void, ArrayList<OutfitModel>> {
		/**
		 * When true, an empty database result triggers a request for page 1 instead of showing the
		 * empty state.
		 */
		private boolean mLoadFromWsIfEmpty = true;

		public LoadDataTask(boolean loadFromWsIfEmpty) {
			mLoadFromWsIfEmpty = loadFromWsIfEmpty;
		}

		@Override
		protected void onPreExecute() {
			mPbLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<OutfitModel> doInBackground(Void... params) {
			ArrayList<OutfitModel> items = new ArrayList<OutfitModel>();
			try {
				// Removes rows still marked with SYNCING_DATE, left by a sync that did not finish.
				mDbHelper.deleteOutfits("user_id = ? AND sync_date = ?",
						new String[] { mUserId + "",
								Utils.dateToSqlDateTime(StyliticsCommon.SYNCING_DATE) });

				// The logged-in user sees all their outfits, or only unworn ones in ideas mode;
				// for any other user only public outfits are read.
				if (mUserId == mApplication.getLoginData().getUserId()) {
					if (mOutfitMode == ClosetOutfitsActivity2.OUTFIT_MODE_OUTFIT_IDEAS) {
						items = mDbHelper
								.selectOutfits(
										"user_id = ? AND IFNULL(last_worn_date, '') = '' ",
										new String[] { mUserId + "" });
					} else {
						items = mDbHelper
								.selectOutfits("user_id = ?",
										new String[] { mUserId + "" });
					}
				} else {
					items = mDbHelper
							.selectOutfits("user_id = ? AND is_public = ?",
									new String[] { mUserId + "", "1" });
				}

				if (items.size() == 0
						&& mUserId != mApplication.getLoginData().getUserId()) {
					mDbHelper.deleteOldUserOutfits(new long[] { mApplication
							.getLoginData().getUserId() }, 5);
				}
			} catch (Exception e) {
				// Errors are only logged; whatever list was read, possibly empty, is returned.
				e.printStackTrace();
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<OutfitModel> result) {
			// The spinner stays visible while page 1 downloads; the response handler hides it.
			if (result.size() == 0 && mLoadFromWsIfEmpty) {
				try {
					loadUserOutfitsUrl(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mOutfits = result;
				populateData();
				mPbLoading.setVisibility(View.GONE);
				emptyCheck();
			}

		}
	}

}
