/*
 * Builds a screen that lists the signed-in user's Facebook friends in two sections: friends who
 * already use the app, each with a follow button, and friends to invite. Control runs from
 * onCreate to init and startFacebook, which logs in to Facebook when needed, then through
 * tokenUpdated and loadFbFriends to a Graph friends request. onCompleted splits the Graph result:
 * friends without the app become invite rows at once, and the IDs of the others are posted to the
 * app's server. The server reply comes back in onJSONReceived, and after the reply or a failure
 * populateList rebuilds the shared row list and the adapter is refreshed.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ButtonUniversalItem;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.FindFriendBarItem;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.PeopleItem;
import net.valvarex.android.stylitics.adapter.StatHeading2Item;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.model.UserShortModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks, GraphRequest.GraphJSONArrayCallback {

    /**
     * The four view type values, 0 to 3, tag each row kind; the adapter is built with a count of 4
     * that matches them.
     */
    private final int VIEW_TYPE_FIND_FRIEND_BAR = 0;
    private final int VIEW_TYPE_HEADING = 1;
    private final int VIEW_TYPE_PEOPLE = 2;
    private final int VIEW_TYPE_BUTTON = 3;

    /**
     * Rows shown by the adapter; populateList clears and refills this same list before every
     * notifyDataSetChanged.
     */
    private ArrayList<IComplexListItem> mFriendsListItems = new ArrayList<IComplexListItem>();

    /**
     * Rows for friends the server matched as app users; onJSONReceived rebuilds it on each reply.
     */
    private ArrayList<PeopleItem> mFriendsListAppUsers = new ArrayList<PeopleItem>();
    /**
     * Invite rows for friends whose Graph entry has installed false or missing; onCompleted
     * rebuilds it on each result.
     */
    private ArrayList<PeopleItem> mFriendsListNotAppUsers = new ArrayList<PeopleItem>();

    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * The one read permission that is checked on the current token and requested when logging in.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("user_friends");
    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(R.drawable.empty_profile_female, null, true).build();

    private PeopleItem.PeopleItemCallbacks onPeopleItemClick = new PeopleItem.PeopleItemCallbacks() {
        @Override
        public void onPeopleItemClick(View v, PeopleItem item) {
            // In FOLLOW mode the follow button toggles following and any other click opens that
            // user's closet screen; in CUSTOM mode only the button reacts, opening an invite
            // dialog.
            if (item.getLayoutMode() == PeopleItem.LAYOUT_MODE.FOLLOW) {
                if (v.getId() == R.id.follow) {
                    // When offline the click is ignored; nothing is toggled and no request is
                    // sent.
                    if (NetworkHelper.isOnline(getApplicationContext())) {
                        // The row flips and redraws before the request is sent, so the flag passed
                        // on the next line is already the new state.
                        item.setIsFollowing(!item.isFollowing());
                        mAdapter.notifyDataSetChanged();
                        HelperProfilebar.sendFollowingRequest(item.getId(), mApplication.getLoginData().getUserId(), item.isFollowing(), mApplication, mNetworkHelper, FindFriendsActivity.this);
                    }
                } else {
                    Intent intent = new Intent(FindFriendsActivity.this, PublicClosetItemsActivity2.class);
                    // With CLEAR_TOP and SINGLE_TOP an instance of that screen already in the task
                    // is brought forward with the activities above it cleared, rather than a
                    // second copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("user_id", item.getId());
                    startActivity(intent);
                }
            } else if (item.getLayoutMode() == PeopleItem.LAYOUT_MODE.CUSTOM) {
                if (v.getId() == R.id.follow) {
                    Bundle params = new Bundle();
                    params.putString("message", getString(R.string.invite_facebook_message));
                    params.putString("title", "ClosetSpace App");
                    // Preselects this friend by Graph ID as the request recipient.
                    params.putString("to", item.getExternalId());
                    showDialogFbDialog("apprequests", params);
                }
            }
        }
    };
    private StatHeading2Item mItemTitleAppUsers;
    private StatHeading2Item mItemTitleNotAppUsers;
    private ComplexListAdapter mAdapter;
    private NetworkHelper mNetworkHelper;
    private FindFriendBarItem mItemFindFriendBar;
    private FindFriendBarItem.FindFriendBarCallbacks mOnFindFriendBarClick = new FindFriendBarItem.FindFriendBarCallbacks() {
        @Override
        public void onFindFriendBarClick(View v) {
            // Clicks on views other than the email and sms buttons are ignored.
            switch (v.getId()) {
                case R.id.email:
                    Share.shareAppEmail(FindFriendsActivity.this, mApplication, null);
                    break;
                case R.id.sms:
                    Share.shareAppSms(FindFriendsActivity.this);
                    break;
            }

        }
    };
    private ButtonUniversalItem mBtnInviteFbFriends;
    /**
     * Holds the open Facebook dialog; its completion listener resets it to null.
     */
    private WebDialog webDialog = null;
    /**
     * Created in startFacebook and fed by onActivityResult so the login result reaches the
     * registered callback.
     */
    private CallbackManager mCallbackManager;
    private ComplexListAdapter.ComplexListCallbacks mInviteFbFriendButtonClickHandler = new ComplexListAdapter.ComplexListCallbacks() {

        @Override
        public void onComplexListItemClick(View parent, IComplexListItem item) {
            showAppRequestsDialog();

        }
    };
    private ListView mLv;
    private LoadingView mPbLoading;
    private View mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransitionEnter();
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_find_friends);
        init();

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransitionExit();
    }

    private void init() {
        mTitleBar.setTitle("Find My Friends On ClosetSpace");
        showBackButton();
        mNetworkHelper = new NetworkHelper(this);
        mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
        mEmpty = findViewById(android.R.id.empty);
        mLv = (ListView) findViewById(android.R.id.list);
        // Top padding equal to the title bar height keeps the first row below the title bar.
        mLv.setPadding(0, (int) getResources().getDimension(R.dimen.titlebar_height), 0, 0);
        mLv.setDivider(null);
        mLv.setSelector(getResources().getDrawable(android.R.color.transparent));

        mItemTitleAppUsers = new StatHeading2Item(VIEW_TYPE_HEADING, "Friends on ClosetSpace".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
        mItemTitleNotAppUsers = new StatHeading2Item(VIEW_TYPE_HEADING, "Invite friends to ClosetSpace".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
        mItemFindFriendBar = new FindFriendBarItem(VIEW_TYPE_FIND_FRIEND_BAR, mOnFindFriendBarClick);
        mBtnInviteFbFriends = new ButtonUniversalItem(VIEW_TYPE_BUTTON, "Invite Facebook Friends", this, mInviteFbFriendButtonClickHandler);
        // The numbers here are passed through to the button item as they stand.
        mBtnInviteFbFriends.initParameters(Color.WHITE, 20, "FTN45.otf", 20, 10, 20, 10);
        mBtnInviteFbFriends.initMargins(0, 40, 0, 20);
        mBtnInviteFbFriends.initDrawables(getResources().getDrawable(R.drawable.form_button_blue), null, null, null, null, 0);


        // Until Facebook data arrives, the list holds only the email and SMS bar.
        mFriendsListItems.add(mItemFindFriendBar);
        mAdapter = new ComplexListAdapter(this, mFriendsListItems, 4);
        mLv.setAdapter(mAdapter);

        // Must run last because the Facebook callbacks use the adapter, list and loading view set
        // up above.
        startFacebook();
    }

    private PeopleItem initPeopleItemFollow(UserShortModel user) {
        // Rows for app users keep the default follow layout and get the signed-in user's ID along
        // with the person.
        PeopleItem item = new PeopleItem(VIEW_TYPE_PEOPLE, user, mApplication.getLoginData().getUserId());
        item.setShowDivider(true);
        item.setShowSecondLine(false);

        item.setDelegate(onPeopleItemClick);
        item.setImageDisplayOptions(mImageOptions);
        item.setCircularMode(true);
        return item;
    }

    private PeopleItem initPeopleItemCustom(FbUser fbUser) {
        PeopleItem item = new PeopleItem(VIEW_TYPE_PEOPLE, 0L, fbUser.getName(), 0, "https://graph.facebook.com/" + fbUser.getId() + "/picture?type=large", false);

        item.setShowDivider(true);
        item.setShowSecondLine(false);
        item.setLayoutMode(PeopleItem.LAYOUT_MODE.CUSTOM);
        item.setButtonText("+ Invite");
        item.setDelegate(onPeopleItemClick);
        item.setImageDisplayOptions(mImageOptions);
        item.setExternalId(fbUser.getId());
        // The email stays empty here because loadFbFriends asks Graph only for id, name and
        // installed.
        item.setTag(fbUser.getEmail());
        item.setCircularMode(true);
        return item;
    }

    private void populateList() {

        // Order is fixed: bar, optional invite button, then each non-empty section with its
        // heading.
        mFriendsListItems.clear();
        mFriendsListItems.add(mItemFindFriendBar);
        // The invite-all button is added only while the empty view is hidden.
        if (mEmpty.getVisibility() != View.VISIBLE) {
            mFriendsListItems.add(mBtnInviteFbFriends);
        }
        if (mFriendsListAppUsers.size() > 0) {
            mFriendsListItems.add(mItemTitleAppUsers);
            // The last row of a section hides its divider so no line sits under the section's end.
            mFriendsListAppUsers.get(mFriendsListAppUsers.size() - 1).setShowDivider(false);
            mFriendsListItems.addAll(mFriendsListAppUsers);
        }
        if (mFriendsListNotAppUsers.size() > 0) {
            mFriendsListItems.add(mItemTitleNotAppUsers);
            mFriendsListNotAppUsers.get(mFriendsListNotAppUsers.size() - 1).setShowDivider(false);
            mFriendsListItems.addAll(mFriendsListNotAppUsers);
        }
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceCode, Object tag) {

        // Replies for other service codes are ignored here.
        if (serviceCode == StyliticsCommon.Services.USER_FB_FRIENDS.id) {
            JSONArray users;
            try {
                // The list is cleared before parsing; if a JSONException stops the loop midway,
                // the rows already added stay, and neither populateList nor the refresh runs.
                mFriendsListAppUsers.clear();
                // The spinner is hidden before parsing, so it also goes away when parsing fails.
                mPbLoading.setVisibility(View.GONE);
                users = object.getJSONArray("data");
                // An empty data array leaves only the invite section and headings to show.
                if (users.length() > 0) {
                    UserShortModel shortUser;
                    for (int i = 0; i < users.length(); ++i) {
                        shortUser = UserShortModel.fromJsonForFbFriends(users.getJSONObject(i));
                        mFriendsListAppUsers.add(initPeopleItemFollow(shortUser));

                    }
                }
                populateList();
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult error, Integer serviceCode, Object tag) {
        // A failed friend lookup still shows the bar and any invite rows already built by
        // onCompleted.
        if (serviceCode == StyliticsCommon.Services.USER_FB_FRIENDS.id) {
            mPbLoading.setVisibility(View.GONE);
            populateList();
            mAdapter.notifyDataSetChanged();
        }
        if (!processGeneralNetworkError(error, serviceCode, tag)) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login activity's result to the Facebook SDK; without it the login callback
        // never fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the friends up at once with a token that may read them, else asks Facebook for one
     * first.
     */
    private void startFacebook() {
        mCallbackManager = CallbackManager.Factory.create();
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A token that is present and unexpired but lacks user_friends still goes through login.
        if (token != null && !token.isExpired() && token.getPermissions().containsAll(PERMISSIONS)) {
            tokenUpdated();
            return;
        }
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                tokenUpdated();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, PERMISSIONS);
    }


    private void loadStyliticsFbFriends(ArrayList<String> styliticsFriends) {
        // The service URL is a format string filled with the signed-in user's ID.
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_FB_FRIENDS.url, mApplication.getLoginData().getUserId()));
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        request.setParameter("auth_token", mApplication.getLoginData().getToken());
        for (String sFbUser : styliticsFriends) {
            // One call per Graph ID with the same array-style key; an empty list adds no IDs, and
            // the request is still sent.
            request.setParameter("fb_friend_ids[]", sFbUser);
        }
        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_FB_FRIENDS.id);
        } catch (MalformedURLException e) {

            e.printStackTrace();
            // A bad URL reuses the failure path so the spinner hides and the invite rows still
            // appear.
            onConnectionFailed(null, StyliticsCommon.Services.USER_FB_FRIENDS.id, null);
        }
    }

    private void loadFbFriends() {
        mPbLoading.setVisibility(View.VISIBLE);
        // Uses the current token, which startFacebook or a successful login has just checked or
        // set.
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), this);
        Bundle parameters = new Bundle();
        // installed is the field onCompleted uses to tell app users from invitees.
        parameters.putString(GraphRequest.FIELDS_PARAM, "id,name,installed");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The Facebook friends: those with the app installed are looked up among this app's users,
     * the others are listed to be invited. A failed request (no list) changes nothing.
     */
    @Override
    public void onCompleted(JSONArray friends, GraphResponse response) {
        // A missing friends array only hides the spinner; both sections keep their earlier rows.
        if (friends == null) {
            mPbLoading.setVisibility(View.GONE);
            return;
        }
        ArrayList<String> styliticsFriends = new ArrayList<String>();
        mFriendsListNotAppUsers.clear();
        for (int i = 0; i < friends.length(); i++) {
            FbUser fbUser = FbUser.fromJSON(friends.optJSONObject(i));
            // For example, a friend with installed true has only their ID sent to the server,
            // while one with installed false becomes an invite row at once.
            if (fbUser.isAppInstalled()) {
                styliticsFriends.add(fbUser.getId());
            } else {
                mFriendsListNotAppUsers.add(initPeopleItemCustom(fbUser));
            }
        }
        // The invite rows are shown only after the server call finishes or fails, since
        // populateList runs there.
        loadStyliticsFbFriends(styliticsFriends);
    }

    private void showDialogFbDialog(final String action, Bundle params) {
        webDialog = new WebDialog.Builder(this, action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Dropping the reference on completion lets a later click build a fresh dialog.
                webDialog = null;
            }
        }).build();
        webDialog.show();
    }

    private void showAppRequestsDialog() {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.invite_facebook_message));
        // This filter limits the request dialog to friends who do not use the app.
        params.putString("filters", "app_non_users");

        showDialogFbDialog("apprequests", params);
    }

    private void tokenUpdated() {
        Log.i("bbbbbbb", "tokenUpdated -----");
        loadFbFriends();
    }

    /**
     * Holds the fields read from one Graph friend entry, each defaulting to empty or false.
     */
    private static class FbUser {
        private String id = "";
        private String name = "";
        private String username = "";
        private String email = "";
        private boolean appInstalled = false;

        public FbUser() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public boolean isAppInstalled() {
            return appInstalled;
        }

        public void setAppInstalled(boolean appInstalled) {
            this.appInstalled = appInstalled;
        }

        /**
         * Each missing or JSON-null field keeps its default; a JSONException stops the remaining
         * fields from being set but still returns the object, so installed given as the string
         * "yes" throws in getBoolean, leaves appInstalled false, and puts that friend in the
         * invite section.
         */
        private static FbUser fromJSON(JSONObject obj) {
            FbUser result = new FbUser();
            try {
                result.setId(!obj.isNull("id") ? obj.getString("id") : "");
                result.setName(!obj.isNull("name") ? obj.getString("name") : "");
                result.setEmail(!obj.isNull("email") ? obj.getString("email") : "");
                result.setAppInstalled(!obj.isNull("installed") ? obj.getBoolean("installed") : false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }


    }
}
