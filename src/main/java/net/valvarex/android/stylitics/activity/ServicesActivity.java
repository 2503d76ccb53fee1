/*
 * Shows the signed-in user's partner services as a tappable list with pull-to-refresh, and hands
 * the tapped item to ServicesDetailsActivity. onCreate first draws any cached JSON stored under
 * "key_services" for this user, then asks the server for fresh data. The network callbacks redraw
 * the list, rewrite that cache and reset the mIsGettingData flag that stops a second request from
 * starting. mServicesList is the one list the adapter holds, so updateList changes it in place and
 * never swaps it for a new one.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.PartnerServicesAdapter;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.PartnerServicesModel;
import net.valvarex.android.stylitics.fragment.DialogConfirmFragment;
import net.valvarex.android.stylitics.fragment.DialogInfoFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesActivity extends BaseActivity {
    private static final String TAG = ServicesActivity.class.getSimpleName();

    private PartnerServicesAdapter mAdapter;
    private List<PartnerServicesModel> mServicesList = new ArrayList<PartnerServicesModel>();

    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;

    private boolean mIsGettingData;

    /**
     * Handles both title bar buttons: the info button opens the explanation dialog, and the back
     * view, shown with a menu icon, toggles the side menu instead of going back.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.titlebar_btn1) {
                showInfoDialog();
            } else if (v.getId() == R.id.titlebar_back) {
                toggleResideMenu();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into mServicesList, the same list the adapter draws,
            // so rows and models stay in step.
            PartnerServicesModel service = mServicesList.get(position);
            MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - ServicesDetails", service);
            Intent intent = new Intent(ServicesActivity.this, ServicesDetailsActivity.class);
            // The detail screen reads the model back from the "services_item" extra, so the model
            // must be Parcelable.
            intent.putExtra("services_item", service);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.layout_listview);

        // The gender check ignores case, so "Male" or "MALE" also gets the male background;
        // anything else, including null, gets the default one.
        int bgDrawable = "male".equalsIgnoreCase(mApplication.getLoginData().getGender()) ?
                R.drawable.services_background_male : R.drawable.services_background;

        // Listview
        mListView = (ListView)findViewById(android.R.id.list);
        // The list sits under an overlapping title bar, so its top padding grows by the bar
        // height, and setClipToPadding(false) lets rows scroll beneath the bar.
        mListView.setPadding(0, mListView.getPaddingTop() + getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);
        mListView.setClipToPadding(false);
        mListView.setBackgroundDrawable(Utils.loadBitmapDrawableRGB565(this, bgDrawable));
        mListView.setDivider(getResources().getDrawable(R.drawable.divider_services_list));
        mListView.setSelector(getResources().getDrawable(R.drawable.grill_selector));
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mAdapter = new PartnerServicesAdapter(this, R.layout.services_category_item, mServicesList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);

        // Titlebar
        mTitleBar.setTitle("Services");
        mTitleBar.showButton(clickListener, getResources().getDrawable(R.drawable.icn_info));
        mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
        mTitleBar.showBack(clickListener);

        // Swipe refresh layout
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                fetchData(false);
            }
        });
        
        // Cache
        GeneralCacheModel servicesCache = GeneralCacheModel.selectCache(
                mDbHelper, mApplication.getLoginData().getUserId(), "key_services");
        // A null here means there is no usable cached JSON for this user. The screen then starts
        // empty and fetches with the spinner showing.
        JSONObject servicesObj = servicesCache.valueToJsonObject();
        if (servicesObj != null) {
            // Cached rows are shown at once, and a silent refresh (no spinner) replaces them when
            // the reply arrives.
            updateList(servicesObj);
            fetchData(false);
        } else {
            fetchData(true);
        }
    }

    /**
     * Sends at most one request at a time: calls made while mIsGettingData is set are dropped.
     * Only the callbacks clear the flag, so every path out of a request must reach one of them.
     */
    private void fetchData(boolean showLoading) {
        if (!mIsGettingData) {
            mIsGettingData = true;

            if (showLoading)
                mRefreshLayout.setRefreshing(true);

            HttpRequest request = new HttpRequest(StyliticsCommon.Services.CS_PICKS.url);
            request.setMethod(HttpRequest.REQUEST_METHOD.GET);
            request.setParameter("auth_token", mApplication.getUserToken());
            try {
                mGetPicksNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS.id);
            } catch (MalformedURLException e) {
                // A malformed URL is sent through the same failure path with a null result. This
                // clears the flag and the spinner just as a real network error would.
                mGetPicksCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS.id, null);
            }
        }
    }

    private void showInfoDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment infoDialog = DialogInfoFragment.newInstance(getString(R.string.services_dialog_content));
        infoDialog.show(fm, "ServicesDialogFragment");
    }

    private NetworkHelper.NetworkHelperCallbacks mGetPicksCallbacks = new NetworkHelper.NetworkHelperCallbacks() {

        @Override
        public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
            // The flag is cleared first, so a refresh started by later code in this callback is
            // not blocked.
            mIsGettingData = false;
            updateList(object);
            mRefreshLayout.setRefreshing(false);
            // The raw reply is cached only after updateList ran. The next onCreate can then draw
            // it before any network call.
            GeneralCacheModel.saveCache(mDbHelper,
                    mApplication.getLoginData().getUserId(), "key_services", object.toString());
        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
            // The flag and spinner are reset for every failure, so a later fetch can start; a true
            // result means the error was already handled, and no retry is offered.
            mIsGettingData = false;
            mRefreshLayout.setRefreshing(false);
            if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
                if (!BaseActivity.isOnBackground) {
                    // The retry prompt appears only when the list is still empty and the device is
                    // online. With cached rows showing, or offline, the failure passes silently.
                    if (mServicesList.size() == 0 && NetworkHelper.isOnline(ServicesActivity.this)) {
                        DialogFragment confirmDialog = DialogConfirmFragment.newInstance("retry_dialog", "Network Error",
                                null, "Retry", "Cancel", new DialogConfirmFragment.DialogConfirmCallbacks() {

                                    @Override
                                    public void onPositiveClick(String tag, Object extraData) {
                                        fetchData(true);
                                    }

                                    @Override
                                    public void onNegativeClick(String tag, Object extraData) {
                                    }
                                });
                        confirmDialog.show(getSupportFragmentManager(), null);
                    }
                }
            }
        }
    };
    /**
     * Field initializers run top to bottom, so mGetPicksCallbacks is already set here. Declaring
     * this helper above it would pass null to the constructor.
     */
    private NetworkHelper mGetPicksNetworkHelper = new NetworkHelper(mGetPicksCallbacks);

    /**
     * Parses into a temporary list first, so a JSONException partway through, or a missing "data"
     * key, leaves the shown rows untouched. A null object is ignored.
     */
    protected synchronized void updateList(JSONObject object) {
        if (object != null) {
            try {
                JSONArray items = object.getJSONArray("data");

                List<PartnerServicesModel> parsed = new ArrayList<PartnerServicesModel>();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemObj = items.getJSONObject(i);
                    PartnerServicesModel item = PartnerServicesModel.fromJson(itemObj);
                    parsed.add(item);
                }
                // The rows are cleared and refilled rather than the list being replaced, because
                // the adapter keeps a reference to this exact list.
                mServicesList.clear();
                mServicesList.addAll(parsed);
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
