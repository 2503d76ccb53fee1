/*
 * Shows another user's outfit as a list built from three named sections: a profile bar, an outfit
 * collage and the outfit's closet items. init checks for an outfit id and either a user or a user
 * id, and loads the user over the network if only the id is known. Once the user is known,
 * initUserReady shows any stored outfit and requests the outfit and its items. Network results
 * come back through onJSONReceived, keyed by request code; they fill the "profilebar", "outfit"
 * and "items" entries of mMapListSections and then call updateListSections. A non-public outfit
 * that is not forced into view shows only the profile bar and a private notice, and follow toggles
 * are applied locally first and flipped back if the request fails.
 */
package net.valvarex.android.stylitics.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.BaseOutfitActivity;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.activity.HelperProfilebar;
import net.valvarex.android.stylitics.activity.PublicClosetItemsActivity2;
import net.valvarex.android.stylitics.activity.PublicItemActivity2;
import net.valvarex.android.stylitics.adapter.ClosetItemSimpleItem;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.HeadingUniversalItem;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.OutfitDetailCollageItem;
import net.valvarex.android.stylitics.adapter.ProfileBarItem;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicOutfitFragment2 extends OutfitFragment2 implements ProfileBarItem.ProfileBarCallbacks{

    private PlusTextView mTvPrivate;
    private ProfileBarItem mProfileBarItem;

    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item_big);

    /**
     * Only closet item rows react to clicks; each opens the public item screen with the item id
     * and the user being viewed, and CLEAR_TOP with SINGLE_TOP reuses an instance of that activity
     * already in the task instead of stacking another.
     */
    private ComplexListAdapter.ComplexListCallbacks onListItemClick = new ComplexListAdapter.ComplexListCallbacks(){
        @Override
        public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
            if(complexListItem instanceof ClosetItemSimpleItem) {
                ClosetItemModel closetItem = ((ClosetItemSimpleItem)complexListItem).getClosetItem();

                Intent intent = new Intent().setClass(getActivity(), PublicItemActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("item_id", closetItem.getId());
                intent.putExtra("user", mUser);

                startActivity(intent);
            }
        }
    };

    /**
     * Packs the outfit id, the owner's user id and an optional user model under the keys
     * "outfit_id", "user_id" and "user".
     */
    public static PublicOutfitFragment2 newInstance(long outfitID, long fromUserID, UserModel user) {
        PublicOutfitFragment2 f = new PublicOutfitFragment2();

        Bundle args = new Bundle();
        args.putLong("outfit_id", outfitID);
        args.putLong("user_id", fromUserID);
        args.putParcelable("user", user);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);

        // The list's empty view doubles as the private-outfit notice that initViewsPrivate shows.
        mTvPrivate = (PlusTextView) inflatedView.findViewById(android.R.id.empty);
        mTvPrivate.setText(getString(R.string.private_outfit));

        mPbLoading = (LoadingView) inflatedView.findViewById(R.id.progress_loading);
        // The spinner stays visible until the outfit response arrives and hides it.
        mPbLoading.setVisibility(View.VISIBLE);

        mLv = (ListView) inflatedView.findViewById(android.R.id.list);
        (inflatedView.findViewById(R.id.button_container)).setVisibility(View.GONE);

        return inflatedView;
    }

    protected void init() {
        // This count is passed to ComplexListAdapter as its number of row view types.
        LIST_VIEW_TYPES = 10;
        // Every section key starts with an empty list and is replaced as its data arrives.
        mMapListSections.put("profilebar", new ArrayList<IComplexListItem>());
        mMapListSections.put("outfit", new ArrayList<IComplexListItem>());
        mMapListSections.put("items", new ArrayList<IComplexListItem>());

        // A nonzero outfit id is required, together with either a user model or a nonzero user id;
        // otherwise the hosting activity is closed.
        if ((mUser == null && mUserId == 0) || mOutfitId == 0) {
            Toast.makeText(getActivity(), getString(R.string.outfit_not_found), Toast.LENGTH_SHORT).show();
            //finish activity here
            getActivity().finish();
        } else {
            mNetworkHelper = new NetworkHelper(this);
            mNetworkHelper2 = new NetworkHelper(this);

            // With only an id, the user is fetched first and the USERS response calls
            // initUserReady.
            if (mUser == null) {
                loadUser(mUserId);
            } else {
                initUserReady(mUser);
            }

            //load liked outfits
            HelperOutfitAddEdit.loadLikedOutfits(new NetworkHelper(this), mApplication);
        }

    }

    @Override
    public void setAsCurrent() {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initUserReady(UserModel user) {
        mUser = user;
        // The id is taken from the model and replaces any id passed in through the arguments.
        mUserId = mUser.getId();

        mOutfit = getOutfitFromDb(mOutfitId, mUserId);

        // A stored copy with a positive id is shown at once, and the network responses below
        // refresh it.
        if(mOutfit != null && mOutfit.getId() > 0) {
            initViews();
        }

        // Both requests are sent, whether or not a stored copy was found; the items response only
        // redraws once an adapter exists, so the two responses may arrive in either order.
        loadOutfitFromWs(mOutfitId, mUserId);

        loadOutfitItems();
    }

    private void loadUser(long userID) {
        // A URL that cannot be parsed is reported as a USERS failure, which ends the screen unless
        // processGeneralNetworkError handles it first.
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.USERS.url + "/" + userID)
                .setParameter("auth_token", mApplication.getLoginData().getToken());

        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USERS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            onConnectionFailed(null, StyliticsCommon.Services.USERS.id, null);
        }
    }

    private void loadOutfitItems() {
        // The outfit id is substituted into the service URL pattern with String.format.
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.OUTFIT_ITEMS.url, mOutfitId))
            .setParameter("auth_token", mApplication.getLoginData().getToken());

        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.OUTFIT_ITEMS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            onConnectionFailed(null, StyliticsCommon.Services.OUTFIT_ITEMS.id, null);
        }
    }

    private void initViews() {
        // The delegate only hears about the outfit while this fragment is the active one.
        if(mDelegate != null && isActiveFragment()) {
            mDelegate.onOutfitLoaded(mOutfit);
        }

        mComplexItems = new ArrayList<IComplexListItem>();

        mLv.setDivider(null);
        mLv.setSelector(android.R.color.transparent);

        // The adapter starts over an empty list, and updateOutfitSpecificViews then fills the
        // sections.
        mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
        mLv.setAdapter(mAdapter);

        updateOutfitSpecificViews();
    }

    private void prepareListSections() {
        //drop the cached avatar of user (for profilebar)
        ImageLoaderHelper.removeFromMemoryCache(ImageLoader.getInstance(), mUser.getAvatarUrl());

        ArrayList<IComplexListItem> data = new ArrayList<>();

        ProfileBarItem pbi = new ProfileBarItem(LIST_TYPE_PROFILE, mUser, mImageOptions);
        pbi.setDelegate(this);
        data.add(pbi);

        mMapListSections.put("profilebar", data);

        // This must run before the collage item below is built from mOutfit.
        OutfitModel.setClosetItemsForCollage(mOutfit, true, mApplication.getLoginData().getToken() );
        data = new ArrayList<>();

        data.add(new OutfitDetailCollageItem(LIST_TYPE_OUTFIT, mOutfit, mImageOptions, (BaseActivity)getActivity(), mApplication, OutfitDetailCollageItem.MODE_USER_PUBLIC, mUser));
        mMapListSections.put("outfit", data);
    }

    private void initViewsPrivate() {
        // The delegate gets a placeholder outfit that carries only a title, so no private details
        // are passed on.
        if(mDelegate != null && isActiveFragment()) {
            OutfitModel outfit = new OutfitModel();
            outfit.setTitle(getString(R.string.outfit));

            mDelegate.onOutfitLoaded(outfit);
        }

        mComplexItems = new ArrayList<IComplexListItem>();
        mLv.setDivider(null);
        mProfileBarItem = new ProfileBarItem(LIST_TYPE_PROFILE, mUser, mImageOptions);
        mProfileBarItem.setDelegate(this);
        // The profile bar goes straight into the adapter list rather than into mMapListSections,
        // so it is the only row shown.
        mComplexItems.add(mProfileBarItem);

        mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
        mLv.setAdapter(mAdapter);

        mTvPrivate.setVisibility(View.VISIBLE);
        // The profile bar's height is used as top padding so the notice sits below the profile bar
        // row.
        mTvPrivate.setPadding(0, getResources().getDimensionPixelSize(R.dimen.profilebar_height), 0, 0);
        mTvPrivate.setText(getString(R.string.private_outfit));
        mLv.setBackgroundColor(Color.TRANSPARENT);
        mLv.setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    protected void updateOutfitSpecificViews() {
        // The profile and outfit sections are rebuilt only for a valid outfit, but
        // updateListSections runs either way so the items section can still appear.
        if(mOutfit != null && mOutfit.getId() > 0) {
            prepareListSections();
        }

        updateListSections();
    }

    @Override
    public void onJSONReceived(JSONObject jsonObj, Integer requestCode, Object customData) {
        // Responses can arrive after the fragment is detached, when getActivity() would be null.
        if(!isAdded()) return;

        if(requestCode == BaseOutfitActivity.SERVICE_GET_OUTFIT) {
            OutfitModel oldOutfit = mOutfit;
            mOutfit = OutfitModel.fromJson(jsonObj);

            if(mOutfit.getId() > 0){
                // The response is saved only when a valid outfit was already present, from the
                // database or an earlier response.
                if(oldOutfit != null && oldOutfit.getId() > 0) {
                    try {
                        mDbHelper.saveOutfit(jsonObj, true, true, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A private outfit gets the reduced view unless the activity forces private
                // outfits to be shown.
                if(!mOutfit.isPublic() && !mOutfitActivity.getForceViewPrivate() ){
                    mPbLoading.setVisibility(View.GONE);
                    initViewsPrivate();
                }else {
                    mPbLoading.setVisibility(View.GONE);

                    // The first response builds the list, and later ones only rebuild the
                    // sections.
                    if(mAdapter == null) {
                        initViews();
                    } else {
                        updateOutfitSpecificViews();
                    }
                }
            }else{
                // An outfit with id 0 counts as a failure, which shows a toast and closes the
                // screen.
                onConnectionFailed(null, requestCode, null);
            }
        } else if(requestCode == StyliticsCommon.Services.USER_FOLLOWING.id
                || requestCode == StyliticsCommon.Services.OUTFIT_LIKE.id){
            //do nothing
        } else if(requestCode == StyliticsCommon.Services.USERS.id) {
            UserModel user = UserModel.fromJson(jsonObj);

            // A user parsed with id 0 counts as a failure and ends the screen in
            // onConnectionFailed.
            if(user.getId() == 0) {
                onConnectionFailed(null, requestCode, null);
            } else {
                initUserReady(user);
            }
        } else if(requestCode == StyliticsCommon.Services.LIKED_OUTFITS.id){
            HelperOutfitAddEdit.jsonLikedOutfits(this, mApplication, jsonObj);

            // Redraws rows so that like states reflect the liked outfits just stored.
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if(requestCode == StyliticsCommon.Services.OUTFIT_ITEMS.id ){
            try {
                JSONArray dataJson = jsonObj.getJSONArray("data");

                //parse the result
                ClosetItemModel closetItemModel;
                JSONObject closetItemObj;
                ArrayList<ClosetItemModel> closetItems = new ArrayList<>();
                for (int i=0; i<dataJson.length(); i++ ) {
                    closetItemObj = dataJson.getJSONObject(i);
                    closetItemModel = ClosetItemModel.fromJson(closetItemObj);
                    // Entries whose id is not positive are skipped, so the heading counts only
                    // valid items; for example, 3 valid entries give "ITEMS IN THIS OUTFIT (3)"
                    // followed by 3 item rows.
                    if(closetItemModel.getId() > 0) {
                        closetItems.add(closetItemModel);
                    }
                }

                // With no valid items, the "items" section keeps its earlier content.
                if(closetItems.size() > 0) {
                    ArrayList<IComplexListItem> data = new ArrayList<>();

                    HeadingUniversalItem headingUniversalItem = new HeadingUniversalItem(LIST_TYPE_HEADING,
                            "ITEMS IN THIS OUTFIT (" + closetItems.size() + ")", getActivity());
                    headingUniversalItem.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 35, 0, 5);
                    data.add(headingUniversalItem);

                    for (ClosetItemModel closetItem : closetItems) {
                        data.add(new ClosetItemSimpleItem(LIST_TYPE_SIMPLE_ITEM, closetItem, mImageOptions, onListItemClick, false));
                    }

                    mMapListSections.put("items", data);

                    // This redraws only once the list exists and the outfit may be shown;
                    // otherwise the stored section is picked up when the outfit response builds
                    // the views.
                    if(mAdapter != null && (mOutfit.isPublic() || mOutfitActivity.getForceViewPrivate())) {
                        updateOutfitSpecificViews();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Bad JSON is reported as an OUTFIT_ITEMS failure, which falls through to the
                // superclass handler.
                onConnectionFailed(null, requestCode, null);
            }
        } else {
            super.onJSONReceived(jsonObj, requestCode, customData);
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult result, Integer requestCode, Object customData) {
        // A failed follow request restores the state that followButtonClick flipped locally.
        if(requestCode != null && requestCode == StyliticsCommon.Services.USER_FOLLOWING.id && mUser != null) {
            mUser.setFollowed(!mUser.isFollowed());
            // Redraws the profile bar and tells other observers of this user that the follow state
            // was flipped back.
            mAdapter.notifyDataSetChanged();
            HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
        }

        // The activity gets the first chance to handle general network errors; the follow rollback
        // above has already run by then.
        if(mOutfitActivity.processGeneralNetworkError(result, requestCode, customData))return;

        if(!isAdded())return;

        // Without the user or the outfit there is nothing to show, so the screen is closed.
        if(requestCode == StyliticsCommon.Services.USERS.id) {
            getActivity().finish();
        } else if(requestCode == BaseOutfitActivity.SERVICE_GET_OUTFIT){
            Toast.makeText(getActivity(), "Oops! This outfit is currently not available.", Toast.LENGTH_SHORT).show();

            getActivity().finish();
        } else {
            super.onConnectionFailed(result, requestCode, customData);
        }
    }

    private void followButtonClick(){
        // The follow state is flipped and redrawn before the request is sent with the new value; a
        // failed request flips it back in onConnectionFailed.
        mUser.setFollowed(!mUser.isFollowed());
        mAdapter.notifyDataSetChanged();

        HelperProfilebar.sendFollowingRequest(mUser.getId(), mApplication.getLoginData().getUserId(),
                mUser.isFollowed(), mApplication, mNetworkHelper, this);

        HelperProfilebar.notifyObserversForUser(mDbHelper, mUser);
    }

    @Override
    public void onProfileBarViewClick(View view) {
        // The follow button toggles following, while the avatar or the name opens this user's
        // public closet.
        if(view.getId() == R.id.follow_profile) {
            followButtonClick();
        } else if(view.getId() == R.id.image_profile || view.getId() == R.id.text1_profile) {
            Intent intent = new Intent().setClass(getActivity(), PublicClosetItemsActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("user", mUser);

            startActivity(intent);
        }
    }
}
