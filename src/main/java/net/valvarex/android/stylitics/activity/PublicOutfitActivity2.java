/*
 * Pages through another user's outfits. initExtras reads the start look, user and user id. With
 * neither a user nor an id it fetches the start outfit on its own, and with only an id it fetches
 * the user. getLookModelByPosition resolves each page from the local db, the current model or the
 * removed looks, and onViewPagerPageSelected requests a missing outfit by owner and look id.
 * Outfit responses, tagged 1000, redirect to OutfitActivity2 for the logged user's own outfit,
 * close the screen for a private one, and otherwise are saved and refresh the pager. The USERS
 * response sets mUser, which supplies the owner info stamped on each resolved outfit.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.StyliticsCommon.Services;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.UserShortModel;
import net.valvarex.android.stylitics.fragment.CommunityLookFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicOutfitActivity2 extends CommunityLookDetailActivity implements NetworkHelper.NetworkHelperCallbacks {

    /**
     * Owner of the shown outfits; null until the extra or the USERS response sets it. While null,
     * outfits are stamped with an empty owner summary.
     */
    private UserModel mUser;
    /**
     * When true, private outfits are shown and outfit requests send force_view.
     */
    protected boolean mForceViewPrivate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    protected void initExtras(Intent intent) {
        super.initExtras(intent);

        mForceViewPrivate = getIntent().getExtras().getBoolean("force_view_private", false);
        mUser = intent.getParcelableExtra("user");
        mUserId = intent.getLongExtra("user_id", 0);

        // No start look means nothing to page through.
        if (mLookIdStart == 0) {
            finish();
        } else if (mUser == null && mUserId <= 0) {
            mPbLoading.setVisibility(View.VISIBLE);
            loadOutfitFromWs(mLookIdStart);
        } else {
            if (mUser == null) {
                mPbLoading.setVisibility(View.VISIBLE);
                loadUser(mUserId);
            }

            // For example, a user extra with id 7 and user_id 0 gives mUserId 7.
            mUserId = (mUser != null)? mUser.getId() : mUserId;
        }
    }

    /**
     * Lookup order is the local db (limited to mUserId), then the current model, then removed
     * looks. Non-public outfits come back null unless force_view_private is set, which makes
     * onViewPagerPageSelected fetch them.
     */
    protected OutfitModel getLookModelByPosition(int position) {
        OutfitModel outfit = null;

        // An empty id list or a position past its end returns null.
        if (mLookIds.size() > 0 && position < mLookIds.size()) {
            final long outfitId = mLookIds.get(position);
            // The db lookup is limited to the owner's rows; both ids are passed as strings.
            outfit = mDbHelper.selectOutfit("_id = ? AND user_id = ?", new String[]{"" + outfitId, "" + mUserId});

            if (outfit == null) {
                if (mCurrentLookModel != null && mCurrentLookModel.getId() == outfitId) {
                    outfit = mCurrentLookModel;
                } else {
                    outfit = mMapRemovedLooks.get(outfitId);
                }
            }

            if (outfit != null ) {
               // Every resolved outfit is stamped with the current owner summary, including the
               // current model and removed looks.
               outfit.setUser(userToUserShort(mUser));
            }

            // The privacy check runs after stamping, so a hidden outfit still has the summary set.
            if (outfit != null && !outfit.isPublic() && !mForceViewPrivate) {
                outfit = null;
            }
        }

        return outfit;
    }


    /**
     * A null user gives an empty summary with no fields set.
     */
    private UserShortModel userToUserShort(final UserModel user) {
        final UserShortModel usm = new UserShortModel();

        if (user != null) {
            usm.setFullName(user.getNameFull());
            usm.setAvatarUrl(user.getAvatarUrl());
            usm.setGender(user.getGender());
        }

        return usm;
    }

    /**
     * Uses a new NetworkHelper per request; the reply is handled in onJSONReceived's USERS branch,
     * and a malformed URL goes straight to onConnectionFailed.
     */
    private void loadUser(final long userId) {
        HttpRequest hr = new HttpRequest(Services.USERS.url + "/" + userId)
                .setParameter("auth_token", mApplication.getLoginData().getToken());

        NetworkHelper networkHelper = new NetworkHelper(this);

        try {
            networkHelper.loadURLString(hr, Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            onConnectionFailed(null, Services.USERS.id, null);
        }
    }


    /**
     * Owner-scoped fetch: the owner id is formatted into the USER_OUTFITS url and the look id is
     * appended. For example, owner 7 and look 99 give that url with 7 plus "/99". Tag 1000 routes
     * the reply to the outfit branch of onJSONReceived.
     */
    protected void loadOutfitFromWs(long lookId, long userId) {
        HttpRequest hr = new HttpRequest(String.format(Services.USER_OUTFITS.url, userId) + "/" + lookId);

        hr.setMethod(HttpRequest.REQUEST_METHOD.GET);
        hr.setParameter("auth_token", mApplication.getUserToken());

        if (mForceViewPrivate) {
            hr.setParameter("force_view", "true");
        }

        NetworkHelper networkHelper = new NetworkHelper(this);

        try {
            networkHelper.loadURLString(hr, 1000);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, 1000, null);
        }
    }


    /**
     * Fetch by look id alone, for when the owner is not yet known; it shares tag 1000 with the
     * owner-scoped fetch.
     */
    protected void loadOutfitFromWs(long lookId) {
        HttpRequest hr = new HttpRequest(Services.USER_OUTFIT.url + "/" + lookId);
        hr.setMethod(HttpRequest.REQUEST_METHOD.GET);
        hr.setParameter("auth_token", mApplication.getUserToken());

        if (mForceViewPrivate) {
            hr.setParameter("force_view", "true");
        }

        NetworkHelper networkHelper = new NetworkHelper(this);

        try {
            networkHelper.loadURLString(hr, 1000);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, 1000, null);
        }
    }

    protected void onViewPagerPageSelected(int position) {
        mCurrentPosition = position;
        mCurrentLookModel = getLookModelByPosition(mCurrentPosition);
        updateViews(mCurrentLookModel);

        // A fetch starts only when the owner id is known and the page has no model; the spinner
        // stays until the reply arrives. With mUserId 0 nothing is requested.
        if (mUserId > 0 && mCurrentLookModel == null && mLookIds.size() > 0 && position < mLookIds.size()) {
            long lookId = mLookIds.get(position);
            mPbLoading.setVisibility(View.VISIBLE);
            loadOutfitFromWs(lookId, mUserId);
        }
    }

    public void initFragment(CommunityLookFragment fragment) {
        final int position = fragment.getPosition();
        // A fragment is fully initialised only when its outfit resolves; otherwise it is left as
        // is.
        final OutfitModel lookModel = getLookModelByPosition(position);

        if (lookModel != null) {
            OutfitModel.setClosetItemsForCollage(lookModel, true, mApplication.getLoginData().getToken());
            fragment.fullInit(lookModel, 2, mApplication, mImageOptions);
        }
    }

    @Override
    public void onJSONReceived(final JSONObject result, final Integer id, final Object tag) {
        // 1000: outfit load request
        if (id == 1000) {
            // A parsed id above 0 marks a usable outfit; anything else is handled as a failed
            // load.
            OutfitModel outfit = OutfitModel.fromJson(result);

            if (outfit.getId() > 0) {
                // The logged user's own outfit opens in OutfitActivity2, and this screen closes.
                if (outfit.getUserId() == mApplication.getLoginData().getUserId()) {
                    final Intent intent = new Intent().setClass(this, OutfitActivity2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("outfit_id", outfit.getId());
                    startActivity(intent);
                    finish();
                } else {
                    // Started with neither an owner nor an owner id, the owner is learned from the
                    // outfit.
                    if (mUserId == 0 && mUser == null) {
                        mUserId = outfit.getUserId();
                        loadUser(mUserId);
                    }

                    try {
                        // Saving first lets getLookModelByPosition find the outfit through its db
                        // query; a save failure ends handling here.
                        mDbHelper.saveOutfit(result, true, true, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // A private outfit without force_view_private closes the screen after a toast.
                    if (!(outfit.isPublic() || mForceViewPrivate)) {
                        mPbLoading.setVisibility(View.GONE);
                        Toast.makeText(this, "Private Outfit!", Toast.LENGTH_SHORT).show();
                        mCurrentLookModel = null;
                        if (mLookPagerAdapter != null) {
                            mLookPagerAdapter.notifyDataSetChanged();
                        }
                        finish();
                    } else {
                        mPbLoading.setVisibility(View.GONE);

                        // The loaded outfit becomes current only if none was shown yet and it is
                        // the current page's. Views update only when the response matches the
                        // current page; a late response for another page only rebuilds the pages.
                        if (mCurrentLookModel == null && mCurrentPosition < mLookIds.size()
                                && mLookIds.get(mCurrentPosition) == outfit.getId()) {
                            mCurrentLookModel = outfit;
                        }

                        if (mCurrentLookModel != null && mCurrentLookModel.getId() == outfit.getId()) {
                            updateViews(outfit);
                        }
                        if (mLookPagerAdapter != null) {
                            mLookPagerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                onConnectionFailed(null, id, null);
            }
        } else if (id == Services.USERS.id) {
            // An id of 0 means the user did not parse, which is handled as "User not found" and
            // closes the screen.
            final UserModel user = UserModel.fromJson(result);

            if (user.getId() == 0) {
                onConnectionFailed(null, id, null);
            } else {
                mPbLoading.setVisibility(View.GONE);
                mUser = user;

                // Refreshing the pager lets pages pick up the owner summary from the new mUser.
                if (mLookPagerAdapter != null) {
                    mLookPagerAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Other ids go to the base class.
            super.onJSONReceived(result, id, tag);
        }
    }

    @Override
    public void onConnectionFailed(final AsyncURLConnectionResult resultObj, final Integer id, final Object tag) {
        // General network handling gets the first chance. A failed outfit load or user lookup then
        // closes the screen after a toast, and any other id goes to the base class.
        if (!processGeneralNetworkError(resultObj, id, tag)) {
            if (id == 1000) {
                Toast.makeText(this, "Oops! This outfit is currently not available.", Toast.LENGTH_SHORT).show();
                finish();
            } else if (id == Services.USERS.id) {
                Toast.makeText(this, "User not found.", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                super.onConnectionFailed(resultObj, id, tag);
            }
        }
    }
}
