/*
 * Lets the user search a remote catalog by text, show the matches as an image grid, and hand the
 * chosen item back to the caller. Pressing Done stores the text in mCurSearch and runs
 * performSearch, which empties the grid and sends a request through NetworkHelper. The JSON reply
 * arrives in onJSONReceived and refills mCatalogItems, the one list the grid adapter reads.
 * Tapping a cell records mLastClickedItem and opens ViewImageActivity. When that screen returns
 * RESULT_OK, the image is first downloaded to the file named in the launching intent, if one was
 * given, and then the item is returned as the result and the activity finishes.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.SearchBar;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.ItemCatalogModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.BitmapUtils;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCatalogActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
    /**
     * Key under which processCatalogItemSelection puts the chosen ItemCatalogModel in the result
     * intent.
     */
    public static final String EXTRA_SELECTED_CATALOG_ITEM = "selected_catalog_item";

    /**
     * Request code for the viewer screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SELECT_CATALOG_ITEM = 1;


    /**
     * The adapter holds this same list object, not a copy, so every change must be followed by
     * mAdapter.notifyDataSetChanged(). Grid click positions also index it directly.
     */
    private ArrayList<ItemCatalogModel> mCatalogItems = new ArrayList<ItemCatalogModel>();
    private GridView mGridView;
    private ItemsCatalogAdapter mAdapter;
    private NetworkHelper mNetworkHelper;
    /**
     * The last text submitted with Done, or null after the clear button. The retry dialog reuses
     * it through performSearch.
     */
    private String mCurSearch;
    private PlusTextView mTvEmpty;
    private SearchBar mSearchBar;

    private LoadingView mPbLoading;
    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item);

    /**
     * Set from the "save_photo_to_file" extra; when it is null, the selection is returned without
     * any download.
     */
    private File mFileDestination;
    /**
     * Set on each grid tap and read in onActivityResult; it is the only link between the tapped
     * cell and the returned result.
     */
    private ItemCatalogModel mLastClickedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_item_catalog_inc);
        checkExtras(getIntent());
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible cells, so getView calls displayImage again for each of them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the helper to cancel any pending search once the screen is no longer visible.
        mNetworkHelper.cancel();
    }

    private void checkExtras(Intent intent) {
        // getSerializableExtra returns null when the extra is absent, which selects the
        // no-download path later.
        mFileDestination = (File) intent.getSerializableExtra("save_photo_to_file");
    }

    private void init() {

        showBackButton();
        mTitleBar.setTitle(getString(R.string.search_catalog));
        mNetworkHelper = new NetworkHelper(this);

        mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);
        mTvEmpty.setText("Enter search criteria and press 'Done'.");
        mPbLoading = (LoadingView) findViewById(R.id.progress_loading);

        mAdapter = new ItemsCatalogAdapter(this, mCatalogItems, mImageOptions);

        mGridView = (GridView) findViewById(R.id.gridview);

        mGridView.setEmptyView(mTvEmpty);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i is used on mCatalogItems directly because the adapter's getItem reads
                // the same list.
                mLastClickedItem = mCatalogItems.get(i);

                Intent intent = new Intent().setClass(ItemCatalogActivity.this, ViewImageActivity.class);
                intent.putExtra("image_url", mLastClickedItem.getImageUrl());
                intent.putExtra("title", mLastClickedItem.getName());
                intent.putExtra("selection_mode_text", getString(R.string.save));
                startActivityForResult(intent, REQUEST_SELECT_CATALOG_ITEM);

            }
        });
        // Per the image library's constructor, loading pauses while the user drags the grid (true)
        // but not during a fling (false).
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
        mGridView.setOnScrollListener(listener);

        mSearchBar = (SearchBar) findViewById(R.id.searchbar);
        mSearchBar.getSearchField().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchBar.setSearchHint(getString(R.string.search), getResources().getDrawable(R.drawable.icn_search_white));
        mSearchBar.getSearchField().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search. Returning false leaves the action
                // unconsumed, so the system's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mCurSearch = v.getText().toString();
                    performSearch();
                }
                return false;
            }
        });
        mSearchBar.getSearchClear().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the screen to its initial state: it cancels the pending request, empties
                // the grid and restores the prompt text and hidden spinner.
                mSearchBar.getSearchField().setText("");
                mNetworkHelper.cancel();
                mCurSearch = null;

                mCatalogItems.clear();
                mAdapter.notifyDataSetChanged();
                mTvEmpty.setText("Enter search criteria and press 'Done'.");
                mPbLoading.setVisibility(View.INVISIBLE);
            }
        });
        mSearchBar.show();
    }

    private void performSearch() {
        // Old results are cleared first. notifyDataSetChanged makes the grid's empty view visible,
        // so hiding mTvEmpty must come after it. Once a reply produces an empty list, the empty
        // view shows no_results.
        mCatalogItems.clear();
        mAdapter.notifyDataSetChanged();

        searchRequest(mCurSearch);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("search_term", mCurSearch));
        MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - CatalogSearch ", nameValuePairs);
        mTvEmpty.setText(getString(R.string.no_results));
        mTvEmpty.setVisibility(View.GONE);
        mPbLoading.setVisibility(View.VISIBLE);
    }

    private void searchRequest(String query) {
        UserModel.Gender userGender;
        // The gender sent is the logged-in user's gender. It falls back to Female when nobody is
        // logged in or the gender is Unspecified, so the query always carries a concrete value.
        if (mApplication.getLoggedUser() != null) {
            userGender = mApplication.getLoggedUser().getGender();
        } else {
            userGender = UserModel.Gender.Female;
        }
        if (userGender == UserModel.Gender.Unspecified) userGender = UserModel.Gender.Female;

        // The URL is the service URL plus "?q=" with the encoded query, then "&gender=" with the
        // gender string.
        HttpRequest httpRequest = new HttpRequest(StyliticsCommon.Services.SEARCH_CATALOG_STYLITICS.url + "?q=" + HttpRequest.encodeString(query) + "&gender=" + UserModel.getGenderString(this, userGender));
        try {
            // Any failure to start the request goes to onConnectionFailed with a null result
            // object, the same path as a failed connection.
            mNetworkHelper.loadURLString(httpRequest, StyliticsCommon.Services.SEARCH_CATALOG_STYLITICS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.SEARCH_CATALOG_STYLITICS.id, null);
        } catch (Exception e) {
            onConnectionFailed(null, StyliticsCommon.Services.SEARCH_CATALOG_STYLITICS.id, null);
        }
    }

    @Override
    public void onJSONReceived(JSONObject mJson, Integer mServiceId, Object mObj) {

        // The spinner is hidden for any reply, before the service id is checked.
        mPbLoading.setVisibility(View.INVISIBLE);

        if (mServiceId.intValue() == StyliticsCommon.Services.SEARCH_CATALOG_STYLITICS.id) {

            try {
                // Each element of "data" is parsed by fromJsonStylitics. For example, a reply with
                // 3 entries where one has an empty image URL yields 2 grid cells.
                JSONArray results = mJson.getJSONArray("data");
                // Clearing again makes sure the list holds only this reply's entries.
                mCatalogItems.clear();
                for (int i = 0; i < results.length(); i++) {
                    ItemCatalogModel catalogEntry = ItemCatalogModel.fromJsonStylitics(results.getJSONObject(i));
                    // entries without an image are skipped
                    if (!"".equals(catalogEntry.getImageUrl())) {
                        mCatalogItems.add(catalogEntry);
                    }
                }
                mAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // On a parse error the grid is left empty, so the empty view shows the no_results
                // text; no retry is offered here.
                e.printStackTrace();
                mCatalogItems.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the activity's list by reference. It never changes the list itself, it only reflects
     * it.
     */
    private static class ItemsCatalogAdapter extends BaseAdapter {
        private ArrayList<ItemCatalogModel> mCatalogItems = new ArrayList<ItemCatalogModel>();
        private Context mContext;
        private AbsListView.LayoutParams mPhotoLayoutParams;
        private DisplayImageOptions mImageOptions;

        public ItemsCatalogAdapter(Context ctx, ArrayList<ItemCatalogModel> catalogItems, DisplayImageOptions imageOptions) {
            mCatalogItems = catalogItems;
            mImageOptions = imageOptions;
            mContext = ctx;
            // Every new cell gets this one fixed size, taken from the shelve dimensions.
            mPhotoLayoutParams = new AbsListView.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.shelve_image_width), mContext.getResources()
                    .getDimensionPixelSize(R.dimen.shelve_image_height));
        }

        @Override
        public int getCount() {
            return mCatalogItems.size();
        }

        @Override
        public ItemCatalogModel getItem(int position) {
            return mCatalogItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across searches.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShelvePhoto shelvePhoto;
            // Background and size are set only on newly created cells; recycled cells already
            // carry them from their first creation.
            if (convertView == null) {
                shelvePhoto = new ShelvePhoto(mContext);
                shelvePhoto.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.photo_frame2));
                shelvePhoto.setLayoutParams(mPhotoLayoutParams);
            } else {
                shelvePhoto = (ShelvePhoto) convertView;
            }
            ItemCatalogModel catalogItem = getItem(position);
            // displayImage is called on every bind, so a recycled cell shows the new item's image,
            // with the empty_item placeholder from mImageOptions while it loads.
            ImageLoader.getInstance().displayImage(catalogItem.getImageUrl(), shelvePhoto, mImageOptions);
            return shelvePhoto;
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult mResultObj, Integer mServiceId, Object mObj) {
        // If the shared handler reports the error as handled, the local handling below is skipped.
        if (processGeneralNetworkError(mResultObj, mServiceId, mObj))
            return;
        mPbLoading.setVisibility(View.GONE);
        mTvEmpty.setVisibility(View.VISIBLE);
        // The retry dialog appears only when the activity is in the foreground and the device is
        // online. Retry reruns performSearch with the same mCurSearch.
        if (!isOnBackground && NetworkHelper.isOnline(this)) {
            DialogFragment confirmDialog = DialogConfirmFragment.newInstance("retry_dialog", "Catalog search error", null, "Retry", "Cancel", new DialogConfirmFragment.DialogConfirmCallbacks() {
                @Override
                public void onPositiveClick(String dialogTag, Object obj) {
                    performSearch();

                }

                @Override
                public void onNegativeClick(String dialogTag, Object obj) {
                }
            });
            confirmDialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, for example leaving the viewer with back, keeps the
        // user on the grid.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_CATALOG_ITEM:
                if (mLastClickedItem == null) return;

                // download the image into the requested file before returning the selection
                if (mFileDestination != null) {
                    // The download runs off the main thread. A loading indicator is shown before
                    // it and hidden after it. On failure a toast is shown and the user stays on
                    // the grid; on success the item is returned.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            showLoading("Downloading");
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean result;
                            try {
                                // Opening the destination file can throw FileNotFoundException,
                                // which is reported as a failed download.
                                result = BitmapUtils.downloadUrlToStream(mLastClickedItem.getImageUrl(), new FileOutputStream(mFileDestination));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                result = false;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            hideLoading();
                            // doInBackground always returns a non-null Boolean, so unboxing here
                            // is safe.
                            if (!result) {
                                Toast.makeText(ItemCatalogActivity.this, "Error downloading image", Toast.LENGTH_SHORT).show();
                            } else {
                                processCatalogItemSelection(mLastClickedItem);
                            }
                        }
                    }.execute();
                } else
                    processCatalogItemSelection(mLastClickedItem);
                break;
        }

    }

    /**
     * Puts the item in the result under EXTRA_SELECTED_CATALOG_ITEM, sets RESULT_OK and closes the
     * screen.
     */
    private void processCatalogItemSelection(ItemCatalogModel catalogItem) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_CATALOG_ITEM, catalogItem);
        setResult(RESULT_OK, intent);
        finish();
    }
}
