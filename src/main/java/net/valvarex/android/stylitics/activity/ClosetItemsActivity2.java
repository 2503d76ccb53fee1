/*
 * Shows a user's closet items as horizontal shelves grouped by a chosen property, using rows
 * cached in the local database and falling back to a paged server download when none are cached.
 * LoadDataTask queries the database off the UI thread and, if it finds nothing, calls
 * loadUserItemsUrl. The response reaches onThreadDataReceived on the network thread, where it is
 * streamed into the database inside one transaction and then handed to the UI thread through
 * mHandler. populateData regroups mClosetItems by mCurShelveType and mCurSearch into
 * mShelveItemsList, the list behind mAdapter, and emptyCheck switches between the list and the
 * empty text. Sort taps, debounced search text and pull-to-refresh all lead back into these steps.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.ShelveRowItem;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.SearchBar;
import net.valvarex.android.stylitics.custom.TutorialBanner;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.PlacementModel;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * Acts as NetworkHelper's callback target for both its ordinary results and its worker-thread
 * results, and as the click listener for the two title bar buttons.
 */
public class ClosetItemsActivity2 extends BaseSortSearchActivity implements NetworkHelper.NetworkHelperCallbacks,
            NetworkHelper.NetworkHelperThreadCallbacks, View.OnClickListener {
        /**
         * Sent as page_size and used to work out the page count, so a total_count of 2500 gives
         * ceil(2500 / 1000.0) = 3 pages to request.
         */
        protected static final int PAGE_SIZE = 1000;
        public static final String LOG_TAG = "ClosetActivity";
        /**
         * Passed to every ShelveRowItem that populateData builds.
         */
        protected static final int VIEW_TYPE_SHELVE = 0;
        /**
         * Values for mShowMode. The archived mode selects only items with a non-empty
         * archived_date, leaves the plus entries out of the shelves and hides the archived entry
         * in the sort bar.
         */
        public static final int MODE_SHOW_ITEMS = 1;
        public static final int MODE_SHOW_ARCHIVED = 2;

        /**
         * Created in initCommon and cancelled in onStop; the null check there covers a stop that
         * happens before initCommon has run.
         */
        private NetworkHelper mNetworkHelper;
        protected SwipeRefreshLayout mRefreshLayout;
        /**
         * mAdapter is built on this list. populateData clears and refills this same instance
         * instead of assigning a new one, and then notifies the adapter.
         */
        protected ArrayList<IComplexListItem> mShelveItemsList = new ArrayList<IComplexListItem>();
        protected LoadingView mPbLoading;
        protected ListView mListView;
        protected ComplexListAdapter mAdapter;
        protected SearchBar mSearchBar;
        /**
         * Either null or a search string of at least two characters, as set by SearchRunnable;
         * groupData filters with it.
         */
        protected String mCurSearch;
        protected Handler mHandler = new Handler();
        /**
         * Left null here and passed unchanged into each shelf row.
         */
        protected Drawable mPhotoForegroundDrawable = null;
        /**
         * Grouping key for the shelves. It starts as Style, which matches the sort_type entry that
         * initCommon marks as checked.
         */
        protected ShelveModel.ShelveType mCurShelveType = ShelveModel.ShelveType.Style;
        /**
         * The raw item models. LoadDataTask replaces the whole list, the first page of a full
         * download replaces it, and each later page appends to it. Sorting and searching regroup
         * from this list without querying again.
         */
        protected ArrayList<ClosetItemModel> mClosetItems = new ArrayList<ClosetItemModel>();
        /**
         * Owner of the closet being shown. Comparing it with the logged-in id picks between the
         * own-closet path (archived filter, archived sort entry) and the other-user path (public
         * items only, shifted click position).
         */
        protected long mUserId;
        /**
         * Filled only once, from the placements table, the first time the list is empty during a
         * Style regroup. It is passed to groupData only when plus entries are appended.
         */
        private ArrayList<String> mPredefinedShelveNames = new ArrayList<String>();
        protected int mShowMode = MODE_SHOW_ITEMS;
        private TutorialBanner mBanner;
        protected PlusTextView mTvEmpty;
        protected DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item);
        /**
         * A single reused instance, so that removeCallbacks in the text watcher can cancel a
         * search that is still waiting to run.
         */
        private SearchRunnable mSearchRunnable = new SearchRunnable(null);

        /**
         * init runs last because it looks up views by id in the content that the two preceding
         * calls set up.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.layout_main_overlap_content);
                initContent(R.layout.activity_closet_items);
                init();
        }

        /**
         * Redraws the rows each time the activity returns to the foreground. mAdapter is null only
         * if initCommon has not run yet.
         */
        @Override
        protected void onResume() {
                super.onResume();
                if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
        }

        /**
         * Stops any outstanding item request once the activity is no longer visible, so its
         * callbacks do not start further page loads.
         */
        @Override
        public void onStop() {
                super.onStop();
                if (mNetworkHelper != null)
                        mNetworkHelper.cancel();
        }

        /**
         * Sets up the banner, the title bar, the owner id and the shared views, then starts the
         * first load. The true flag lets an empty cache fall through to the server.
         */
        protected void init() {
                // init banner
                mBanner =
                                new TutorialBanner(this, "banner_items", (ViewGroup) findViewById(R.id.container_banner), mApplication,
                                                null);
                // The banner is keyed to the logged-in user's id, not to mUserId.
                mBanner.showAndProcess(mDbHelper, mApplication.getLoginData().getUserId());
                // init head
                mTitleBar.setTitle(getString(R.string.my_items));
                // The back slot shows a menu icon. onClick maps it to toggleResideMenu instead of
                // going back.
                mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
                mTitleBar.showBack(this);
                mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_add));
                // set user id
                mUserId = mApplication.getLoginData().getUserId();
                // Must run before the task below, because populateData and emptyCheck use the
                // mAdapter, mListView and mTvEmpty views that get assigned here.
                initCommon();
                mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);
                mTvEmpty.setText(getString(R.string.no_items));
                mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
                // Runs the database query in the background. onPostExecute either fills the
                // shelves or, when nothing is cached, starts downloading page 1.
                new LoadDataTask(true).execute();
        }

        /**
         * Wires the network helper, the pull-to-refresh control, the list, the sort toggle and the
         * search field. The list, the adapter and the refresh layout it assigns are used by every
         * later step.
         */
        protected void initCommon() {
                mNetworkHelper = new NetworkHelper(this);
                // Responses are handled as raw bytes in onThreadDataReceived on the helper's
                // thread. onJSONReceived is left empty alongside the skip flag.
                mNetworkHelper.setThreadDelegate(this);
                mNetworkHelper.setSkipJSONReceived(true);
                mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
                GestureSwipeRefreshLayout.initDefaultsBigHeight(mRefreshLayout);
                // A pull always restarts at page 1, which is the only page that may carry a since
                // date. The spinner is cleared in each catch because no network callback follows a
                // request that was never sent.
                mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                                // start loading
                                try {
                                        loadUserItemsUrl(1);
                                } catch (FileNotFoundException e) {
                                        e.printStackTrace();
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
                // The adapter receives mShelveItemsList itself, which is why populateData refills
                // that list in place.
                mListView = (ListView) findViewById(android.R.id.list);
                mAdapter = new ComplexListAdapter(this, mShelveItemsList, 1);
                mListView.setAdapter(mAdapter);
                // The top padding is the title bar height plus the search container height, so the
                // first shelf starts below the two bars that overlap the list.
                mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height)
                                + getResources().getDimensionPixelSize(R.dimen.search_container_height), 0, 0);
                // When a shelf row's view is recycled, the current horizontal scroll offset of its
                // photo strip is stored in that row's ShelveModel so it is not lost.
                mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                        @Override
                        public void onMovedToScrapHeap(View view) {
                                try {
                                        if (view.getTag() != null && view.getTag() instanceof ShelveRowItem.ViewHolder) {
                                                ShelveRowItem.ViewHolder shelveItemHolder = (ShelveRowItem.ViewHolder) view.getTag();
                                                // Guards against a holder position left over from a
                                                // longer list that populateData has since shrunk.
                                                if (mShelveItemsList.size() > shelveItemHolder.position) {
                                                        ShelveRowItem shelveItem = (ShelveRowItem) mShelveItemsList.get(shelveItemHolder.position);
                                                        // The offset is written back only when the holder's
                                                        // tsData equals the current row's timestamp, so it
                                                        // is never copied onto a different row that now sits
                                                        // at the same position.
                                                        if (shelveItemHolder.tsData == shelveItem.getTmiestamp()) {
                                                                shelveItem.getShelveModel().setListScrollX(shelveItemHolder.lvPhotosList.getCurrentX());
                                                        }
                                                }
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                });
                // Under the library's constructor, image loading pauses while the list is dragged
                // but keeps running during a fling.
                PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
                mListView.setOnScrollListener(listener);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // For a closet other than the logged-in user's, the list is
                                // treated as having one extra leading row, so the index is shifted
                                // back by one before the adapter lookup.
                                if (mUserId != mApplication.getLoginData().getUserId())
                                        position--;
                                // Only shelf rows react to a tap. processShelveClick still ignores
                                // a shelf that has no normal items.
                                if (mAdapter.getItem(position) instanceof ShelveRowItem) {
                                        ShelveRowItem shelveItem = (ShelveRowItem) mAdapter.getItem(position);
                                        processShelveClick(shelveItem.getShelveModel());
                                }
                        }
                });
                // Marks Style as selected so the sort bar agrees with the initial mCurShelveType.
                Checkable sortStyle = (Checkable) findViewById(R.id.sort_type);
                if (sortStyle != null)
                        sortStyle.setChecked(true);
                mSearchBar = (SearchBar) findViewById(R.id.searchbar);
                mSearchBar.setSearchHint(getString(R.string.search), getResources().getDrawable(R.drawable.icn_search_white));
                mSearchBar.getArrowToggle().setVisibility(View.VISIBLE);
                mSearchBar.getArrowToggle().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                toggleSort();
                        }
                });
                // Debounces search input. Each edit cancels the pending search and schedules a new
                // one 500 ms later, so typing "shirt" quickly runs one regroup, half a second
                // after the last key.
                mSearchBar.getSearchField().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        
                        @Override
                        public void afterTextChanged(Editable s) {
                                // Removing the callbacks first keeps at most one search queued at
                                // a time.
                                mHandler.removeCallbacks(mSearchRunnable);
                                mSearchRunnable.setSearchString(s.toString());
                                mHandler.postDelayed(mSearchRunnable, 500);
                        }
                });
                // keep the soft keyboard hidden on start
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        /**
         * Hides the sort bar, then posts the regroup so it runs after the current click handling
         * returns. The list jumps back to its top before it is rebuilt.
         */
        private void sortAction() {
                hideSort();
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                                mListView.setSelectionAfterHeaderView();
                                populateData();
                                emptyCheck();
                        }
                });
        }

        /**
         * The archived entry is shown only when viewing one's own closet in items mode. In
         * archived mode or in another user's closet it is hidden. The null checks cover a sort bar
         * layout without that entry.
         */
        @Override
        public void showSort() {
                super.showSort();
                View sortArchived = null;
                View sortBar = getSortbar();
                if (sortBar != null) {
                        sortArchived = sortBar.findViewById(R.id.sort_arhived);
                }
                if (mUserId == mApplication.getLoginData().getUserId() && mShowMode == MODE_SHOW_ITEMS) {
                        if (sortArchived != null)
                                sortArchived.setVisibility(View.VISIBLE);
                } else if (sortArchived != null)
                        sortArchived.setVisibility(View.GONE);
        }

        /**
         * Each grouping choice sets mCurShelveType and regroups the items already in memory, with
         * no new query or request. The archived choice opens a separate activity instead, and any
         * unknown id goes to the base class.
         */
        @Override
        public void onSortItemClick(View view) {
                switch (view.getId()) {
                case R.id.sort_type:
                        mCurShelveType = ShelveModel.ShelveType.Style;
                        sortAction();
                        break;
                case R.id.sort_color:
                        mCurShelveType = ShelveModel.ShelveType.Color;
                        sortAction();
                        break;
                case R.id.sort_brand:
                        mCurShelveType = ShelveModel.ShelveType.Brand;
                        sortAction();
                        break;
                case R.id.sort_retailer:
                        mCurShelveType = ShelveModel.ShelveType.Retailer;
                        sortAction();
                        break;
                case R.id.sort_pattern:
                        mCurShelveType = ShelveModel.ShelveType.Pattern;
                        sortAction();
                        break;
                case R.id.sort_most_worn:
                        mCurShelveType = ShelveModel.ShelveType.MostWorn;
                        sortAction();
                        break;
                case R.id.sort_price:
                        mCurShelveType = ShelveModel.ShelveType.Price;
                        sortAction();
                        break;
                case R.id.sort_recency:
                        mCurShelveType = ShelveModel.ShelveType.Recency;
                        sortAction();
                        break;
                case R.id.sort_favorite:
                        mCurShelveType = ShelveModel.ShelveType.Favorite;
                        sortAction();
                        break;
                case R.id.sort_arhived:
                        startSingleActivity(ClosetItemsArchivedActivity.class);
                        hideSort();
                        break;
                default:
                        super.onSortItemClick(view);
                        break;
                }
        }

        /**
         * Rebuilds the shelf rows from mClosetItems. For example, in one's own non-empty closet
         * grouped by Style with no search, appendPlus stays true and the placement names are
         * passed in. In archived mode, or with a search such as "sh", appendPlus is false and an
         * empty name list is passed.
         */
        protected void populateData() {
                // Placement names are read lazily and only once. If the table yields none, the
                // list stays empty and the query repeats on every Style regroup.
                if (mShowMode != MODE_SHOW_ARCHIVED && mCurShelveType == ShelveModel.ShelveType.Style && mPredefinedShelveNames.size() == 0) {
                        ArrayList<PlacementModel> placements = mDbHelper.selectPlacements(null, null);
                        for (PlacementModel placement : placements) {
                                mPredefinedShelveNames.add(placement.getName());
                        }
                }
                boolean appendPlus = true;
                // Plus entries are left out in archived mode, while a search is active, and when
                // there are no items at all. The last case lets emptyCheck show the empty text
                // instead of a shelf of plus signs.
                if (mShowMode == MODE_SHOW_ARCHIVED || !TextUtils.isEmpty(mCurSearch) || mClosetItems.size() == 0) {
                        appendPlus = false;
                }
                mShelveItemsList.clear();
                // groupData receives the sort key, the search string, the items and the plus
                // settings, and returns one ShelveModel per shelf. Each is wrapped in a
                // ShelveRowItem below with this activity's click callbacks.
                ArrayList<ShelveModel> shelveData = HelperItemAddEdit.groupData(mCurShelveType, mCurSearch, mClosetItems, this, appendPlus,
                                appendPlus ? mPredefinedShelveNames : new ArrayList<String>());
                for (ShelveModel shelveModel : shelveData) {
                        mShelveItemsList.add(new ShelveRowItem(VIEW_TYPE_SHELVE, shelveModel, mImageOptions, onShelveItemClick, mUserId,
                                        mApplication, mPhotoForegroundDrawable));
                }
                mAdapter.notifyDataSetChanged();
        }

        /**
         * A tap on a plus entry opens the add screen. A tap on any other entry opens that item
         * together with its shelf.
         */
        protected ShelveRowItem.ShelveItemCallbacks onShelveItemClick = new ShelveRowItem.ShelveItemCallbacks() {
                @Override
                public void onShelveItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel) {
                        if (shelveItem != null && shelveItem.getShelveItemType() == IShelveItem.ShelveItemType.PlusSign) {
                                startSingleActivity(ItemAddActivity.class);
                        } else {
                                processItemClick(itemId, shelveItem, shelveModel);
                        }
                }
        };

        /**
         * Sends the tapped id along with the ordered normal ids of its shelf, so the item screen
         * receives both the item and its siblings.
         */
        protected void processItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel) {
                ArrayList<Long> itemIds = getShelveModelNormalIds(shelveModel);
                Intent intent = new Intent().setClass(this, ItemActivity2.class);
                // With CLEAR_TOP and SINGLE_TOP, an ItemActivity2 already on the back stack is
                // reused and the activities above it are closed, instead of a new copy being
                // stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("item_id", itemId);
                intent.putExtra("item_ids", itemIds);
                startActivity(intent);
        }

        /**
         * Opens the shelf screen with the shelf's name, its item ids, the current mode and the
         * grouping key. A shelf made only of plus entries opens nothing, because its id list is
         * empty.
         */
        protected void processShelveClick(ShelveModel shelveModel) {
                ArrayList<Long> itemIds = getShelveModelNormalIds(shelveModel);
                if (itemIds.size() > 0) {
                        Intent intent = new Intent().setClass(this, ShelveItemsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("shelve_name", shelveModel.getName());
                        intent.putExtra("item_ids", itemIds);
                        intent.putExtra("show_mode", mShowMode);
                        intent.putExtra("shelve_type", mCurShelveType);
                        startActivity(intent);
                }
        }

        /**
         * Collects the ids of the Normal entries of a shelf in shelf order and skips plus and
         * other entry types. A null shelf gives an empty list.
         */
        public static ArrayList<Long> getShelveModelNormalIds(ShelveModel shelveModel) {
                ArrayList<Long> itemIds = new ArrayList<Long>();
                if (shelveModel != null) {
                        for (IShelveItem closetItem : shelveModel.getItems()) {
                                if (closetItem.getShelveItemType() == IShelveItem.ShelveItemType.Normal) {
                                        itemIds.add(closetItem.getId());
                                }
                        }
                }
                return itemIds;
        }

        /**
         * A change to the closet_item table only flags a forced refresh. Other tables and other
         * message types are ignored.
         */
        @Override
        public void update(Observable observable, Object data) {
                if (data instanceof DbChangeMessage) {
                        if (((DbChangeMessage) data).getTableName().equals("closet_item")) {
                                setForceRefreshData(true);
                        }
                }
        }

        /**
         * Re-reads from the database and still falls back to the server when the cache is empty.
         */
        @Override
        public void refreshData() {
                // start loading
                new LoadDataTask(true).execute();
        }

        /**
         * Reads the cached items for mUserId on a background thread. The flag decides whether an
         * empty result starts a download. It is false after a partial sync so that an empty cache
         * does not start another request in a loop.
         */
        protected class LoadDataTask extends AsyncTask<Void, Void, ArrayList<ClosetItemModel>> {
                private boolean mLoadFromWsIfEmpty = true;
                
                public LoadDataTask (boolean loadFromWsIfEmpty) {
                        super();
                        mLoadFromWsIfEmpty = loadFromWsIfEmpty;
                }
                
                @Override
                protected void onPreExecute() {
                        mPbLoading.setVisibility(View.VISIBLE);
                }

                @Override
                protected ArrayList<ClosetItemModel> doInBackground(Void... params) {
                        ArrayList<ClosetItemModel> closetItems = new ArrayList<ClosetItemModel>();
                        // The deletion first removes rows still stamped with SYNCING_DATE.
                        // processJSONItem stamps rows with that value during a download, so this
                        // drops any left from a download that never reached its last page.
                        try {
                                // clean old item syncs
                                mDbHelper.deleteClosetItems("user_id = ? AND sync_date = ?", new String[] { "" + mUserId,
                                                Utils.dateToSqlDateTime(StyliticsCommon.SYNCING_DATE) });
                                if (mUserId == mApplication.getLoginData().getUserId()) {
                                        if (mShowMode == MODE_SHOW_ARCHIVED) {
                                                // Own closet in archived mode: only rows whose
                                                // archived_date is neither null nor empty.
                                                closetItems =
                                                                mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                                                                                "user_id = ? AND IFNULL(archived_date, '') != ''",
                                                                                new String[] { "" + mUserId });
                                        } else {
                                                // Own closet in items mode: only rows with a null or
                                                // empty archived_date.
                                                closetItems =
                                                                mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                                                                                "user_id = ? AND IFNULL(archived_date, '') = ''",
                                                                                new String[] { "" + mUserId });
                                        }
                                } else {
                                        // Another user's closet: only public rows that are not
                                        // archived.
                                        closetItems = mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                                                        "user_id = ? AND is_public = ? AND IFNULL(archived_date, '') = ''",
                                                        new String[] { "" + mUserId, "1" });
                                }
                                // another user's closet has nothing cached: prune old cached user items
                                if (closetItems.size() == 0 && mUserId != mApplication.getLoginData().getUserId())
                                        mDbHelper.deleteOldUserItems(new long[] { mApplication.getLoginData().getUserId() }, 6);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        return closetItems;
                }

                @Override
                protected void onPostExecute(ArrayList<ClosetItemModel> result) {
                        // With an empty cache and the flag set, page 1 is requested. The loading
                        // view stays visible until the network callbacks hide it.
                        if (result.size() == 0 && mLoadFromWsIfEmpty) {
                                // nothing cached, load from the server
                                try {
                                        loadUserItemsUrl(1);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        } else {
                                // Any non-empty result, or an empty one when the flag is false,
                                // replaces the in-memory items and shows the outcome right away.
                                mClosetItems = result;
                                populateData();
                                mPbLoading.setVisibility(View.GONE);
                                emptyCheck();
                        }
                }
        }

        /**
         * Shows the empty text in place of the list whenever the adapter has no rows. It reads "no
         * items" when nothing is loaded and "no results" when items exist but none match. For
         * example, 12 items and a search with no match give "no results".
         */
        protected void emptyCheck() {
                int listSize = 0;
                if (mListView != null && mListView.getAdapter() != null)
                        listSize = mListView.getAdapter().getCount();
                if (listSize == 0) {
                        String s = null;
                        if (mClosetItems.size() == 0) {
                                s = getString(R.string.no_items);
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
         * Only page 1 may carry a since parameter. It is built from the sync date of the first row
         * returned by selectOldestUserClosetItems, plus the application's fallback number of days.
         * Later pages never send it.
         */
        private void loadUserItemsUrl(int page) throws FileNotFoundException, Resources.NotFoundException, MalformedURLException{
                String oldestSyncDate = null;
                if (page == 1) {
                        
                        ArrayList<ClosetItemModel> closetItems =
                                        mDbHelper.selectOldestUserClosetItems(mUserId);
                        ClosetItemModel entry;
                        // With no cached rows a fresh ClosetItemModel is checked instead, and
                        // since is sent only when its sync date is non-null.
                        if (closetItems.size() > 0) {
                                entry = closetItems.get(0);
                        } else {
                                entry = new ClosetItemModel();
                        }
                        if (entry.getSyncDate() != null) {
                                oldestSyncDate =
                                                Utils.dateToLongString(Utils.addDays(entry.getSyncDate(),
                                                                mApplication.getOldestDateFallbackDays()));
                        }
                }
                // The user id is formatted into the service URL. The token, page and page size are
                // sent as parameters.
                HttpRequest request =
                                new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, mUserId)).setParameter(
                                                "auth_token", mApplication.getLoginData().getToken())
                                                .setParameter("page", page).setParameter("page_size", PAGE_SIZE);
                if (oldestSyncDate != null)
                        request.setParameter("since", oldestSyncDate);
                // The service id passed here is what onThreadDataReceived and onConnectionFailed
                // compare against.
                mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_ITEMS.id);
        }

        @Override
        public void onJSONReceived(JSONObject jsonObj, Integer serviceId, Object tag) { }

        /**
         * Called with a null result after a parse failure as well as on real connection errors.
         * When processGeneralNetworkError does not handle the error, the item request stops both
         * indicators and shows the empty state.
         */
        @Override
        public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
                if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
                        if (serviceId == StyliticsCommon.Services.USER_ITEMS.id) {
                                mRefreshLayout.setRefreshing(false);
                                mPbLoading.setVisibility(View.GONE);
                                emptyCheck();
                        }
                }
        }

        /**
         * Runs on the network thread inside the page's transaction. On a partial sync, items
         * reported as removed are deleted. All other items are saved stamped with SYNCING_DATE.
         * Only saved items go into the in-memory list. An exception skips that one item and leaves
         * the rest of the page to commit.
         */
        private void processJSONItem(JSONObject itemObj, boolean partialSync, ArrayList<ClosetItemModel> closetItems) {
                boolean saveRes = false;
                try {
                        // When the database is closed, nothing is written and the item is not
                        // listed.
                        if (mDbHelper.getDb().isOpen()) {
                                if (partialSync && mDbHelper.isRemovedItem(itemObj)) {
                                        mDbHelper.deleteClosetItem(itemObj.getLong("id"));
                                } else {
                                        saveRes = mDbHelper.saveClosetItem(false, itemObj, StyliticsCommon.SYNCING_DATE);
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                if (saveRes) {
                        ClosetItemModel tmpItem = ClosetItemModel.fromJson(itemObj);
                        // These filters mirror LoadDataTask's queries, so downloaded items match
                        // what a later database read would return for the same mode and owner.
                        if (mShowMode == MODE_SHOW_ARCHIVED) {
                                if (!TextUtils.isEmpty(tmpItem.getArchivedDate())) // should be archived
                                        closetItems.add(tmpItem);
                        } else {
                                if (TextUtils.isEmpty(tmpItem.getArchivedDate()) && // not archived
                                // public or self list
                                                (tmpItem.isPublic() || mUserId == mApplication.getLoginData().getUserId()))
                                        closetItems.add(tmpItem);
                        }
                }
        }

        /**
         * Streams the item response with Jackson instead of building the whole tree. A root object
         * holding items and pagination is one page of a full download. A bare root array is a
         * partial sync. Each record becomes a JSONObject and goes through processJSONItem, and the
         * rest of the work is then posted to the UI thread.
         */
        @Override
        public void onThreadDataReceived(ByteArrayBuffer baf, Integer serviceId, Object tag) {
                if (serviceId == StyliticsCommon.Services.USER_ITEMS.id) {
                        try {
                                // Runs on the network thread, so every write of this page goes
                                // into one transaction. The finally block always ends it; it
                                // commits only if setTransactionSuccessful was reached, so any
                                // exception rolls the whole page back.
                                mDbHelper.getDb().beginTransaction();

                                ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
                                JsonFactory factory = JacksonHelper.getMappingFactory();
                                // The parser reads the buffered bytes of the whole response, one
                                // token at a time.
                                JsonParser jp = factory.createParser(baf.toByteArray());
                                JsonToken current;
                                boolean partialSync = false;
                                current = jp.nextToken();
                                // Any root other than an array or an object throws, so the page is
                                // rolled back and reported as a failed connection.
                                if (current == JsonToken.START_ARRAY) {
                                        partialSync = true;
                                } else if (current != JsonToken.START_OBJECT) {
                                        System.out.println("jsonClosetItems Error: root should be array or object: quiting.");
                                        throw new IllegalStateException("root should be array or object");
                                }
                                int i = 0;
                                int curPage = 1;
                                // Both stay 1 when pagination is missing, so such a response is
                                // treated as the last page.
                                int numPages = 1;
                                ArrayList<ClosetItemModel> tmpClosetItems = new ArrayList<ClosetItemModel>();
                                if (!partialSync) {
                                // Walks the top-level fields of the object. Unknown fields are
                                // skipped with skipChildren, so nested content does not end the
                                // loop early.
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String fieldName = jp.getCurrentName();
                                        // move from field name to field value
                                        current = jp.nextToken();
                                        if ("items".equals(fieldName)) {
                                                if (current == JsonToken.START_ARRAY) {
                                                        // For each of the records in the array
                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                                // read the record into a tree model,
                                                                // this moves the parsing position to the end of it
                                                                JSONObject itemObj = mapper.readValue(jp, JSONObject.class);
                                                                i++;
                                                                processJSONItem(itemObj, partialSync, tmpClosetItems);
                                                        }
                                                } else {
                                                        System.out.println("Error: records should be an array: skipping.");
                                                        jp.skipChildren();
                                                }
                                        } else if ("pagination".equals(fieldName)) {
                                                // numPages comes from total_count divided by
                                                // PAGE_SIZE as a float, then rounded up. A count of
                                                // 1000 gives 1 page and 1001 gives 2. curPage is
                                                // taken from the response's page field.
                                                JSONObject jsonPagination = mapper.readValue(jp, JSONObject.class);
                                                if (partialSync) numPages = 1; else 
                                                        numPages = (int)Math.ceil(jsonPagination.getInt("total_count") / (float)PAGE_SIZE);
                                                if (partialSync) curPage = 1; else 
                                                        curPage = jsonPagination.getInt("page");
                                        } else {
                                                System.out.println("Unprocessed property: " + fieldName);
                                                jp.skipChildren();
                                        }
                                }
                                } else {
                                        // For each of the records in the array
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                // read the record into a tree model,
                                                // this moves the parsing position to the end of it
                                                JSONObject itemObj = mapper.readValue(jp, JSONObject.class);
                                                i++;
                                                processJSONItem(itemObj, partialSync, tmpClosetItems);
                                        }
                                }
                                jp.close();
                                // Marks the page for commit before the UI work is posted. The
                                // commit itself happens when the finally block ends the
                                // transaction.
                                mDbHelper.getDb().setTransactionSuccessful();
                                // Copies into final locals so the posted Runnable can read the
                                // results after this method returns.
                                final ArrayList<ClosetItemModel> tmpClosetItemsF = tmpClosetItems;
                                final int curPageF = curPage;
                                final int numPagesF = numPages;
                                final boolean partialSyncF = partialSync;
                                // Views, the in-memory list and the follow-up requests must be
                                // touched on the UI thread, so the rest of the work is posted to
                                // mHandler.
                                mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                // The first page of a full download starts a new
                                                // item list, and each later page appends to it. A
                                                // partial sync appends to the existing list, but
                                                // that list is replaced again by the reload below.
                                                if (curPageF == 1 && !partialSyncF) {
                                                        mClosetItems = new ArrayList<ClosetItemModel>();
                                                }
                                                mClosetItems.addAll(tmpClosetItemsF);
                                                if (partialSyncF) {
                                                        // After a partial sync the database is reloaded with
                                                        // the false flag, so the shelves reflect stored
                                                        // rows, including deletions, without starting
                                                        // another download.
                                                        mDbHelper.updateClosetItemsSyncDate(new Date(), mUserId, null);
                                                        mRefreshLayout.setRefreshing(false);
                                                        // partial sync: reload data from db
                                                        new LoadDataTask(false).execute();
                                                } else {
                                                        // Regroups after every page, so shelves grow while
                                                        // later pages are still loading.
                                                        populateData();
                                                        // If pages remain, the next one is requested from
                                                        // the UI thread. Otherwise the sync date is updated
                                                        // for the rows carrying SYNCING_DATE and the
                                                        // indicators are cleared.
                                                        if (curPageF < numPagesF){
                                                                try {
                                                                        loadUserItemsUrl(curPageF+1);
                                                                } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }
                                                        } else {
                                                                mDbHelper.updateClosetItemsSyncDate(new Date(), mUserId, StyliticsCommon.SYNCING_DATE);
                                                                mRefreshLayout.setRefreshing(false);
                                                                mPbLoading.setVisibility(View.GONE);
                                                                emptyCheck();
                                                        }
                                                }
                                                
                                        }
                                });
                                        
                        } catch (final Exception e) {
                                e.printStackTrace();
                                final Integer serviceIdF = serviceId;
                                // Any parse or database error leaves the transaction unmarked, so
                                // the whole page rolls back. The failure then goes through the
                                // same path as a connection error, on the UI thread.
                                mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                onConnectionFailed(null, serviceIdF, null);
                                        }
                                });
                         } finally {
                                // Always ends the transaction. It commits only if
                                // setTransactionSuccessful was reached.
                                mDbHelper.getDb().endTransaction();
                        }
                }
        }

        /**
         * The back slot toggles the side menu. The add button opens the add screen and first
         * dismisses the tutorial banner if it is still showing.
         */
        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                case R.id.titlebar_back:
                        toggleResideMenu();
                        break;
                case R.id.titlebar_btn1:
                        if (mBanner != null && mBanner.isShowing()) 
                                mBanner.markAsShownAndRemove(mDbHelper, mApplication.getLoginData().getUserId());
                        startSingleActivity(ItemAddActivity.class);
                        break;
                }
        }
        
        /**
         * Runs on mHandler after the debounce delay. It sets mCurSearch and regroups from memory.
         * A string of zero or one character clears the search, so "a" shows everything and "ab"
         * starts filtering.
         */
        private class SearchRunnable implements Runnable {
                private volatile String mSearchString;
                
                public SearchRunnable(String searchString) {
                        setSearchString(searchString);
                }
                
                private void setSearchString(String searchString) {
                        this.mSearchString = searchString;
                }
                
                @Override
                public void run() {
                        if (mSearchString != null && mSearchString.length() > 1)
                                mCurSearch = mSearchString;
                        else
                                mCurSearch = null;
                        // Only regroups mClosetItems. No database query or request is made.
                        populateData();
                        emptyCheck();
                }
        }

}
