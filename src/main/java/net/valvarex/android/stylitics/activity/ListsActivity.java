/*
 * Shows the user's lists under a "create list" header, with a fixed wishlist row always at index 0
 * of mLists. updateLists fetches the lists while the mIsGettingLists flag blocks overlapping
 * requests, and its callback rebuilds mLists through recreateList and then appends each server
 * item. loadStats fetches closet stats and writes the wishlist item count into
 * StyliticsApplication.wishWishlistItemsCount and into row 0. Long-pressing a user list selects it
 * and opens an options bar, whose buttons share the list, rename it with a PUT request, or delete
 * it by removing it at once and putting it back if the delete fails. Typing a name in the header
 * opens ListPackingActivity for a result, and RESULT_OK reloads the lists.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ListsAdapter;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusEditText;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ListModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.fragment.DialogTextEntryFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsActivity extends BaseActivity {

    private PlusTextView mPTVCreateList;
    private PlusEditText mPETNameList;
    private ImageView mIVArrowCreateList;
    private LinearLayout mContainerOptions;
    private ListView mListView;

    private ListsAdapter mAdapter;
    private List<ListModel> mLists = new ArrayList<>();
    /**
     * This flag is set when a lists request starts and cleared in both of its callbacks, so a
     * second updateLists call made meanwhile does nothing.
     */
    private boolean mIsGettingLists = false;

    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(
            R.drawable.empty_item);

    /**
     * This is the list chosen by the last long-press, and the option-bar actions and rename dialog
     * act on it.
     */
    private ListModel mSelectedListModel;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Finds the renamed list by the "id" in the reply and updates its name in place, with no full
     * reload. A JSON error is passed on as a failure with a null result.
     */
    private NetworkHelper.NetworkHelperCallbacks mRenameListNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        @Override
        public void onJSONReceived(JSONObject jsonObject, Integer requestType, Object optionalObject) {
            try {
                Long listId = jsonObject.getLong("id");
                for (int i = 0; i < mLists.size(); i++) {
                    ListModel listModel = mLists.get(i);
                    if (listModel.getId() == listId){
                        listModel.setName(jsonObject.getString("name"));
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onConnectionFailed(null, requestType, optionalObject);
            }

        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult result, Integer requestType, Object optionalObject) {
            if(!ListsActivity.this.processGeneralNetworkError(result, requestType, optionalObject)) {

            }
        }
    };
    /**
     * Declared after its callbacks so the initializer receives a non-null object.
     */
    private NetworkHelper mRenameListNetworkHelper = new NetworkHelper(mRenameListNetworkCallbacks);

    private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks =
            new DialogTextEntryFragment.DialogTextEntryCallbacks() {
                @Override
                public void onDialogTextReady(String tag, DialogTextEntryFragment dialogTextEntryFragment) {
                }

                @Override
                public void onDialogTextOk(String tag, String text) {
                    String listNewName = text;
                    // An empty name, or no selected list, sends no request.
                    if (listNewName != null && !listNewName.isEmpty() && mSelectedListModel != null) {
                        requestRenameList(listNewName, mSelectedListModel.getId());
                    }

                }

                @Override
                public void onDialogTextCancel(String tag) {

                }
            };

    /**
     * A null "wish_list_items" counts as 0. The count is stored app-wide and in row 0, which
     * recreateList always fills with the wishlist entry, so the row picks up the new value.
     */
    private NetworkHelper.NetworkHelperCallbacks mStyleStatsNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        @Override
        public void onJSONReceived(JSONObject jsonObject, Integer requestType, Object optionalObject) {
            try {
                StyliticsApplication.wishWishlistItemsCount = jsonObject.isNull("wish_list_items") ? 0 :
                        jsonObject.getInt("wish_list_items");
                ListModel wishlistedRow = mLists.get(0);
                if (wishlistedRow != null){
                    wishlistedRow.setMembersCount(StyliticsApplication.wishWishlistItemsCount);
                    if (mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult result, Integer requestType, Object optionalObject) {
            if(!ListsActivity.this.processGeneralNetworkError(result, requestType, optionalObject)) {

            }
        }
    };

    /**
     * On success the list is rebuilt from scratch: recreateList clears it and adds the wishlist
     * row, then every item in "data" is appended. A JSON error after recreateList leaves only the
     * wishlist row.
     */
    private NetworkHelper.NetworkHelperCallbacks mGetListsNetworkHelperCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        @Override
        public void onJSONReceived(JSONObject jsonObject, Integer requestType, Object optionalObject) {
            mIsGettingLists = false;
            ((LoadingView)findViewById(R.id.progress_loading)).setVisibility(View.GONE);

            try {
                JSONArray items = jsonObject.getJSONArray("data");
                recreateList();
                for(int i = 0; i < items.length(); i++) {
                    JSONObject itemObj = items.getJSONObject(i);
                    ListModel list = new ListModel(itemObj);
                    mLists.add(list);
                }
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult result, Integer requestType, Object optionalObject) {
            // Cleanup runs for every failure, so a later load can start; the retry dialog only
            // when processGeneralNetworkError returns false.
            mIsGettingLists = false;
            ((LoadingView)findViewById(R.id.progress_loading)).setVisibility(View.GONE);
            mRefreshLayout.setRefreshing(false);
            if(!ListsActivity.this.processGeneralNetworkError(result, requestType, optionalObject)) {
                // The retry dialog only appears when the activity is in the foreground, nothing
                // beyond the wishlist row has loaded, and the device is online, so a failed
                // refresh over data already shown stays silent.
                if(!isOnBackground && mLists.size() <=1 && NetworkHelper.isOnline(ListsActivity.this)) {
                    DialogFragment confirmDialog = DialogConfirmFragment.newInstance("retry_dialog", "Network Error",
                            null, "Retry", "Cancel", new DialogConfirmFragment.DialogConfirmCallbacks() {
                                @Override
                                public void onPositiveClick(String tag, Object extraData) {
                                    updateLists(true);
                                }

                                @Override
                                public void onNegativeClick(String tag, Object extraData) {
                                }
                            });

                    confirmDialog.show(getSupportFragmentManager(), null);
                }
            }
        }
    };
    private NetworkHelper mGetListsNetworkHelper = new NetworkHelper(mGetListsNetworkHelperCallbacks);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.layout_listview);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Copies the app-wide wishlist count into row 0 so the row shows the latest stored value
        // each time the screen resumes.
        if (!mLists.isEmpty()) {
            mLists.get(0).setMembersCount(StyliticsApplication.wishWishlistItemsCount);
        }
        mAdapter.notifyDataSetInvalidated();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a change to the ListModel table asks for a forced refresh, and other table changes
        // are ignored.
        if (data instanceof DbChangeMessage) {
            if (((DbChangeMessage) data).getTableName().equals(ListModel.class.getSimpleName())) {
                setForceRefreshData(true);
            }
        }
    }

    @Override
    public void refreshData() {
        // This reload passes false, so the full-screen loading view stays hidden.
        updateLists(false);
    }

    private void init() {

        // All setup, including the first lists and stats loads, runs only when mTitleBar is set.
        if(mTitleBar != null) {
            showBackButton();
            mTitleBar.setTitle(getString(R.string.lists));
            // The back slot shows the menu icon and opens the side menu instead of going back.
            mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
            mTitleBar.showBack(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    toggleResideMenu();
                }
            });

            mContainerOptions = (LinearLayout)findViewById(R.id.container_options);
            getLayoutInflater().inflate(R.layout.options_bar_edit_list, mContainerOptions, true);

            mListView = (ListView)findViewById(android.R.id.list);

            mListView.setSelector(getResources().getDrawable(android.R.color.transparent));
            // The top padding grows by the title bar height and clipping to padding is off, so the
            // first row starts below the title bar while rows can still scroll beneath it.
            mListView.setPadding(0, mListView.getPaddingTop()+ getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);
            mListView.setClipToPadding(false);

            mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
            GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);
            // Pull-to-refresh reloads without the full-screen loading view because the refresh
            // spinner already shows, and it also refreshes the wishlist count.
            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateLists(false);
                    loadStats();
                }
            });

            mListView.setFooterDividersEnabled(false);

            View.OnClickListener onHeaderClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPETNameList != null) {
                        if (mPETNameList.getId() == v.getId() && !mPETNameList.isFocused()) {
                            mPETNameList.requestFocus();
                            return;
                        } else {
                            if (startCreateListActivity()) {
                                return;
                            }
                        }
                    }
                    mPTVCreateList.setVisibility(View.GONE);
                    mPETNameList.setVisibility(View.VISIBLE);
                    mPETNameList.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(mPETNameList, InputMethodManager.SHOW_IMPLICIT);

                    // the keyboard's done action starts list creation with the typed name
                    mPETNameList.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mPETNameList.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                return startCreateListActivity();
                            }
                            return false;
                        }
                    });
                }
            };

            ViewGroup headerView = (ViewGroup) View.inflate(this, R.layout.header_item_create_list, null);
            mPTVCreateList = (PlusTextView) headerView.findViewById(R.id.ptv_create_list);
            mPETNameList = (PlusEditText) headerView.findViewById(R.id.pet_name_list);
            mIVArrowCreateList = (ImageView) headerView.findViewById(R.id.iv_arrow_create_list);
            headerView.setOnClickListener(onHeaderClickListener);

            mPTVCreateList.setOnClickListener(onHeaderClickListener);
            mIVArrowCreateList.setOnClickListener(onHeaderClickListener);

            View iconCreateRawImageView = headerView.findViewById(R.id.iv_ic_list_create);
            iconCreateRawImageView.setOnClickListener(onHeaderClickListener);

            View headerCreateButton = headerView.findViewById(R.id.header_create_list);
            headerCreateButton.setOnClickListener(onHeaderClickListener);

            // The header takes ListView position 0, so list positions are offset by one from
            // mLists indexes.
            mListView.addHeaderView(headerView);
            recreateList();

            mAdapter = new ListsAdapter(this, R.layout.list_item_list, mLists,
                    mImageOptions, mApplication.getLoggedUser().getAvatarUrl());

            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Intent intent;

                    // Position 1 maps to mLists[0], the wishlist row, which opens its own screen.
                    // Position 2, for example, opens mLists[1] in ListPackingActivity.
                    if (position != 1){
                        intent = new Intent(getApplicationContext(), ListPackingActivity.class);
                        intent.putExtra("id", (mLists.get(position - 1)).getId());
                        intent.putExtra("name", (mLists.get(position - 1)).getName());
                    } else {
                        intent = new Intent(getApplicationContext(), WishlistedItemsActivity.class);
                    }

                    startActivity(intent);
                }
            });
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int id, long l) {
                    // The third parameter is the ListView position, despite its name. Requiring
                    // more than 1 skips both the header and the wishlist, so only user lists can
                    // be selected, and position 2 selects mLists[1].
                    if (id > 1) {
                        mSelectedListModel = mLists.get(id - 1);
                        toggleOptoinbar();
                        return true;
                    }
                    return false;
                }
            });

            updateLists(true);
            loadStats();
        }
    }

    /**
     * One method both opens and closes the options bar, and each action below calls it first to
     * close the bar that was open for the long-press.
     */
    private void toggleOptoinbar() {
        if (mContainerOptions.getVisibility() == View.VISIBLE) {
            mContainerOptions.setVisibility(View.GONE);
        } else {
            mContainerOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public with a single View parameter, the signature that android:onClick in layout XML
     * requires, and it dispatches on the clicked view's id.
     */
    public void onOptionItemClick(View view) {
        int id = view.getId();
        if (id == R.id.dlg_close) {
            toggleOptoinbar();
        } else if (id == R.id.dlg_share) {
            toggleOptoinbar();
            if (mSelectedListModel != null) {
                // Only the id is passed, so ListShareActivity reads the wishlist flag as false.
                Intent intent = new Intent(getApplicationContext(), ListShareActivity.class);
                intent.putExtra("id", mSelectedListModel.getId());
                startActivity(intent);
            }
        } else if (id == R.id.dlg_rename_list) {
            toggleOptoinbar();
            DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance(
                    "rename", mSelectedListModel != null ? mSelectedListModel.getName() : "",
                    mTextEntryCallbacks);
            dlg.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            dlg.show(getSupportFragmentManager(), "rename");
            dlg.setTitle(getString(R.string.rename_list));
        } else if (id == R.id.dlg_delete_list) {
            toggleOptoinbar();
            if (mSelectedListModel != null) {
                final ListModel list = this.mSelectedListModel;
                // The index is captured before onPreExecute removes the list, so onFail can put it
                // back in the same place. The variables are final because the anonymous helper
                // captures them.
                final int position = mLists.indexOf(list);
                if (position != -1){
                    MyDeleteListHelper mDeleteListHelper = new MyDeleteListHelper(mApplication.getUserToken()) {
                        @Override
                        protected void onFail() {
                            mLists.add(position, list);
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        protected void onSuccess() {
                            hideLoading();
                        }

                        @Override
                        protected void onPreExecute() {
                            mLists.remove(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    };
                    mDeleteListHelper.startListDeleteRequest(list.getId());

                }
            }
        }
    }

    private void requestRenameList(String name, long listId) {
        // The list id fills the URL template, and the new name is sent as "list[name]" in a PUT
        // request.
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST.url, listId));

        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("list[name]", name);

        try {
            mRenameListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS_LIST.id);
        } catch (MalformedURLException e) {
            mRenameListNetworkCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS_LIST.id, null);
        }
    }

    /**
     * The wishlist row uses id 0 and the current app-wide count. Every rebuild starts from this
     * row, which keeps the wishlist at index 0.
     */
    private void recreateList() {
        mLists.clear();
        //add protected list, wishlist
        mLists.add(new ListModel(0, getString(R.string.wishlist), null, StyliticsApplication.wishWishlistItemsCount));
    }

    private void loadStats(){
        // A new NetworkHelper is built for each call, so stats requests are not guarded like the
        // lists request.
        HttpRequest httpRequest = new HttpRequest(StyliticsCommon.Services.CLOSET_STATS.url);
        httpRequest.setParameter("auth_token", mApplication.getUserToken());
        try {
            new NetworkHelper(mStyleStatsNetworkCallbacks).loadURLString(httpRequest, StyliticsCommon.Services.CLOSET_STATS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void updateLists(boolean isLoadingNeeded) {

        if(!mIsGettingLists) {
            mIsGettingLists = true;
            // The full-screen loading view appears only when the caller asks for it. The first
            // load and the retry pass true, and the refresh paths pass false.
            if(isLoadingNeeded) {
                ((LoadingView)findViewById(R.id.progress_loading)).setVisibility(View.VISIBLE);
            }
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.LISTS.url);
            request.setMethod(HttpRequest.REQUEST_METHOD.GET);
            request.setParameter("auth_token", mApplication.getUserToken());

            try {
                mGetListsNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS.id);
            } catch (MalformedURLException e) {
                // A bad URL goes through the failure callback, which clears mIsGettingLists, so
                // later loads can still start.
                mGetListsNetworkHelperCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS.id, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK result reloads the lists and resets
        // the header to its collapsed text.
        if (resultCode == RESULT_OK) {
            // Update list after create new one
            updateLists(false);

            // reset the create new list header
            mPTVCreateList.setVisibility(View.VISIBLE);
            mPETNameList.setVisibility(View.GONE);
            mPETNameList.setText("");
        }
    }

    /**
     * Returns true only when a non-empty name launched ListPackingActivity with request code 1.
     * The header click handler and the keyboard's done action use that value to decide whether the
     * event is handled.
     */
    private boolean startCreateListActivity() {
        boolean isActivityStarted = false;

        String newListName = mPETNameList.getText().toString();
        if(!newListName.equalsIgnoreCase("")) {
            Intent intent = new Intent(getApplicationContext(), ListPackingActivity.class);
            intent.putExtra("name", newListName);
            startActivityForResult(intent, 1);
            isActivityStarted = true;
        }

        return isActivityStarted;
    }
}
