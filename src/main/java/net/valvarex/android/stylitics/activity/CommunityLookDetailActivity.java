/*
 * Displays a pager of community outfits that starts at the outfit named in the launching intent,
 * and lets the user save, unsave or like the outfit on the current page. Each page's model comes
 * from the local database, or from a map of looks unsaved during this visit, or is fetched from
 * the server when neither has it. Page selection drives the shared flow: it sets the current
 * model, refreshes the Save and Like buttons and starts a fetch when needed. Every server reply
 * returns through onJSONReceived or onConnectionFailed, which route on the service id given with
 * the request.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.LooksPagerAdapter;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ILook;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.fragment.CommunityLookFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityLookDetailActivity extends BaseActivity implements View.OnClickListener, CommunityLookFragment.CommunityLookFragmentCallbacks, NetworkHelper.NetworkHelperCallbacks {

    /**
     * Request ids for save and unsave calls; the network callbacks compare against them alongside
     * the shared service ids to pick a branch.
     */
    private final int REQUEST_SAVE_LOOK = 500;
    private final int REQUEST_REMOVE_SAVE_LOOK = 501;

    /**
     * Outfit ids in page order; the page position is the index into this list.
     */
    protected ArrayList<Long> mLookIds = new ArrayList<>();
    protected long mLookIdStart;
    protected LooksPagerAdapter mLookPagerAdapter;
    private ViewPager mViewPager;

    private CheckableImageButton mBtnLike;
    private TextView mBtnSave;
    private ImageButton mBtnClose;
    protected int mCurrentPosition;
    protected View mPbLoading;

    /**
     * Ids of looks the current user has saved, read from the local database; these decide whether
     * the button reads "Saved" or "Save Look".
     */
    private HashSet<Long> mUserSavedLookIds = new HashSet<Long>();
    protected long mUserId = 0;
    protected OutfitModel mCurrentLookModel;
    /**
     * Looks unsaved during this visit, by id, so their pages can still be shown after their
     * database rows are deleted.
     */
    protected Map<Long, OutfitModel> mMapRemovedLooks = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_overlap_content);
        initContent(R.layout.activity_streetstyle_detail_inc);

        mPbLoading = findViewById(R.id.progress_loading);
        initExtras(getIntent());
        // Saved ids are scoped to the logged-in user and the "Outfit" type.
        mUserSavedLookIds = mDbHelper.selectLookIds(mApplication.getLoginData().getUserId(), "Outfit");

        // Restored before init so that init keeps a nonzero saved position instead of recomputing
        // it from the start id.
        stateFromBundle(savedInstanceState);
        init();

        // The reply arrives in onJSONReceived under the LIKED_OUTFITS id, which then repaints the
        // Like button.
        HelperOutfitAddEdit.loadLikedOutfits(new NetworkHelper(this), mApplication);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Kept as the screen's intent, so a recreation shows these looks, not the first ones.
        setIntent(intent);
        // Reset so that init derives the position from the new intent's start id.
        mCurrentPosition = 0;
        initExtras(intent);
        init();
    }

    protected void initExtras(Intent intent) {
        mUserId = intent.getLongExtra("user_id", 0);
        mLookIdStart = intent.getLongExtra("outfit_id", 0);
        // Without a start outfit id (missing extra reads as 0) there is nothing to show, so the
        // screen closes.
        if (mLookIdStart == 0) {
            finish();
            return;
        }
        mLookIds = new ArrayList<>();
        if (intent.hasExtra("outfit_ids"))
            mLookIds = (ArrayList<Long>) intent.getExtras().getSerializable("outfit_ids");

        // With no id list, the pager has a single page holding the start outfit.
        if (mLookIds.size() == 0)
            mLookIds.add(mLookIdStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the pager adapter to refresh its pages when the screen comes back into view.
        if (mLookPagerAdapter != null)
            mLookPagerAdapter.notifyDataSetChanged();
    }

    private void init() {
        // Cleared on every init, so removed looks from an earlier intent are no longer used as
        // fallbacks.
        mMapRemovedLooks = new HashMap<>();
        mTitleBar.setVisibility(View.GONE);
        mBtnClose = (ImageButton) findViewById(R.id.close);
        mBtnSave = (TextView) findViewById(R.id.button_block_add);
        mBtnLike = (CheckableImageButton) findViewById(R.id.action_like);

        mBtnClose.setImageResource(R.drawable.icn_close_big_black);
        mBtnClose.setOnClickListener(this);


        findViewById(R.id.text1).setVisibility(View.GONE);
        mBtnSave.setOnClickListener(this);
        mBtnLike.setOnClickListener(this);
        mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.icn_like_big_black));

        mLookPagerAdapter = new LooksPagerAdapter(getSupportFragmentManager(), mLookIds.size(), "Outfit");

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setAdapter(mLookPagerAdapter);
        // Example: ids [7, 9, 12] with start id 9 give position 1; a start id not in the list
        // gives 0.
        if (mCurrentPosition == 0)
            mCurrentPosition = (mLookIds.indexOf(mLookIdStart) == -1) ? 0 : mLookIds.indexOf(mLookIdStart);
        mViewPager.setCurrentItem(mCurrentPosition);
        pagerFirstInit();
    }

    private void updateSaveButton(OutfitModel lookModel) {
        if (mUserSavedLookIds.contains(lookModel.getId()))
            mBtnSave.setText("Saved");
        else
            mBtnSave.setText("Save Look");
    }

    private void updateLikeButton(OutfitModel lookModel) {
        if (mApplication.getLikedOutfitIds().contains(lookModel.getId()))
            mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.icn_like_big_pink));
        else mBtnLike.setImageDrawable(getResources().getDrawable(R.drawable.icn_like_big_black));
    }

    /**
     * Runs the selection handler by hand for the starting page so the buttons and any fetch happen
     * for it too; posting defers this until the pager has taken its adapter and current item.
     */
    private void pagerFirstInit() {
        mViewPager.post(new Runnable() {
            public void run() {
                mOnPageChangeListener.onPageSelected(mCurrentPosition);
            }
        });
    }

    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            CommunityLookDetailActivity.this.onViewPagerPageSelected(position);
        }
    };

    /**
     * A page whose model is found in neither the database nor the removed-looks map shows the
     * spinner and is fetched by id; the reply is matched back to this page in onJSONReceived.
     */
    protected void onViewPagerPageSelected(int position) {
        mCurrentPosition = position;
        mCurrentLookModel = getLookModelByPosition(mCurrentPosition);
        updateViews(mCurrentLookModel);

        if (mCurrentLookModel==null&&mLookIds.size() > 0 && position < mLookIds.size()) {
            long lookId = mLookIds.get(position);
            mPbLoading.setVisibility(View.VISIBLE);
            loadCommunityOutfit(lookId);
        }
    }

    protected void updateViews(OutfitModel lookModel) {
        if (lookModel != null) {
            updateSaveButton(lookModel);
            updateLikeButton(lookModel);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_block_add:
                // Taps are ignored while no model is loaded or the device is offline.
                if (mCurrentLookModel != null && NetworkHelper.isOnline(this))
                    toggleSaveOutfitLook(mCurrentLookModel);
                break;
            case R.id.close:
                finish();
                break;
            case R.id.action_like:
                if (mCurrentLookModel != null && NetworkHelper.isOnline(this)) {
                    likeOutfitLook(mCurrentLookModel);
                }
                break;
        }
    }

    /**
     * Sends DELETE when the look is already saved and POST otherwise, with the same parameters;
     * the look model goes with the request as its tag so the reply handler knows which look
     * changed.
     */
    public void toggleSaveOutfitLook(OutfitModel lookModel) {
        showLoading(getString(R.string.processing));

        if (mUserSavedLookIds.contains(lookModel.getId())) {
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.SAVED_LOOKS.url);
            request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
            request.setParameter("savable_type", "Outfit");
            request.setParameter("auth_token", mApplication.getUserToken());
            request.setParameter("savable_id", lookModel.getId());
            try {
                new NetworkHelper(CommunityLookDetailActivity.this, lookModel).loadURLString(request, REQUEST_REMOVE_SAVE_LOOK);
            } catch (MalformedURLException e) {
                // A malformed URL is sent through the failure handler with a null result, the same
                // path as a network failure.
                onConnectionFailed(null, REQUEST_REMOVE_SAVE_LOOK, null);
            }
        } else {
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.SAVED_LOOKS.url);
            request.setMethod(HttpRequest.REQUEST_METHOD.POST);
            request.setParameter("auth_token", mApplication.getUserToken());
            request.setParameter("savable_type", "Outfit");
            request.setParameter("savable_id", lookModel.getId());
            try {
                new NetworkHelper(CommunityLookDetailActivity.this, lookModel).loadURLString(request, REQUEST_SAVE_LOOK);
            } catch (MalformedURLException e) {
                onConnectionFailed(null, REQUEST_SAVE_LOOK, null);
            }
        }
    }

    /**
     * Flips the look in the shared liked set before the server call so the button updates at once;
     * onConnectionFailed flips it back when a failure arrives under the OUTFIT_LIKE id with this
     * look as tag.
     */
    public void likeOutfitLook(OutfitModel lookModel) {
        if (mApplication.getLikedOutfitIds().contains(lookModel.getId()))
            mApplication.getLikedOutfitIds().remove(lookModel.getId());
        else mApplication.getLikedOutfitIds().add(lookModel.getId());
        OutfitItem.likeOutfit(lookModel, new NetworkHelper(CommunityLookDetailActivity.this, lookModel), this, mApplication);
        updateLikeButton(lookModel);
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        hideLoading();
        if (serviceId == REQUEST_SAVE_LOOK) {
            try {
                if (object.has("savable") && tag != null) {
                    JSONObject savable = object.getJSONObject("savable");
                    OutfitModel lookModel = (OutfitModel) tag;
                    // Local state and the button change only when the database accepts the saved
                    // record.
                    if (mDbHelper.saveLook(savable, mApplication.getLoginData().getUserId(), "Outfit")) {
                        mUserSavedLookIds.add(lookModel.getId());
                        updateSaveButton(lookModel);
                        mDbHelper.getObservable().setChanged();
                        // Tells database observers that a look was inserted.
                        mDbHelper.getObservable().notifyObservers(new DbChangeMessage("look", DbChangeMessage.ACTION.Insert, null));
                        // A re-saved look is in the database again, so it no longer needs the
                        // removed-look fallback.
                        mMapRemovedLooks.remove(lookModel.getId());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (serviceId == REQUEST_REMOVE_SAVE_LOOK) {
            if (tag != null) {
                OutfitModel lookModel = (OutfitModel) tag;
                mDbHelper.deleteLook(lookModel.getId(), mApplication.getLoginData().getUserId(), "Outfit");
                mUserSavedLookIds.remove(lookModel.getId());
                updateSaveButton(lookModel);
                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("look", DbChangeMessage.ACTION.Delete, null));
                // Keeps the model so getLookModelByPosition still finds it once its row is
                // deleted, leaving the current page intact.
                mMapRemovedLooks.put(lookModel.getId(), lookModel);
            }
        } else if (serviceId == StyliticsCommon.Services.LIKED_OUTFITS.id) {
            HelperOutfitAddEdit.jsonLikedOutfits(this, mApplication, object);
            if (mCurrentLookModel != null)
                updateLikeButton(mCurrentLookModel);
        } else if (serviceId == StyliticsCommon.Services.COMMUNITY_OUTFITS.id) {
            OutfitModel outfitModel = OutfitModel.fromJson(object);
            mPbLoading.setVisibility(View.GONE);
            // An id of 0 or less means no outfit came back; it is handled like a failed fetch,
            // which shows a toast and closes the screen.
            if (outfitModel.getId() > 0) {
                try {
                    mDbHelper.saveLook(object, mUserId, "Outfit");
                    // The fetched model becomes current only if the user is still on the page for
                    // that id; a reply for a page already left is stored but changes no buttons.
                    if (mCurrentLookModel == null && mCurrentPosition < mLookIds.size()
                            && mLookIds.get(mCurrentPosition) == outfitModel.getId())
                        mCurrentLookModel = outfitModel;
                    if (mCurrentLookModel != null && mCurrentLookModel.getId() == outfitModel.getId()) {
                        updateViews(outfitModel);
                    }
                    // Lets the pages rebuild now that the outfit is stored in the database.
                    if (mLookPagerAdapter != null)
                        mLookPagerAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                onConnectionFailed(null, serviceId, tag);
            }
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // The general handler gets the first chance; when it reports the error handled, none of
        // the branches below run.
        if (processGeneralNetworkError(resultObj, serviceId, tag))
            return;
        if (serviceId == REQUEST_REMOVE_SAVE_LOOK || serviceId == REQUEST_SAVE_LOOK) {
            hideLoading();
        } else if (serviceId == StyliticsCommon.Services.COMMUNITY_OUTFITS.id) {
            mPbLoading.setVisibility(View.GONE);
            Toast.makeText(CommunityLookDetailActivity.this, "Oops! Outfit Not Found.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (serviceId == StyliticsCommon.Services.OUTFIT_LIKE.id && tag != null) {
            // roll back the like toggle when the server update failed
            OutfitModel lookModel = (OutfitModel) tag;
            if (mApplication.getLikedOutfitIds().contains(lookModel.getId()))
                mApplication.getLikedOutfitIds().remove(lookModel.getId());
            else mApplication.getLikedOutfitIds().add(lookModel.getId());
            if (mCurrentLookModel != null)
                updateLikeButton(mCurrentLookModel);
        }
    }

    /**
     * Looks in the database first, then in the removed-looks map; returns null for an out-of-range
     * position or an id found in neither.
     */
    protected OutfitModel getLookModelByPosition(int position) {
        OutfitModel model = null;
        if (mLookIds.size() > 0&&position<mLookIds.size()) {
            long lookId = mLookIds.get(position);
            ILook look = mDbHelper.selectLook(lookId, mUserId, "Outfit");
            if (look == null)
                look = mMapRemovedLooks.get(lookId);
            if (look != null)
                model = (OutfitModel) look;
        }
        return model;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateToBundle(outState);
    }

    /**
     * Only the page position is kept; the id list is read again from the intent on recreation.
     */
    private void stateToBundle(Bundle bundle) {
        if (bundle != null)
            bundle.putInt("currentPosition", mCurrentPosition);
    }

    private void stateFromBundle(Bundle bundle) {
        if (bundle != null)
            mCurrentPosition = bundle.getInt("currentPosition", 0);
    }

    @Override
    public void onViewClicked(View view, OutfitModel lookModel) {
        switch (view.getId()) {
            case R.id.text1:
            case R.id.image_profile: {
                Intent intent = new Intent(CommunityLookDetailActivity.this, PublicClosetItemsActivity2.class);
                // If the closet screen is already on the back stack, the screens above it are
                // cleared and that instance receives the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("user_id", lookModel.getUserId());
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Image options, with empty_item as the placeholder, handed to every page fragment.
     */
    protected DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item);

    /**
     * Pages call back here to get their content; a page whose model is not yet available is left
     * without its full setup.
     */
    @Override
    public void initFragment(CommunityLookFragment fragment) {
        int position = fragment.getPosition();
        OutfitModel lookModel = getLookModelByPosition(position);
        if (lookModel != null) {
            OutfitModel.setClosetItemsForCollage(lookModel, true, mApplication.getLoginData().getToken());
            fragment.fullInit(lookModel, 2, mApplication, mImageOptions);
        }
    }

    /**
     * The outfit id itself is the request tag.
     */
    private void loadCommunityOutfit(long outfitId) {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.COMMUNITY_OUTFITS.url + "/" + outfitId)
                .setParameter("auth_token", mApplication.getLoginData().getToken());

        try {
            NetworkHelper networkHepr = new NetworkHelper(this, outfitId);
            networkHepr.loadURLString(request,
                    StyliticsCommon.Services.COMMUNITY_OUTFITS.id);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
