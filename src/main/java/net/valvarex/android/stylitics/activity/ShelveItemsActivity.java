/*
 * Shows the closet items whose ids arrive in the launching intent, either as a grid of single
 * items or as a list of shelves that group those items by a chosen attribute such as style, color
 * or brand. onCreate reads the extras and calls init, which loads the rows from the database,
 * filtered by archived state, and builds both adapters over the same mClosetItems list. Search
 * text filters the grid adapter or regroups the shelves through getData, while a sort choice
 * switches to shelf mode and regroups. A tap on a shelf opens another instance of this screen with
 * that shelf's ids, and a tap on an item opens ItemActivity2. Database change notifications
 * request a refresh, and refreshData runs init again from scratch.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.adapter.ItemsGridAdapter;
import net.valvarex.android.stylitics.adapter.ShelveListAdapter;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.SearchBar;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

public class ShelveItemsActivity extends BaseSortSearchActivity {
    public static final String EXTRA_SHOW_MODE = "show_mode";
    public static final String EXTRA_SHELVE_NAME = "shelve_name";
    public static final String EXTRA_SHELVE_TYPE = "shelve_type";

    /**
     * Foreground drawable handed to both adapters; it stays null unless a subclass sets it in
     * preInit, which runs before the adapters are built.
     */
    protected Drawable mPhotoForegroundDrawable = null;
    protected SearchBar mSearchBar;

    /**
     * ClosetItemsActivity2.MODE_SHOW_ARCHIVED selects archived items; any other value selects items
     * that are not archived.
     */
    private int mShowMode = ClosetItemsActivity2.MODE_SHOW_ITEMS;
    protected PlusTextView mTvEmpty;
    protected ItemsGridAdapter mAdapter;
    protected GridView mGridView;
    protected long mUserId;
    /**
     * Ids passed in the intent under "item_ids"; they bound every query in init and are forwarded
     * unchanged to ItemActivity2.
     */
    protected ArrayList<Long> mItemIds = new ArrayList<Long>();
    /**
     * Rows loaded for mItemIds; both adapters and getData read this list, and emptyCheck uses its
     * size to tell "no items" from "no results".
     */
    protected ArrayList<ClosetItemModel> mClosetItems = new ArrayList<ClosetItemModel>();
    private String mShelveName;

    private ShelveModel.ShelveType mCurShelveType = ShelveModel.ShelveType.Style;
    protected ShelveListAdapter mShelveListAdapter;
    /**
     * True while the shelf list is shown instead of the grid; it decides which adapter search and
     * emptyCheck act on.
     */
    protected boolean mShelveMode = false;
    private ListView mListView;
    private Handler mHandler = new Handler();
    /**
     * Stays null until the first text change; getData passes it to groupData so that regrouping
     * keeps the current search.
     */
    private String mCurSearch;
    /**
     * Kept so that a second init, run from refreshData, can detach the old watcher from the same
     * search field before adding a new one.
     */
    private TextWatcher mSearchWatcher;

    /**
     * Display options with the empty_item placeholder, shared by the grid and the shelf list.
     */
    private DisplayImageOptions mImageOptions = ImageLoaderHelper.
            getDisplayOptionsRGB565(R.drawable.empty_item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_shelve_items);
        // The id list must be present under "item_ids"; the later check handles a null or empty
        // list.
        mItemIds = (ArrayList<Long>) getIntent().getExtras().getSerializable("item_ids");
        mShelveName = getIntent().getExtras().getString(EXTRA_SHELVE_NAME);
        mShowMode = getIntent().getIntExtra(EXTRA_SHOW_MODE, ClosetItemsActivity2.MODE_SHOW_ITEMS);
        // The shelf grouping type is taken from the intent only when the extra is present,
        // otherwise it stays Style.
        if (getIntent().hasExtra(EXTRA_SHELVE_TYPE)) {
            mCurShelveType = (ShelveModel.ShelveType) getIntent().
                    getSerializableExtra(EXTRA_SHELVE_TYPE);
        }
        // With no ids there is nothing to query, so the screen closes without running init.
        if (mItemIds == null || mItemIds.size() == 0) {
            finish();
        } else {
            mUserId = mApplication.getLoggedUser().getId();
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifying the adapter fires its observer, so emptyCheck reapplies the empty text and
        // view visibility when the screen returns.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hook run first in init, before any view or adapter exists.
     */
    protected void preInit() {

    }

    private void init() {
        preInit();
        showBackButton();
        mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);

        // For ids [3, 7, 9] this gives "3,7,9", which makes the clause "_id IN (3,7,9)"; IFNULL
        // maps a null archived_date to an empty string, so both null and empty dates count as not
        // archived.
        String strItemIds = Utils.join(mItemIds, ",");
        // MODE_SHOW_ARCHIVED lists archived items, anything else lists items not archived
        if (mShowMode == ClosetItemsActivity2.MODE_SHOW_ARCHIVED) {
            mClosetItems = mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                    "_id IN (" + strItemIds + ")" +
                            " AND IFNULL(archived_date, '') != ''",
                    null, null, null, "_id DESC", null);
        } else {
            mClosetItems = mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                    "_id IN (" + strItemIds + ")" +
                            " AND IFNULL(archived_date, '') = ''",
                    null, null, null, "_id DESC", null);
        }

        mAdapter = new ItemsGridAdapter(this, mClosetItems, mImageOptions, mUserId, mApplication,
                mPhotoForegroundDrawable);
        // Every notifyDataSetChanged, including those from filtering, runs emptyCheck so the empty
        // text follows the visible count.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                emptyCheck();
            }
        });
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid cell's tag is read as the item; the grid passes no shelf, so
                // processItemClick gets null for it.
                IShelveItem tmpItem = (IShelveItem) view.getTag();
                processItemClick(id, tmpItem, null);
            }
        });

        // Image loading pauses while the user drags the grid but keeps running during a fling.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
        mGridView.setOnScrollListener(listener);

        mSearchBar = (SearchBar) findViewById(R.id.searchbar);
        mSearchBar.setSearchHint(getString(R.string.search),
                getResources().getDrawable(R.drawable.icn_search_white));
        mSearchBar.getArrowToggle().setVisibility(View.VISIBLE);
        mSearchBar.getArrowToggle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSort();
            }
        });
        // init can run more than once on the same search field, and without this removal each run
        // would stack another watcher.
        if (mSearchWatcher != null) {
            mSearchBar.getSearchField().removeTextChangedListener(mSearchWatcher);
        }
        mSearchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // In shelf mode the shelves are rebuilt from the stored search, while in grid mode
                // the adapter's own Filter narrows the items.
                mCurSearch = s.toString();
                if (mShelveMode) {
                    mShelveListAdapter.addAll(getData());
                    mShelveListAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.getFilter().filter(s);
                }
            }
        };
        mSearchBar.getSearchField().addTextChangedListener(mSearchWatcher);

        mListView = (ListView) findViewById(android.R.id.list);
        // Shelves are grouped once here by the current type and search, even though the grid is
        // the mode shown first.
        mShelveListAdapter = new ShelveListAdapter(this, getData(), mImageOptions, mUserId,
                mApplication, mPhotoForegroundDrawable);
        mShelveListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                emptyCheck();
            }
        });
        // Taps on a single item inside a shelf row arrive through this delegate, separately from
        // taps on the row itself.
        mShelveListAdapter.setDelegate(new ShelveListAdapter.ShelveListAdapterCallbacks() {
            @Override
            public void onShelveItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel) {
                processItemClick(itemId, shelveItem, shelveModel);
            }
        });
        mListView.setAdapter(mShelveListAdapter);
        // When a shelf row is recycled, the horizontal scroll offset of its photo strip is saved
        // into its ShelveModel. This happens only if the holder's tsData matches the adapter's
        // current tsData, so rows built from an older data set never write into the models of the
        // current one.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                try {
                    ShelveListAdapter.ShelveHolder holder = (ShelveListAdapter.ShelveHolder) view.getTag();
                    if (holder.tsData == mShelveListAdapter.getTsData()) {
                        ShelveModel shelve = mShelveListAdapter.getItem(holder.position);
                        shelve.setListScrollX(holder.lvPhotosList.getCurrentX());
                    }
                } catch (Exception e) {
                    // Failures here, such as a tag that is not a ShelveHolder, are printed and
                    // ignored so that recycling is not interrupted.
                    e.printStackTrace();
                }
            }
        });
        PauseOnScrollListener listenerLv = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
        mListView.setOnScrollListener(listenerLv);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a shelf row opens a nested screen holding only that shelf's items.
                processShelveClick(mShelveListAdapter.getItem(position));
            }
        });

        // Top padding covers the title bar and the search container, so the first row starts below
        // them, and clipToPadding false lets rows scroll underneath them; the grid gets an extra
        // 10 dp.
        int extraPadding = getResources().getDimensionPixelSize(R.dimen.titlebar_height)
                + getResources().getDimensionPixelSize(R.dimen.search_container_height);
        mListView.setPadding(
                mListView.getPaddingLeft(),
                extraPadding,
                mListView.getPaddingRight(),
                mListView.getPaddingBottom()
        );
        mListView.setClipToPadding(false);

        mGridView.setPadding(
                mGridView.getPaddingLeft(),
                (int) Utils.convertDpToPixel(10, this) + extraPadding,
                mGridView.getPaddingRight(),
                mGridView.getPaddingBottom()
        );
        mGridView.setClipToPadding(false);

        // The title combines the shelf name with the number of loaded items.
        mTitleBar.setTitle(Utils.getSpannableCount(mShelveName, "", mClosetItems.size(), this));
        postInit();
    }

    /**
     * Hook run last in init, once the adapters, listeners and title are set.
     */
    protected void postInit() {

    }

    /**
     * Groups mClosetItems into shelves by mCurShelveType, passing mCurSearch as well.
     */
    protected ArrayList<ShelveModel> getData() {
        return HelperItemAddEdit.groupData(mCurShelveType, mCurSearch, mClosetItems, this, false, null);
    }

    /**
     * Closes the sort panel, then posts the regrouping to the main-thread handler so it runs after
     * the current click has been handled; the list is first moved back to its top.
     */
    private void sortAction() {
        hideSort();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelectionAfterHeaderView();
                mShelveListAdapter.addAll(getData());
                mShelveListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSortItemClick(View view) {
        switch (view.getId()) {
            case R.id.sort_type:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Style;
                sortAction();
                break;
            case R.id.sort_color:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Color;
                sortAction();
                break;
            case R.id.sort_brand:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Brand;
                sortAction();
                break;
            case R.id.sort_retailer:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Retailer;
                sortAction();
                break;
            case R.id.sort_pattern:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Pattern;
                sortAction();
                break;
            case R.id.sort_most_worn:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.MostWorn;
                sortAction();
                break;
            case R.id.sort_price:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Price;
                sortAction();
                break;
            case R.id.sort_recency:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Recency;
                sortAction();
                break;
            case R.id.sort_favorite:
                toggleShelveMode(true);
                mCurShelveType = ShelveModel.ShelveType.Favorite;
                sortAction();
                break;
            default:
                super.onSortItemClick(view);
                break;
        }
    }

    /**
     * Marks the sort option that matches the given type as checked, if that view implements
     * Checkable; an unmatched type leaves every option unchanged.
     */
    private void checkSortItemByShelveType(ShelveModel.ShelveType shelveType) {
        View view = null;
        switch (shelveType) {
            case Style:
                view = findViewById(R.id.sort_type);
                break;
            case Color:
                view = findViewById(R.id.sort_color);
                break;
            case Pattern:
                view = findViewById(R.id.sort_pattern);
                break;
            case Brand:
                view = findViewById(R.id.sort_brand);
                break;
            case Favorite:
                view = findViewById(R.id.sort_favorite);
                break;
            case Retailer:
                view = findViewById(R.id.sort_retailer);
                break;
            case Price:
                view = findViewById(R.id.sort_price);
                break;
            case MostWorn:
                view = findViewById(R.id.sort_most_worn);
                break;
            case Recency:
                view = findViewById(R.id.sort_recency);
                break;
            default:
                break;
        }
        if (view != null && view instanceof Checkable) {
            ((Checkable) view).setChecked(true);
        }
    }

    /**
     * Only the view for the chosen mode is visible, the other is GONE.
     */
    private void toggleShelveMode(boolean shelveMode) {
        mShelveMode = shelveMode;
        if (shelveMode) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the ids of every item in the shelf and opens a new instance of this screen with the
     * shelf name as title. The show mode and current grouping type are passed along, so the nested
     * screen applies the same archived filter.
     */
    protected void processShelveClick(ShelveModel shelveModel) {
        ArrayList<Long> itemIds = new ArrayList<Long>();
        for (IShelveItem closetItem : shelveModel.getItems()) {
            itemIds.add(closetItem.getId());
        }
        Intent intent = new Intent().setClass(this, ShelveItemsActivity.class);
        intent.putExtra(EXTRA_SHELVE_NAME, shelveModel.getName());
        intent.putExtra("item_ids", itemIds);
        intent.putExtra(EXTRA_SHOW_MODE, mShowMode);
        intent.putExtra(EXTRA_SHELVE_TYPE, mCurShelveType);
        startActivity(intent);
    }

    /**
     * Only itemId is read; ItemActivity2 gets the full id list of this screen, not just the
     * clicked shelf's ids. CLEAR_TOP with SINGLE_TOP reuses an ItemActivity2 already in the task
     * and removes the activities above it.
     */
    protected void processItemClick(long itemId, IShelveItem shelveItem, ShelveModel shelveModel) {
        Intent intent = new Intent().setClass(this, ItemActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("item_id", itemId);
        intent.putExtra("item_ids", mItemIds);
        startActivity(intent);
    }

    /**
     * Set by update when a closet_item row was updated, and consumed by the next refreshData.
     */
    boolean mItemUpdated = false;

    @Override
    public void update(Observable observable, Object data) {
        // Any change to the closet_item table asks for a forced refresh, and only an Update action
        // also sets mItemUpdated.
        if (data instanceof DbChangeMessage) {
            if (((DbChangeMessage) data).getTableName().equals("closet_item")) {
                if (((DbChangeMessage) data).getAction() == DbChangeMessage.ACTION.Update) {
                    mItemUpdated = true;
                }
                setForceRefreshData(true);
            }
        }
    }

    @Override
    public void refreshData() {
        // After an item update the title falls back to "Items", and grid mode is switched to shelf
        // mode with the sort option of the current type checked. Only the flag changes here; the
        // views are switched when emptyCheck later calls toggleShelveMode.
        if (mItemUpdated) {
            mItemUpdated = false;
            mShelveName = "Items";
            if (!mShelveMode) {
                mShelveMode = true;
                checkSortItemByShelveType(mCurShelveType);
            }
        }
        // Re-queries the same ids and rebuilds both adapters and listeners, so an item whose
        // archived state changed can drop out of the list.
        init();
    }

    /**
     * Counts the adapter of the current mode and, at zero, hides both views and shows a message.
     * For example, with 5 loaded items and a search that matches none, the count is 0 but
     * mClosetItems holds 5, so no_results is shown; no_items appears only when nothing was loaded
     * at all.
     */
    protected void emptyCheck() {
        int listSize = 0;
        if (mShelveMode) {
            if (mShelveListAdapter != null) {
                listSize = mShelveListAdapter.getCount();
            }
        } else {
            if (mAdapter != null) {
                listSize = mAdapter.getCount();
            }
        }
        if (listSize == 0) {
            String s = (mClosetItems.size() == 0) ?
                    getString(R.string.no_items)
                    :
                    getString(R.string.no_results);
            mTvEmpty.setText(s);
            mTvEmpty.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
        } else {
            mTvEmpty.setVisibility(View.GONE);
            // A nonzero count restores the view that belongs to the current mode.
            toggleShelveMode(mShelveMode);
        }
    }
}
