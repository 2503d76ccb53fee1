/*
 * Shows another user's closet outfits. The user comes from the intent as a model, an id or a user
 * name, and a target that matches the logged-in user is redirected to ClosetOutfitsActivity2.
 * Otherwise init builds a profile header above the outfit list. When only an id or name is known,
 * init requests the user, and onJSONReceived passes the parsed model to initUserReady.
 * initUserReady fills the header, follow button and tab counts, then shows the private-closet
 * notice or starts LoadDataTask. populateData turns mOutfits into sorted OutfitItem rows in
 * mComplexItems, the list the adapter was built on. A follow tap flips the user's followed flag at
 * once, and onConnectionFailed flips it back if the follow request fails.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.custom.CircularImageView;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.TopBarRadioButton;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;

public class PublicClosetOutfitsActivity2 extends ClosetOutfitsActivity2 {

    /**
     * Null until the "user" extra supplies it or the USERS response arrives, which is why several
     * handlers check it before use.
     */
    protected UserModel mUser;
    private CircularImageView mCivProfileImage;
    private PlusTextView    mBtnFollow;
    protected  static final int VIEW_TYPE_PROFILE = 1;
    /**
     * Intent that init reads; onNewIntent sets it, and otherwise init falls back to getIntent() on
     * first use.
     */
    private Intent mIntent;
    private TopBarRadioButton mRb1;
    private TopBarRadioButton mRb2;
    private TextView mTvPrivate;
    private View mHeaderView;
    /**
     * Created only on init's public-closet branch; the user lookup and follow requests go through
     * it, so loadUser and followButtonClick depend on that branch having run.
     */
    private NetworkHelper mMyNetworkHelper;
    private String mUserName;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();

        // The Outfits tab is re-checked each time the screen returns; mRb2 stays null when init
        // closed or redirected before building the header.
        if (mRb2 != null) {
            mRb2.setChecked(true);
        }
    }

    /**
     * The new intent is stored for init to read, and kept as the screen's intent for a recreation.
     * The list is replaced so the previous user's outfits are not shown.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.mIntent = intent;
        mComplexItems = new ArrayList<>();
        init();
    }

    protected void init() {
        mTitleBar.setTitle(getString(R.string.closet));
        mTitleBar.showBack(this);
        mTitleBar.showButton(this, getResources().getDrawable(R.drawable.icn_share));
        mTitleBar.getButtonContainer().setVisibility(View.INVISIBLE);
        mBtnFollow = (PlusTextView)findViewById(R.id.button_block_add);
        mBtnFollow.setOnClickListener(this);

        // A stored intent from onNewIntent wins over the one the activity was started with.
        mIntent = (mIntent == null) ? getIntent() : mIntent;
        mUser = mIntent.getExtras().getParcelable("user");
        mUserId = mIntent.getExtras().getLong("user_id");
        mUserName = mIntent.getStringExtra("user_name");

        // Nothing identifies a user, so there is nothing to show.
        if (mUser == null && mUserId == 0 && TextUtils.isEmpty(mUserName)) {
            finish();
        } else {
            // The model's id takes precedence; for example, with no "user" extra and user_id 42,
            // the id shown is 42.
            final long showingUserId = mUser != null?mUser.getId():mUserId;

            // The public branch runs only when the id differs from the logged-in id and the name
            // is not the logged user's name, compared case-insensitively. For example, id 0 with a
            // user_name equal to the logged user's name takes the redirect branch.
            if (showingUserId != mApplication.getLoginData().getUserId() && (mApplication.getLoggedUser() == null || !mApplication.getLoggedUser().getUserName().equalsIgnoreCase(mUserName))) {
                mMyNetworkHelper = new NetworkHelper(this);

                initCommon();

                // The adapter is detached first because, on older Android versions, ListView only
                // accepts addHeaderView while no adapter is set; the adapter is set again after
                // the header is added.
                mListView.setAdapter(null);
                mAdapter = new ComplexListAdapter(PublicClosetOutfitsActivity2.this, mComplexItems, 2);

                mFilterBar.setVisibility(View.GONE);

                // On a re-init from onNewIntent the previous header is removed, so headers do not
                // stack.
                if (mHeaderView != null) {
                    mListView.removeHeaderView(mHeaderView);
                }

                mHeaderView = getLayoutInflater().inflate(R.layout.public_items_outfits_header, null);
                mRb1 = (TopBarRadioButton) mHeaderView.findViewById(R.id.tb_menu_text1);
                mRb2 = (TopBarRadioButton)mHeaderView.findViewById(R.id.tb_menu_text2);

                // Each tab gets inner padding of half the profile image height, on the side facing
                // the other tab.
                float padding = getResources().getDimension(R.dimen.profile_image_height) / 2;
                mRb1.setPadding(0, 0, (int) padding, 0);
                mRb2.setPadding((int)padding, 0, 0, 0);

                mCivProfileImage = (CircularImageView)mHeaderView.findViewById(R.id.image_profile);
                mCivProfileImage.setBorderColor(Color.WHITE);
                // A 3dp border is rounded to the nearest pixel by adding 0.5 before truncation; at
                // density 1.5 that is 4.5 + 0.5 = 5 px, and at 2.0 it is 6 px.
                mCivProfileImage.setBorderWidth((int) (Utils.convertDpToPixel(3, this) + 0.5));

                mRb1.setText(getString(R.string.items));
                mRb2.setText(getString(R.string.outfits));
                mRb1.setMode(2);
                mRb2.setMode(2);

                // Only the Items tab navigates; the Outfits tab is this screen.
                mRb1.setOnClickListener(this);

                mListView.addHeaderView(mHeaderView);
                mListView.setAdapter(mAdapter);
                // The top padding keeps the first row below the title bar, and the bottom padding
                // clears the button block.
                mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height), 0, getResources().getDimensionPixelSize(R.dimen.button_block_height));

                GestureSwipeRefreshLayout.initDefaults(mRefreshLayout);
                mPbLoading = (LoadingView) findViewById(R.id.progress_loading);
                mTvPrivate = (TextView) findViewById(android.R.id.empty);
                mTvPrivate.setOnClickListener(null);

                // Without a model, the spinner shows and the avatar stays hidden until
                // initUserReady runs. A user name, when present, is used for the lookup instead of
                // the id.
                if (mUser == null) {
                    mPbLoading.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mUserName)) {
                        loadUser(mUserName);
                    } else {
                        loadUser(mUserId);
                    }

                    mCivProfileImage.setVisibility(View.INVISIBLE);
                } else {
                    initUserReady(mUser);
                }

                // Liked outfits load in parallel; their response is handled in onJSONReceived's
                // LIKED_OUTFITS branch, which refreshes the adapter.
                HelperOutfitAddEdit.loadLikedOutfits(new NetworkHelper(this), mApplication);
            } else {
                // The target is the logged-in user, so the owner's own closet screen replaces this
                // one.
                startSingleReorderActivity(ClosetOutfitsActivity2.class);
                finish();
            }
        }
    }

    /**
     * Runs from init, from the USERS response and from refreshData. It resets mUserId from the
     * model so later requests use the fetched user's id.
     */
    private void initUserReady(final UserModel user) {
        mUser = user;
        mUserId = mUser.getId();

        mTitleBar.setTitle(mUser.getNameFull());

        setProfilePicture();

        mBtnFollow.setVisibility(View.VISIBLE);
        // Clears the button's drawables so only the follow text shows.
        mBtnFollow.setCompoundDrawables(null, null, null, null);
        updateFollowButton();

        // Both tab labels show the user's counts through the spans built by
        // TopBarRadioButton.getPublicHeaderSpan.
        mRb1.setText(TopBarRadioButton.getPublicHeaderSpan(getString(R.string.items).toUpperCase(), "ITEM", mUser.getItemsCount(), PublicClosetOutfitsActivity2.this));
        mRb2.setText(TopBarRadioButton.getPublicHeaderSpan(getString(R.string.outfits).toUpperCase(), "OUTFIT", mUser.getOutfitsCount(), PublicClosetOutfitsActivity2.this));

        // A private closet empties mOutfits so no outfits are shown, keeps the share button hidden
        // and disables refresh. A public closet shows share and starts loading outfits.
        if (!mUser.isClosetPublic()) {
            mTvPrivate.setVisibility(View.VISIBLE);
            mTvPrivate.setText(getString(R.string.private_closet));
            mOutfits = new ArrayList<>();
            populateData();
            mListView.setBackgroundColor(Color.TRANSPARENT);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mRefreshLayout.setEnabled(false); //Private closet -> no refresh
        } else {
            mTitleBar.getButtonContainer().setVisibility(View.VISIBLE);
            new LoadDataTask(true).execute();
        }
    }

    /**
     * Text reflects the current followed flag; it is called after every flip, including the revert
     * in onConnectionFailed.
     */
    private void updateFollowButton() {
        if (mUser.isFollowed()) {
            mBtnFollow.setText("- UNFOLLOW");
        } else {
            mBtnFollow.setText("+ FOLLOW");
        }
    }

    private void setProfilePicture() {
        mCivProfileImage.setVisibility(View.VISIBLE);

        // For a missing avatar an empty URI is passed to the loader, so the gender placeholder
        // shows instead.
        final boolean isMissingAvatar = HelperProfilebar.isMissingAvatar(mUser != null? mUser.getAvatarUrl() : null);

        // Evicting the cached image lets an avatar changed at the same URL load again.
        ImageLoaderHelper.removeFromMemoryCache(ImageLoader.getInstance(), mUser.getAvatarUrl());


        // The male placeholder is used only for Male; any other gender value gets the female
        // placeholder.
        if (mUser.getGender() == UserModel.Gender.Male) {
            ImageLoader.getInstance().displayImage(isMissingAvatar? "" : mUser.getAvatarUrl(),
                    mCivProfileImage,
                    ImageLoaderHelper.getDisplayOptionsDefaultBuilder(
                        R.drawable.empty_profile_male, null, !isMissingAvatar).build());
        } else {
            ImageLoader.getInstance().displayImage(isMissingAvatar? "" : mUser.getAvatarUrl(),
                    mCivProfileImage,
                    ImageLoaderHelper.getDisplayOptionsDefaultBuilder(
                            R.drawable.empty_profile_female, null, !isMissingAvatar).build());
        }
    }

    /**
     * For example, id 42 requests the USERS url plus "/42". The response arrives in onJSONReceived
     * under the USERS id, and a malformed URL goes to onConnectionFailed, which closes the screen
     * unless general error handling takes it.
     */
    private void loadUser(final long userId) {
        HttpRequest hr = new HttpRequest(Services.USERS.url + "/" + userId)
                .setParameter("auth_token", mApplication.getLoginData().getToken());

        try {
            mMyNetworkHelper.loadURLString(hr, Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onConnectionFailed(null, Services.USERS.id, null);
        }
    }

    /**
     * Same lookup keyed by user name; it uses the same service id, so both overloads share one
     * response handler.
     */
    private void loadUser(final String userName) {
        HttpRequest hr = new HttpRequest(Services.USERS.url + "/" + userName)
                .setParameter("auth_token", mApplication.getLoginData().getToken());

        try {
            mMyNetworkHelper.loadURLString(hr, Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onConnectionFailed(null, Services.USERS.id, null);
        }
    }

    protected void populateData() {
        // The list is cleared in place rather than replaced, because mAdapter was built on this
        // same list object.
        mComplexItems.clear();
        ArrayList<OutfitModel> refreshList = new ArrayList<OutfitModel>();

        for (OutfitModel outfit : mOutfits) {
            refreshList.add(outfit);
            // Each outfit's collage items are prepared before its row is built.
            OutfitModel.setClosetItemsForCollage(outfit, true, mApplication.getLoginData().getToken());
        }

        // Sorting works on a copy, so mOutfits keeps its order; sort key 0 is combined with
        // mSecondarySort.
        Collections.sort(refreshList, new HelperOutfitAddEdit.OutfitComparator(0, mSecondarySort));

        for (OutfitModel outfit : refreshList) {
            OutfitItem oi = new OutfitItem(VIEW_TYPE_OUTFIT, outfit, mImageOptions, this, this, mApplication, OutfitItem.MODE_PUBLIC_OUTFITS_LISTING);
            mComplexItems.add(oi);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Empty so the base class's bottom-button update does nothing here; the bottom block's view
     * serves as the follow button set up in init.
     */
    @Override
    protected void updateButtonBottom() {
        //EMPTY
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back:
                finish();
                break;

            case R.id.titlebar_btn1:
                // Builds the profile link from the user name. The share button only becomes
                // visible in initUserReady, so mUser is set by then.
                Share.invoke(this, String.format("http://www.wardrobe.example/%s", mUser.getUserName()));
                break;

            case R.id.tb_menu_text1:
                if (mUser != null) {
                    final Intent intent = new Intent().setClass(this, PublicClosetItemsActivity2.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing items screen in the task, which
                    // then receives onNewIntent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("user", mUser);

                    startActivity(intent);
                }
                break;

            case R.id.button_block_add:
                followButtonClick();
                break;

            default:
                break;
        }
    }

    /**
     * An empty list shows "No Outfits" in the same view used for the private notice and turns
     * refresh off.
     */
    protected void emptyCheck() {
        if (mOutfits.size() == 0) {
            mTvPrivate.setText("No Outfits");
            mTvPrivate.setVisibility(View.VISIBLE);
            mListView.setBackgroundColor(Color.TRANSPARENT);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mRefreshLayout.setEnabled(false); //No outfits -> no refresh
        } else {
            mTvPrivate.setVisibility(View.GONE);
        }
    }

    /**
     * Observer callback: user changes from elsewhere update mUser and the follow text. A change to
     * the outfit table marks the data for a forced refresh.
     */
    public void update(Observable observable, Object data) {
        HelperProfilebar.updateUserFromObservable(data, mUser);
        if (mUser != null) updateFollowButton();

        if (data instanceof DbChangeMessage) {
            DbChangeMessage msg = (DbChangeMessage)data;

            if (msg.getTableName().equals("outfit")) {
                setForceRefreshData(true);
            }
        }
    }

    /**
     * Re-running initUserReady reloads the outfits for a public closet and re-applies the notice
     * for a private one.
     */
    public void refreshData() {
        if (mUser != null) {
            initUserReady(mUser);
        }
    }

    @Override
    public void processOutfitClick(final long id) {
        final Intent intent = new Intent().setClass(this, PublicOutfitActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("outfit_id", id);
        // The full id list lets the detail screen page through this user's outfits, and the user
        // extra lets it skip fetching the owner.
        intent.putExtra("outfit_ids", getOutfitIdsList());
        intent.putExtra("user", mUser);

        startActivity(intent);
    }

    @Override
    public void onJSONReceived(final JSONObject result, final Integer id, final Object tag) {
        // The follow response needs no handling because the button was already flipped when the
        // request was sent.
        if (Services.USER_FOLLOWING.id == id) {
            //SKIP
      } else if (id == Services.USERS.id) {
          final UserModel user = UserModel.fromJson(result);

          // An id of 0 means no user was parsed, so it is treated as a failed lookup, which closes
          // the screen.
          if (user.getId() == 0) {
              onConnectionFailed(null, id, null);
          } else {
              mPbLoading.setVisibility(View.GONE);
              initUserReady(user);
          }
      } else if (id == Services.LIKED_OUTFITS.id) {
          HelperOutfitAddEdit.jsonLikedOutfits(this, mApplication, result);

          if (mAdapter != null) {
              mAdapter.notifyDataSetChanged();
          }
      } else {
          // Any other id, such as the outfit list loads, goes to the base class.
          super.onJSONReceived(result, id, tag);
      }
    }

    @Override
    public void onConnectionFailed(final AsyncURLConnectionResult resultObj, final Integer id, final Object tag) {
        // A failed follow request restores the state that followButtonClick flipped locally.
        if (id != null && id == Services.USER_FOLLOWING.id && mUser != null) {
            mUser.setFollowed(!mUser.isFollowed());
            updateFollowButton();
            HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
        }

        // General network handling gets the first chance. If it does not handle the failure, a
        // failed user lookup closes the screen because there is no one to show. The follow revert
        // above runs either way.
        if (!processGeneralNetworkError(resultObj, id, tag)) {
            if (id == Services.USERS.id) {
                finish();
            } else {
                super.onConnectionFailed(resultObj, id, tag);
            }
        }
    }

    /**
     * The flag is flipped before sending so the request carries the new state. Observers are
     * notified so other screens showing this user update too.
     */
    private void followButtonClick() {
        mUser.setFollowed(!mUser.isFollowed());
        updateFollowButton();
        HelperProfilebar.sendFollowingRequest(mUser.getId(), mApplication.getLoginData().getUserId(), mUser.isFollowed(), mApplication, mMyNetworkHelper, this);
        HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
    }
}
