/*
 * Shows another user's closet as shelf rows under a profile header with a follow button, an
 * outfits tab and a share button. init reads the user from the intent as a parcelled model, an id
 * or a name, and sends the logged-in user's own profile to the regular closet screen. If only an
 * id or name is known, loadUser fetches the user and onJSONReceived hands the result to
 * initUserReady. initUserReady either shows the private-closet message or starts LoadDataTask,
 * whose items populateData groups into rows. Follow clicks change the local state first, and
 * onConnectionFailed reverses that change if the request fails.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.ShelveRowItem;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.TopBarRadioButton;
import net.valvarex.android.stylitics.data.model.IShelveItem;
import net.valvarex.android.stylitics.data.model.ShelveModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;

/**
 * Builds on the parent's list, refresh layout, title bar and data loading, and replaces setup, row
 * building and click routing so the screen shows a user other than the logged-in one.
 */
public class PublicClosetItemsActivity2 extends ClosetItemsActivity2 {
    protected static final int VIEW_TYPE_PROFILE = 1;

    /**
     * Null until the intent carries a parcelled user or the USERS response arrives; initUserReady
     * sets it and mUserId together.
     */
    protected UserModel mUser;
    private NetworkHelper mMyNetworkHelper;
    private CircularImageView mCivProfileImage;
    private PlusTextView mBtnFollow;

    private Intent mIntent;
    private String mUserName;

    private TopBarRadioButton mRb1;
    private TopBarRadioButton mRb2;
    private TextView mTvPrivate;
    /**
     * The header and footer are kept so a repeated init can remove the old views before adding new
     * ones, instead of stacking duplicates.
     */
    private View mHeaderView;
    private View mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mRb1 is null until init has built the header, so the items tab is re-checked only once
        // it exists.
        if (mRb1 != null) mRb1.setChecked(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mIntent = intent;
        // A new list, so the adapter that init creates starts empty for the new user instead of
        // showing the previous closet's rows.
        mShelveItemsList = new ArrayList<>();
        init();
    }

    @Override
    protected void init() {
        mTitleBar.setTitle(getString(R.string.closet));
        mTitleBar.showBack(this);
        mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_share));
        mTitleBar.getButtonContainer().setVisibility(View.INVISIBLE);

        mBtnFollow = (PlusTextView) findViewById(R.id.button_block_add);
        mBtnFollow.setOnClickListener(PublicClosetItemsActivity2.this);
        mBtnFollow.setVisibility(View.GONE);

        // On a re-delivered intent init reads the new one, which onNewIntent stored.
        mIntent = mIntent == null ? getIntent(): mIntent;
        mUser = mIntent.getParcelableExtra("user");
        mUserId = mIntent.getLongExtra("user_id", 0);
        mUserName = mIntent.getStringExtra("user_name");
        // At least one of a parcelled user, a non-zero id or a non-empty name is needed; with none
        // of them, nothing can be loaded.
        if (mUser == null && mUserId == 0 && TextUtils.isEmpty(mUserName)) {
            finish();
            return;
        }
        // The parcelled user's id wins over the extra. When only a name was given the id stays 0,
        // so the case-insensitive name check below decides.
        long showingUserId = mUserId;
        if (mUser != null) showingUserId = mUser.getId();
        // If we are opening activity for own profile redirect to regular activity
        if (showingUserId == mApplication.getLoginData().getUserId() || (mApplication.getLoggedUser() != null && mApplication.getLoggedUser().getUserName().equalsIgnoreCase(mUserName))) {
            startSingleReorderActivity(ClosetItemsActivity2.class);
            finish();
            return;
        }

        mMyNetworkHelper = new NetworkHelper(this);

        initCommon();

        // The adapter is detached while the header and footer are swapped, then set again after
        // both are added.
        mListView.setAdapter(null);
        mAdapter = new ComplexListAdapter(this, mShelveItemsList, 2);

        if (mHeaderView != null) mListView.removeHeaderView(mHeaderView);
        mHeaderView = getLayoutInflater().inflate(R.layout.public_items_outfits_header, null);
        mRb1 = (TopBarRadioButton) mHeaderView.findViewById(R.id.tb_menu_text1);
        mRb2 = (TopBarRadioButton) mHeaderView.findViewById(R.id.tb_menu_text2);
        // Each tab's text is pushed away from the middle by half the profile image height, e.g. a
        // 100px image gives 50px of inner padding on each side.
        float prof = getResources().getDimension(R.dimen.profile_image_height) / 2;
        mRb1.setPadding(0, 0, (int)prof, 0);
        mRb2.setPadding((int)prof, 0, 0, 0);

        mCivProfileImage = (CircularImageView) mHeaderView.findViewById(R.id.image_profile);
        mCivProfileImage.setBorderColor(Color.WHITE);
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating, e.g.
        // 4.6 becomes 5.
        mCivProfileImage.setBorderWidth((int) (Utils.convertDpToPixel(3, this) + 0.5f));

        mRb1.setText(getString(R.string.items));
        mRb2.setText(getString(R.string.outfits));
        mRb1.setMode(2);
        mRb2.setMode(2);
        // Only the outfits tab gets a click handler, because the items tab is this screen.
        mRb2.setOnClickListener(this);

        mListView.addHeaderView(mHeaderView);

        // Initialize the height of footer
        if (mFooterView != null) mListView.removeFooterView(mFooterView);
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);
        mFooterView = new View(this);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);
        mFooterView.setLayoutParams(lp);
        // A blank, unselectable footer as tall as the button block lets the last row scroll above
        // the follow button.
        mListView.addFooterView(mFooterView, null, false);

        mListView.setAdapter(mAdapter);

        // Set the top padding under the top bar
        mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, 0);

        mSearchBar.setVisibility(View.GONE);
        GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);

        mPbLoading = (LoadingView) findViewById(R.id.progress_loading);

        // The list's empty view is reused both for the private-closet message and for the empty
        // message that emptyCheck sets.
        mTvPrivate = (TextView) findViewById(android.R.id.empty);
        mTvPrivate.setOnClickListener(null);

        // Without a parcelled user, the loading view shows until the USERS response arrives. A
        // name is used over an id when both are present, and the avatar stays hidden until
        // setProfilePicture shows it.
        if (mUser == null) {
            mPbLoading.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mUserName)) loadUser(mUserName);
            else loadUser(mUserId);
            mCivProfileImage.setVisibility(View.INVISIBLE);
        } else {
            initUserReady(mUser);
        }

        // The liked-items response comes back through the LIKED_ITEMS branch of onJSONReceived.
        HelperItemAddEdit.loadLikedItems(new NetworkHelper(this), mApplication);
    }

    /**
     * Reached either directly from init or from the USERS response. It fills the header from the
     * user and then takes the private or the public path.
     */
    private void initUserReady(UserModel user) {
        mUser = user;
        mUserId = mUser.getId();

        mTitleBar.setTitle(mUser.getNameFull());

        setProfilePicture();

        // Show the follow button
        mBtnFollow.setVisibility(View.VISIBLE);
        // Removing the compound drawables leaves the follow button with text only.
        mBtnFollow.setCompoundDrawables(null, null, null, null);
        updateFollowButton();

        // Show number of items and outfits
        mRb1.setText(TopBarRadioButton.getPublicHeaderSpan(getString(R.string.items).toUpperCase(), "ITEM",
                mUser.getItemsCount(), this));
        mRb2.setText(TopBarRadioButton.getPublicHeaderSpan(getString(R.string.outfits).toUpperCase(), "OUTFIT",
                mUser.getOutfitsCount(), this));
        // A private closet loads nothing and keeps the share button invisible. mClosetItems is
        // emptied so populateData renders no rows, and pull-to-refresh is turned off.
        if (!mUser.isClosetPublic()) {
            mTvPrivate.setVisibility(View.VISIBLE);
            mTvPrivate.setText(getString(R.string.private_closet));
            mClosetItems = new ArrayList<>();
            populateData();
            mListView.setBackgroundColor(0x00000000);
            mListView.setCacheColorHint(0x00000000);
            mRefreshLayout.setEnabled(false);
            mListView.setDivider(null);
        } else {
            mTitleBar.getButtonContainer().setVisibility(View.VISIBLE);
            new LoadDataTask(true).execute();
        }
    }

    private void updateFollowButton() {
        if (mUser.isFollowed()) {
            mBtnFollow.setText("- UNFOLLOW");
        } else {
            mBtnFollow.setText("+ FOLLOW");
        }

    }
    @SuppressWarnings("deprecation")
    private void setProfilePicture() {
        mCivProfileImage.setVisibility(View.VISIBLE);

        // When the avatar is missing, the loader gets no real URL and the gender's drawable given
        // to the options builder is shown. The negated flag is also passed to that builder.
        boolean missingAvatar = HelperProfilebar.isMissingAvatar(mUser != null ? mUser.getAvatarUrl(): null);

        // Remove the cached avatar before displaying it again
        ImageLoaderHelper.removeFromMemoryCache(ImageLoader.getInstance(), mUser.getAvatarUrl());
        // Only Male gets the male drawable. Any other gender value, including null, takes the
        // female branch.
        if (mUser.getGender() == UserModel.Gender.Male) {
            int resourceId = R.drawable.empty_profile_male;
            DisplayImageOptions opts = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(resourceId, null, !missingAvatar)
                    .build();
            ImageLoader.getInstance().displayImage(missingAvatar? "": mUser.getAvatarUrl(), mCivProfileImage, opts);
        } else {
            int resourceId = R.drawable.empty_profile_female;
            DisplayImageOptions opts = ImageLoaderHelper.getDisplayOptionsDefaultBuilder(resourceId, null, !missingAvatar)
                    .build();
            ImageLoader.getInstance().displayImage(missingAvatar? "": mUser.getAvatarUrl(), mCivProfileImage, opts);
        }
    }

    /**
     * The response arrives in onJSONReceived under USERS. A malformed URL is routed to
     * onConnectionFailed with the same id, which finishes the screen unless
     * processGeneralNetworkError handles it.
     */
    private void loadUser(long userId) {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + userId)
                .setParameter("auth_token", mApplication.getLoginData().getToken());
        try {
            mMyNetworkHelper.loadURLString(request, StyliticsCommon.Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onConnectionFailed(null, StyliticsCommon.Services.USERS.id, null);
        }
    }

    /**
     * Same endpoint with the user name as the last path segment. Responses and failures are
     * handled exactly as in the id version.
     */
    private void loadUser(String userName) {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + userName)
                .setParameter("auth_token", mApplication.getLoginData().getToken());
        try {
            mMyNetworkHelper.loadURLString(request, StyliticsCommon.Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onConnectionFailed(null, StyliticsCommon.Services.USERS.id, null);
        }
    }

    @Override
    protected void populateData() {
        // Rows are rebuilt from mClosetItems on every call, grouped by the current shelf type and
        // search with shelf mode off. Each group becomes one shelf row bound to mUserId.
        mShelveItemsList.clear();

        ArrayList<ShelveModel> items = HelperItemAddEdit.groupData(mCurShelveType, mCurSearch, mClosetItems,
            this, /*shelve mode*/ false, null);
        for (ShelveModel shelveModel: items) {
            mShelveItemsList.add(new ShelveRowItem(VIEW_TYPE_SHELVE, shelveModel, mImageOptions, onShelveItemClick,
                    mUserId, mApplication, mPhotoForegroundDrawable));
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Follow, outfits tab, back and share are the only views routed here. Other ids fall
        // through with no action.
        switch (view.getId()) {
            case R.id.button_block_add:
                followButtonClick();
                break;
            case R.id.tb_menu_text2:
                if (mUser != null) {
                    // Waits until the user is known. CLEAR_TOP with SINGLE_TOP reuses an existing
                    // outfits screen, which then receives this user through onNewIntent.
                    Intent intent = new Intent(this, PublicClosetOutfitsActivity2.class);
                    intent.putExtra("user", mUser);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.titlebar_back:
                finish();
                break;
            case R.id.titlebar_btn1:
                // The share button is made visible only on initUserReady's public path, so mUser
                // is set by the time this runs.
                Share.invoke(this, String.format("http://www.wardrobe.example/%s", mUser.getUserName()));
                break;
        }
    }

    @Override
    protected void emptyCheck() {
        // With no items, the message is shown and pull-to-refresh is turned off. Otherwise the
        // message is hidden.
        if (mClosetItems.size() == 0) {
            mTvPrivate.setText("No Items");
            mTvPrivate.setVisibility(View.VISIBLE);
            mListView.setBackgroundColor(0x00000000);
            mListView.setCacheColorHint(0x00000000);
            mRefreshLayout.setEnabled(false);
        } else
            mTvPrivate.setVisibility(View.GONE);
    }

    @Override
    public void refreshData() {

    }

    @Override
    protected void processItemClick(long shelveItemId, IShelveItem shelveItem, ShelveModel shelve) {
        // The clicked id, the shelf's ids and the owner travel together to the public item screen.
        ArrayList<Long> ids = getShelveModelNormalIds(shelve);
        Intent intent = new Intent().setClass(this,
                PublicItemActivity2.class);
        // REORDER_TO_FRONT brings an existing item screen forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("item_id", shelveItemId);
        intent.putExtra("item_ids", ids);
        intent.putExtra("user", mUser);
        startActivity(intent);
    }

    @Override
    protected void processShelveClick(ShelveModel shelve) {
        ArrayList<Long> ids = getShelveModelNormalIds(shelve);
        Intent intent = new Intent().setClass(this, PublicShelveItemsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("shelve_name", shelve.getName());
        intent.putExtra("item_ids", ids);
        intent.putExtra("user", mUser);
        startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Profile changes from observers are copied into mUser, which can still be null before the
        // USERS response. That is why the button is redrawn only when a user exists.
        HelperProfilebar.updateUserFromObservable(data, mUser);
        if (mUser != null) updateFollowButton();
    }

    @Override
    public void onJSONReceived(JSONObject jsonObject, Integer serviceId, Object requestObj) {
        // A successful follow response needs no work, because followButtonClick already changed
        // the state locally.
        if (serviceId == StyliticsCommon.Services.USER_FOLLOWING.id) {
            // Nothing to do for follow responses
        } else if (serviceId == StyliticsCommon.Services.USERS.id) {
            UserModel model = UserModel.fromJson(jsonObject);
            // An id of 0 means the response did not describe a user, so it is handled like a
            // failed load, which closes the screen.
            if (model.getId() == 0) {
                onConnectionFailed(null, serviceId, null);
            } else {
                mPbLoading.setVisibility(View.GONE);
                initUserReady(model);
            }
        } else if (serviceId == StyliticsCommon.Services.LIKED_ITEMS.id) {
            HelperItemAddEdit.jsonLikedItems(this, mApplication, jsonObject);
            // mAdapter can be null if init finished early, so the liked state is refreshed in rows
            // only when an adapter exists.
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        } else super.onJSONReceived(jsonObject, serviceId, requestObj);
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult asyncUrlObj, Integer serviceId, Object requestObj) {
        // A failed follow request restores the state that followButtonClick flipped locally.
        if (serviceId != null && serviceId == StyliticsCommon.Services.USER_FOLLOWING.id && mUser != null) {
            mUser.setFollowed(!mUser.isFollowed());
            updateFollowButton();
            HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
        }

        // processGeneralNetworkError gets the first chance. If it declines, a failed user load
        // closes the screen because there is nothing to show, and other services go to the parent.
        if (!processGeneralNetworkError(asyncUrlObj, serviceId, requestObj)) {
            if (serviceId == StyliticsCommon.Services.USERS.id) {
                finish();
            } else super.onConnectionFailed(asyncUrlObj, serviceId, requestObj);
        }
    }

    private void followButtonClick() {
        // The follow state is flipped before the request, e.g. not followed becomes followed, the
        // button reads "- UNFOLLOW" and the request sends true. Observers are told of the new
        // state, and onConnectionFailed flips it back on failure.
        mUser.setFollowed(!mUser.isFollowed());
        updateFollowButton();
        HelperProfilebar.sendFollowingRequest(mUser.getId(), mApplication.getLoginData().getUserId(),
                mUser.isFollowed(), mApplication, mMyNetworkHelper, PublicClosetItemsActivity2.this);
        HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
    }
}
