/*
 * Shows the users who liked an item or an outfit, or who voted for a vote option, chosen by the
 * mode extra. onCreate reads the ids and the mode and finishes at once when the id is 0. Otherwise
 * init builds the list and calls loadLikers for page 1. The JSON reply in onJSONReceived becomes
 * PeopleItem rows, which are appended to mListItems, the list the ComplexListAdapter shows. Row
 * taps come back through onPeopleItemCallbacks, which either toggles following or opens a closet
 * screen.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.PeopleItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.UserShortModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPeopleActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {

    public static final String EXTRA_MODE          = "item_mode";
    public static final String EXTRA_ID            = "id";
    public static final String EXTRA_ID2           = "id2";
    public static final String EXTRA_TITLE         = "extra_title";

    /**
     * Values of EXTRA_MODE that choose which service URL loadLikers calls and how the reply is
     * parsed.
     */
    public static final int KEY_ITEM_LIKERS         = 1;
    public static final int KEY_OUTFIT_LIKERS       = 2;
    public static final int KEY_VOTE_OPTION_USERS   = 3;

    /**
     * Service id passed to the helper and checked in onJSONReceived to recognise the reply.
     */
    private static final int REQUEST_LIKERS_GET = 1000;
    /**
     * Number of entries requested per page.
     */
    private static final int PAGE_SIZE          = 200;
    private static final int VIEW_TYPE_PEOPLE = 0;
    /**
     * onActivityResult finishes the screen when a result arrives with this code.
     */
    private final int REQUEST_CODE_INIVTE_USERS = 1500;

    private ListView                    mLv;
    private ComplexListAdapter          mAdapter;
    private NetworkHelper               mNetworkHelper;
    private LoadingView mPbLoading;

    private ArrayList<IComplexListItem> mListItems      = new ArrayList<IComplexListItem>();

    private int mItemMode;
    private long mId;
    private long mId2;
    /**
     * Stays 0 when the login data cannot be read in onCreate.
     */
    private long mLoggeUserId                           = 0;

    /**
     * Placeholder images: male users get mImageOptionsMale, and every other gender gets the female
     * placeholder.
     */
    private DisplayImageOptions         mImageOptions               = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_profile_female);
    private DisplayImageOptions         mImageOptionsMale           = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_profile_male);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is used without a null check, so the screen must be started with extras. The
        // mode defaults to 2, KEY_OUTFIT_LIKERS.
        mId = getIntent().getExtras().getLong(EXTRA_ID, 0);
        mId2 = getIntent().getExtras().getLong(EXTRA_ID2, 0);
        mItemMode = getIntent().getExtras().getInt(EXTRA_MODE, 2);

        //if id is 0, we don't need this screen
        if(mId == 0) {
            finish();
            return;
        }

        try {
            // A failure here is only logged, and mLoggeUserId keeps its default of 0.
            mLoggeUserId = mApplication.getLoginData().getUserId();
        } catch(Exception e){ e.printStackTrace(); }
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.layout_listview);
        init();
    }


    private void init() {
        mNetworkHelper = new NetworkHelper(this);

        mPbLoading = (LoadingView)findViewById(R.id.progress_loading);
        mLv = (ListView)findViewById(android.R.id.list);
        mLv.setSelector(getResources().getDrawable(android.R.color.transparent));
        // Top padding equal to the title bar height, with clipToPadding off, lets rows start below
        // the bar but scroll underneath it in the overlapping layout.
        mLv.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, 0);
        mLv.setClipToPadding(false);

        mAdapter = new ComplexListAdapter(this, mListItems);
        mLv.setAdapter(mAdapter);

        if (getIntent().hasExtra(EXTRA_TITLE)) {
            mTitleBar.setTitle(getIntent().getExtras().getString(EXTRA_TITLE));
        } else {
            mTitleBar.setTitle("Likers");
        }

        showBackButton();

        loadLikers(1);

    }

    private void loadLikers(int page) {
        mPbLoading.setVisibility(View.VISIBLE);
        String url;
        // Item mode formats ITEM_LIKERS with mId, and vote mode formats VOTES with mId and mId2.
        // Any other mode value falls through to OUTFIT_LIKERS with mId.
        if(mItemMode == KEY_ITEM_LIKERS) {
            url = String.format(StyliticsCommon.Services.ITEM_LIKERS.url, mId);
        } else if(mItemMode == KEY_VOTE_OPTION_USERS) {
            url = String.format(StyliticsCommon.Services.VOTES.url, mId, mId2);
        } else {
            url = String.format(StyliticsCommon.Services.OUTFIT_LIKERS.url, mId);
        }
        HttpRequest req = new HttpRequest(url);
        req.setMethod(HttpRequest.REQUEST_METHOD.GET);
        // Sent with the token, the page number and PAGE_SIZE as parameters.
        req.setParameter("auth_token", mApplication.getUserToken());
        req.setParameter("page", page);
        req.setParameter("page_size", PAGE_SIZE);

        mPbLoading.setVisibility(View.VISIBLE);

        try {
            mNetworkHelper.loadURLString(req, REQUEST_LIKERS_GET);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, REQUEST_LIKERS_GET, null);
        }
    }


    @Override
    public void onJSONReceived(JSONObject mJson, Integer mServiceId, Object mObj) {
        // The Integer service id is unboxed and compared with the request constant.
        if(mServiceId == REQUEST_LIKERS_GET) {
            try {
                JSONArray list;
                // Vote replies list users under "voters" and are parsed as UserShortModel; the
                // other modes use "data" parsed as UserModel.
                if(mItemMode == KEY_VOTE_OPTION_USERS) {
                    list = mJson.getJSONArray("voters");
                } else {
                    list = mJson.getJSONArray("data");
                }
                PeopleItem peopeleEntry;
                JSONObject json;

                // all entries arrive in a single page
                int curPage = 1;
                int numPages = 1;
                for(int i = 0; i < list.length(); i++) {
                    json = list.getJSONObject(i);
                    if(mItemMode == KEY_VOTE_OPTION_USERS) {
                        peopeleEntry = new PeopleItem(VIEW_TYPE_PEOPLE, UserShortModel.fromJson(json), mLoggeUserId);
                    } else {
                        peopeleEntry = new PeopleItem(VIEW_TYPE_PEOPLE, UserModel.fromJson(json), mLoggeUserId);
                    }

                    peopeleEntry.setDelegate(onPeopleItemCallbacks);
                    peopeleEntry.setImageDisplayOptions(peopeleEntry.getGender() == UserModel.Gender.Male ? mImageOptionsMale : mImageOptions);

                    // Rows are appended without clearing, so each reply adds to what is already
                    // shown.
                    mListItems.add(peopeleEntry);
                }

                mAdapter.notifyDataSetChanged();

                // With both counters at 1, no further page is requested, and the spinner is hidden
                // after the first reply.
                if(curPage < numPages)
                    loadLikers(curPage + 1);
                else
                    mPbLoading.setVisibility(View.GONE);

            } catch (JSONException e) {
                // A parse error goes through onConnectionFailed, which hides the spinner unless
                // the shared handler takes over.
                onConnectionFailed(null, mServiceId, null);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult mResultObj, Integer mServiceId, Object mObj) {
        // Unless the shared handler takes the error, the spinner is hidden and the list keeps
        // whatever it already showed.
        if(processGeneralNetworkError(mResultObj, mServiceId, mObj)) return;

        mPbLoading.setVisibility(View.GONE);
    }


    PeopleItem.PeopleItemCallbacks onPeopleItemCallbacks = new PeopleItem.PeopleItemCallbacks() {

        @Override
        public void onPeopleItemClick(View view, PeopleItem item) {
            if(view.getId() == R.id.follow) {
                if(NetworkHelper.isOnline(ListPeopleActivity.this)) {
                    // The follow state is flipped and redrawn before the request is sent, and the
                    // request carries the new state. Nothing is done while offline.
                    item.setIsFollowing(!item.isFollowing());
                    mAdapter.notifyDataSetChanged();

                    //handle follow request
                    HelperProfilebar.sendFollowingRequest(item.getId(), mApplication.getLoginData().getUserId(), item.isFollowing(), mApplication, mNetworkHelper, ListPeopleActivity.this);
                }
            } else if(view.getId() == R.id.image || view.getId() == R.id.text1) {
                // Tapping your own entry opens your own closet. Other users open the public closet
                // with their user_id, and CLEAR_TOP with SINGLE_TOP reuses an existing instance in
                // the task.
                if(item.getId() == mApplication.getLoginData().getUserId()) {
                    startSingleActivity(ClosetItemsActivity2.class);
                } else {
                    Intent intent = new Intent().setClass(ListPeopleActivity.this, PublicClosetItemsActivity2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("user_id", item.getId());
                    startActivity(intent);
                }
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen finishes for this request code whatever the result code is.
        if(requestCode == REQUEST_CODE_INIVTE_USERS) {
            finish();
        }
    }
}
