/*
 * Shows one outfit as a sectioned detail list and keeps it in step with the local database and a
 * web service. init reads the outfit from the database, builds the list, then requests the outfit
 * and its wearing history over the network. Results come back to onJSONReceived or
 * onConnectionFailed, which save to the database and rebuild the list through
 * updateOutfitSpecificViews. Sections live in an insertion-ordered map that updateListSections
 * flattens into the adapter's items. Title, tag and cover-removal edits are saved locally and
 * broadcast to database observers before a PUT is sent, while a privacy toggle is only sent. Cover
 * photos are taken or picked, optionally cropped, resized and uploaded through a separate HTTP
 * manager.
 */
package net.valvarex.android.stylitics.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.BaseOutfitActivity;
import net.valvarex.android.stylitics.activity.CalendarActivity2;
import net.valvarex.android.stylitics.activity.ClosetOutfitsActivity2;
import net.valvarex.android.stylitics.activity.HelperChoosePhoto;
import net.valvarex.android.stylitics.activity.HelperOutfitAddEdit;
import net.valvarex.android.stylitics.activity.OutfitActivity2;
import net.valvarex.android.stylitics.adapter.ButtonUniversalItem;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.HeadingUniversalItem;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.OutfitDetailCollageItem;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.adapter.OutfitStatsItem;
import net.valvarex.android.stylitics.adapter.TableRowItem;
import net.valvarex.android.stylitics.adapter.TagOccasionItem;
import net.valvarex.android.stylitics.adapter.TagTemperatureItem;
import net.valvarex.android.stylitics.adapter.TagWeatherItem;
import net.valvarex.android.stylitics.custom.CustomLinkSpan;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.MyHttpManager;
import net.valvarex.android.stylitics.network.MyHttpTask;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own button listener, confirm-dialog callback and receiver for the network helpers'
 * results and the cover upload result. onCreate casts the host to OutfitActivity2, so it must be
 * hosted by that activity.
 */
public class OutfitFragment2 extends BaseFragment implements View.OnClickListener, DialogConfirmFragment.DialogConfirmCallbacks,
        NetworkHelper.NetworkHelperCallbacks, MyHttpTask.HttpTaskCallbacks {

    /**
     * Local id for the DELETE request, so its success and failure can be routed apart from the
     * shared USER_OUTFITS id used by every PUT.
     */
    private static final int DELETE_OUTFIT_SERVICE_ID = 200;
    /**
     * Each dialog tag is used both as the fragment-manager tag and as the key that onPositiveClick
     * switches on.
     */
    private static final String TAG_DIALOG_CONFIRM_DELETE = "dialog_confirm_delete";
    private static final String TAG_DIALOG_CONFIRM_REMOVE_COVER = "dialog_confirm_remove_cover";
    private static final String TAG_DIALOG_PRIVATE = "dialog_private";
    protected OutfitFragmentCallbacks mDelegate;
    /**
     * mNetworkHelper carries history, delete, privacy and title saves and cover removal;
     * mNetworkHelper2 is used only for the outfit GET, so that fetch is kept apart from the
     * history request that init starts next on mNetworkHelper.
     */
    protected NetworkHelper mNetworkHelper, mNetworkHelper2;
    protected OutfitModel mOutfit;
    protected UserModel mUser;
    protected ArrayList<Long> mOutfitIds = new ArrayList<Long>();
    /**
     * Both ids come from the arguments and are 0 when the arguments are missing.
     */
    protected long mOutfitId, mUserId;
    protected ListView mLv;
    protected LoadingView mPbLoading;
    /**
     * Type ids given to each list item as it is created; the outfit collage, history rows,
     * headings, stats, buttons and the three tag editors each use their own id.
     */
    public final int LIST_TYPE_OUTFIT = 0;
    public final int LIST_TYPE_TABLE_ROW = 1;
    public final int LIST_TYPE_HEADING = 2;
    public final int LIST_TYPE_STATS = 3;
    public final int LIST_TYPE_BUTTON = 4;
    public final int LIST_TYPE_TAG_WEATHER = 5;
    public final int LIST_TYPE_TAG_TEMPERATURE = 6;
    public final int LIST_TYPE_TAG_OCCASION = 7;
    public final int LIST_TYPE_PROFILE = 8;
    public final int LIST_TYPE_SIMPLE_ITEM = 9;
    protected int LIST_VIEW_TYPES = 8;
    protected ComplexListAdapter mAdapter;
    /**
     * Sections keyed by name. LinkedHashMap keeps the order in which keys were first put, and
     * putting an existing key again replaces its items without moving the section, so the screen
     * order is settled by the first build.
     */
    protected LinkedHashMap<String, ArrayList<IComplexListItem>> mMapListSections = new LinkedHashMap<String, ArrayList<IComplexListItem>>();
    /**
     * Flat list given to the adapter in init; updateListSections refills this same instance, so
     * replacing the field later would leave the adapter showing the old list.
     */
    protected ArrayList<IComplexListItem> mComplexItems = new ArrayList<IComplexListItem>();
    /**
     * Tag sets captured by initInitialTags at each load; tagsChanged compares the outfit's current
     * tags against them. mAllUserCustomTags holds the user's custom tags and is passed to the
     * occasion tag item.
     */
    private CaseInsensitiveHashSet mInitialTagsOccasion = new CaseInsensitiveHashSet(),
            mInitialTagsCustom = new CaseInsensitiveHashSet(), mInitialTagsWeather = new CaseInsensitiveHashSet(),
            mInitialTagsTemp = new CaseInsensitiveHashSet(), mAllUserCustomTags = new CaseInsensitiveHashSet();
    private TextView mButtonBlockAdd, mButtonBlockDelete;
    /**
     * True while the wearing history shows every row rather than the first three; flipped by the
     * SHOW ALL and SHOW LESS links.
     */
    private boolean mShowingFullHistory = false;
    /**
     * Every history row parsed from the last non-empty history response;
     * generateWearingHistorySegment picks how many of them are shown.
     */
    private ArrayList<IComplexListItem> mEventHistory = new ArrayList<IComplexListItem>();
    private ButtonUniversalItem btnCoverPhoto, btnPrivacyItem;
    /**
     * Created with the looper of the thread that builds the fragment; upload results and toasts
     * are posted through it, and animations are posted so they run after the list has been
     * rebuilt.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mContainerOptions;
    /**
     * One file reused for the camera output, the gallery copy, the crop result and the upload.
     */
    private File mPhoto;
    protected DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item_big);
    protected OutfitActivity2 mOutfitActivity;

    /**
     * Works only while online: flips the privacy flag, sends the PUT, and rebuilds the list so the
     * button shows the opposite action.
     */
    private ComplexListAdapter.ComplexListCallbacks mPrivacyClickHandler = new ComplexListAdapter.ComplexListCallbacks() {

        @Override
        public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
            if (complexListItem instanceof ButtonUniversalItem && NetworkHelper.isOnline(getActivity())) {
                togglePrivacy();
                updateOutfitSpecificViews();
            }
        }
    };

    /**
     * With no cover yet, inflates the take-photo or choose-from-gallery bar into the options
     * container; with a cover, asks for confirmation before removing it. Does nothing while
     * offline.
     */
    private ComplexListAdapter.ComplexListCallbacks mCoverPhotoClickHandler = new ComplexListAdapter.ComplexListCallbacks() {

        @Override
        public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
            if (complexListItem instanceof ButtonUniversalItem && NetworkHelper.isOnline(getActivity())) {
                if (HelperOutfitAddEdit.isMissingCover(mOutfit.getCoverPhotoUrl())) {
                    mContainerOptions.removeAllViews();
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    li.inflate(R.layout.options_bar_add_photo, mContainerOptions, true);
                    mContainerOptions.setVisibility(View.VISIBLE);
                } else {
                    showDialog(TAG_DIALOG_CONFIRM_REMOVE_COVER);
                }
            }

        }
    };

    /**
     * Ids and the user travel in the arguments bundle, so they are restored if the system
     * recreates the fragment.
     */
    public static OutfitFragment2 newInstance(long outfitId, long userId, UserModel userModel) {
        OutfitFragment2 f = new OutfitFragment2();
        Bundle args = new Bundle();
        args.putLong("outfit_id", outfitId);
        args.putLong("user_id", userId);
        args.putParcelable("user", userModel);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached host reference used for titles, loading state, the current page id and error
        // handling.
        mOutfitActivity = (OutfitActivity2) getActivity();
        mOutfitId = getArguments() != null ? getArguments().getLong("outfit_id", 0) : 0;
        mUserId = getArguments() != null ? getArguments().getLong("user_id", 0) : 0;
        mUser = (UserModel) (getArguments() != null ? getArguments().getParcelable("user") : null);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflatedView = inflater.inflate(R.layout.layout_listview_button_block, container, false);
        mPbLoading = (LoadingView) inflatedView.findViewById(R.id.progress_loading);
        mLv = (ListView) inflatedView.findViewById(android.R.id.list);
        // Top padding grows by the title bar height, and clipping is turned off below, so the
        // first rows start under the bar but scroll behind it.
        mLv.setPadding(0, mLv.getPaddingTop() + getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);

        mLv.setClipToPadding(false);

        // processing buttons
        mButtonBlockAdd = (TextView) inflatedView.findViewById(R.id.button_block_add);
        mButtonBlockDelete = (TextView) inflatedView.findViewById(R.id.button_block_delete);

        final LinearLayout buttonContainer = (LinearLayout) inflatedView.findViewById(R.id.button_container);
        final int blockButtonHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);

        // tmp listview footer
        final View tmpView = new View(getActivity());
        // Spacer footer twice the button block's height, so the last real rows can scroll clear of
        // the sliding buttons; it is added as not selectable.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                blockButtonHeight * 2);

        tmpView.setLayoutParams(lp);
        mLv.addFooterView(tmpView, null, false);

        mButtonBlockAdd.setText("Wear Outfit");
        mButtonBlockDelete.setText("Delete Outfit");

        mButtonBlockAdd.setOnClickListener(this);
        mButtonBlockDelete.setOnClickListener(this);

        // On Honeycomb and later the button container is pushed down by its own height, off
        // screen, until the scroll listener slides it in; earlier versions cannot translate, so
        // only the delete button is hidden.
        if (Utils.hasHoneycomb()) {
            buttonContainer.setTranslationY(blockButtonHeight);
        } else {
            mButtonBlockDelete.setVisibility(View.GONE);
        }
        // slide the block buttons in when the end of the list is reached
        mLv.setOnScrollListener(new AbsListView.OnScrollListener() {

            // mOffset stays 0, so the limit is the full item count. toggleMode makes sure the
            // slide-down animation only runs after the block has slid up once.
            private int mOffset = 0;
            private boolean toggleMode = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 5 and 6 visible of 11 items gives position 11, which
                // reaches the limit of 11, so the block slides in. The footer spacer counts as an
                // item, so this happens only at the very bottom.
                int position = firstVisibleItem + visibleItemCount;
                int limit = totalItemCount - mOffset;
                if (position >= limit && totalItemCount > 0) {
                    if (Utils.hasHoneycomb()) {
                        ObjectAnimator.ofFloat(buttonContainer, "translationY", 0).start();
                        toggleMode = true;
                    } else {
                        mButtonBlockDelete.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Utils.hasHoneycomb()) {
                        if (toggleMode) {
                            ObjectAnimator.ofFloat(buttonContainer, "translationY", blockButtonHeight).start();
                        }
                    } else {
                        mButtonBlockDelete.setVisibility(View.GONE);
                    }
                }

            }
        });

        mContainerOptions = (LinearLayout) inflatedView.findViewById(R.id.container_options);

        // Fixed file name inside the photo folder that HelperChoosePhoto returns.
        mPhoto = HelperChoosePhoto.getPhotoFile(getActivity(), "cover_photo.jpg");

        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    public void setAsCurrent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows when returning, since database changes made on other screens may affect
        // what the items show.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // if there are changes to tags and the outfit belongs to the logged user sync changes with API
        if (tagsChanged(mOutfit) && mOutfit.getUserId() == mApplication.getLoginData().getUserId()) {
            if (NetworkHelper.isOnline(getActivity())) {
                mDbHelper.saveOutfit(mOutfit);
                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(
                        new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null));
                sendChanges(new NetworkHelper(this));
            } else {
                Toast.makeText(getActivity(), "No connection", Toast.LENGTH_SHORT).show();
            }
        }
        // Requests are cancelled only when the activity is finishing; an ordinary pause lets them
        // complete.
        if (getActivity().isFinishing()) {
            stopRequest();
        }
    }

    private void stopRequest() {
        if (mNetworkHelper != null) {
            mNetworkHelper.cancel();
        }
        if (mNetworkHelper2 != null) {
            mNetworkHelper2.cancel();
        }
    }

    public void setDelegate(OutfitFragmentCallbacks delegate) {
        mDelegate = delegate;
    }

    public OutfitModel getOutfit() {
        return mOutfit;
    }

    /**
     * Matches on both outfit id and owner id and returns null when there is no such row;
     * nomenclatures are only loaded for a found outfit.
     */
    protected OutfitModel getOutfitFromDb(long itemId, long userId) {
        OutfitModel outfit = mDbHelper.selectOutfit("_id= ? AND user_id = ?", new String[]{"" + itemId, "" + userId});
        if (outfit != null) {
            outfit = mDbHelper.selectOutfitNomenclatures(outfit);
        }
        return outfit;
    }

    /**
     * Called from onActivityCreated, after onCreateView has set up mLv and mPbLoading, which this
     * method uses.
     */
    protected void init() {

        mAllUserCustomTags = mDbHelper.selectUserCustomOutfitTags(mUserId);

        mOutfit = getOutfitFromDb(mOutfitId, mUserId);

        // Without a stored row a placeholder holding only the id is used; its owner id is 0, so
        // the screen shows the loading view and hides the buttons until the GET returns.
        if (mOutfit == null) {
            mOutfit = new OutfitModel();
            mOutfit.setId(mOutfitId);
        }

        initInitialTags(mOutfit);

        // initializing the network helpers
        mNetworkHelper = new NetworkHelper(this);
        mNetworkHelper2 = new NetworkHelper(this);
        // clear cover photo from cache so it gets refreshed after being modified
        ImageLoaderHelper.removeFromCache(ImageLoader.getInstance(), mOutfit.getCoverPhotoUrl());

        // initializing the listview and the adapter
        mComplexItems = new ArrayList<IComplexListItem>();

        // remove the divider line
        mLv.setDivider(null);
        mLv.setSelector(android.R.color.transparent);

        mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
        mLv.setAdapter(mAdapter);


        // An owner id above zero marks an outfit that was read from the database and can be shown
        // at once.
        if (mOutfit != null && mOutfit.getUserId() > 0) {
            initViews();
        } else {
            mPbLoading.setVisibility(View.VISIBLE);
            // hide the 2 block buttons
            updateBlockButtons();

        }

        // Both requests start in every case: the outfit GET on mNetworkHelper2 and the first
        // history page on mNetworkHelper.
        loadOutfitFromWs(mOutfit.getId(), mUserId);
        loadHistory(1);
    }

    /**
     * Rebuilds every section except wearing history on each call, making new buttons and items
     * from the current mOutfit. The history section is only reserved when absent, so rows already
     * parsed are kept, and reserving it here puts it right after the outfit section when this runs
     * first.
     */
    private void prepareListSections() {
        OutfitModel.setClosetItemsForCollage(mOutfit, false, mApplication.getLoginData().getToken());
        // outfit large image item
        ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
        data.add(new OutfitDetailCollageItem(LIST_TYPE_OUTFIT, mOutfit, mImageOptions, (BaseActivity) getActivity(),
                mApplication, OutfitDetailCollageItem.MODE_USER_OWN, mApplication.getLoggedUser()));

        mMapListSections.put("outfit", data);
        // -----------------------------------------------------------------------------------------------------

        // wearing history section
        if (mMapListSections.get("wearing_history") == null) {
            data = new ArrayList<IComplexListItem>();
            mMapListSections.put("wearing_history", data);
        }

        // tags section
        data = new ArrayList<IComplexListItem>();

        HeadingUniversalItem universalHeading = new HeadingUniversalItem(LIST_TYPE_HEADING, "OUTFIT TAGS", getActivity());
        universalHeading.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 35, 0, 5);

        data.add(universalHeading);

        data.add(new TagWeatherItem(LIST_TYPE_TAG_WEATHER, mOutfit, getActivity()));
        data.add(new TagTemperatureItem(LIST_TYPE_TAG_TEMPERATURE, mOutfit, getActivity()));
        data.add(new TagOccasionItem(LIST_TYPE_TAG_OCCASION, mOutfit, mAllUserCustomTags, getActivity()));
        mMapListSections.put("tags", data);
        // stats section
        data = new ArrayList<IComplexListItem>();

        HeadingUniversalItem universalHeading2 = new HeadingUniversalItem(LIST_TYPE_HEADING, "OUTFIT STATS", getActivity());
        universalHeading2.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 40, 0, 15);

        data.add(universalHeading2);
        data.add(new OutfitStatsItem(LIST_TYPE_STATS, mOutfit, mApplication, (BaseActivity) getActivity()));
        mMapListSections.put("stats", data);
        // 220 dp turned into pixels for the current screen density; both buttons share this
        // minimum width so they line up.
        int minWidth = (int) Utils.convertDpToPixel(220, getActivity());
        // data
        data = new ArrayList<IComplexListItem>();

        // adding COVER button
        btnCoverPhoto = new ButtonUniversalItem(LIST_TYPE_BUTTON, "ADD COVER PHOTO", getActivity(), mCoverPhotoClickHandler);
        btnCoverPhoto.initParameters(Color.WHITE, 15, "FTN75.otf", 10, 10, 10, 10);
        btnCoverPhoto.initMargins(0, 40, 0, 0);
        btnCoverPhoto.setMinWidth(minWidth);
        btnCoverPhoto.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector), getResources()
                .getDrawable(R.drawable.icn_cover_photo_white), null, null, null, 10);

        data.add(btnCoverPhoto);
        // update the button text
        updateCoverPhotoButton();
        mMapListSections.put("cover", data);
        // data
        data = new ArrayList<IComplexListItem>();

        // adding PRIVACY button
        btnPrivacyItem = new ButtonUniversalItem(LIST_TYPE_BUTTON, "MAKE PRIVATE", getActivity(), mPrivacyClickHandler);
        btnPrivacyItem.initParameters(Color.WHITE, 15, "FTN75.otf", 10, 10, 10, 10);
        btnPrivacyItem.initMargins(0, 10, 0, 65);
        btnPrivacyItem.setMinWidth(minWidth);

        btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector), getResources()
                .getDrawable(R.drawable.icn_padlock_on), null, null, null, 10);

        data.add(btnPrivacyItem);
        // update the button text
        updatePrivacyButton();
        mMapListSections.put("privacy", data);

    }

    /**
     * The label offers the opposite of the current state: a public outfit shows MAKE OUTFIT
     * PRIVATE with the locked padlock, a private one shows MAKE OUTFIT PUBLIC with the open
     * padlock.
     */
    private void updatePrivacyButton() {
        if (mOutfit.isPublic()) {
            btnPrivacyItem.setText("Make outfit private".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector), getResources()
                    .getDrawable(R.drawable.icn_padlock_on), null, null, null, 10);
        } else {
            btnPrivacyItem.setText("Make outfit public".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector), getResources()
                    .getDrawable(R.drawable.icn_padlock_off), null, null, null, 10);
        }
    }

    /**
     * A missing cover, as judged by HelperOutfitAddEdit, offers ADD; any other cover offers
     * REMOVE.
     */
    private void updateCoverPhotoButton() {
        if (HelperOutfitAddEdit.isMissingCover(mOutfit.getCoverPhotoUrl())) {
            btnCoverPhoto.setText("ADD COVER PHOTO".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
        } else {
            btnCoverPhoto.setText("REMOVE COVER PHOTO".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
        }
    }

    /**
     * Concatenates all sections in map order into the adapter's list; with no sections the list is
     * left as it is.
     */
    protected void updateListSections() {
        if (mMapListSections.size() > 0) {
            mComplexItems.clear();
            for (ArrayList<IComplexListItem> entry : mMapListSections.values()) {
                mComplexItems.addAll(entry);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same owner-id test as init: both block buttons are hidden until a real outfit is loaded.
     */
    private void updateBlockButtons() {
        if (mOutfit != null && mOutfit.getUserId() > 0) {
            mButtonBlockAdd.setVisibility(View.VISIBLE);
            mButtonBlockDelete.setVisibility(View.VISIBLE);
        } else {
            mButtonBlockAdd.setVisibility(View.GONE);
            mButtonBlockDelete.setVisibility(View.GONE);
        }
    }

    /**
     * The host is told about the loaded outfit only when this fragment is the page it currently
     * shows, then the list is rebuilt.
     */
    private void initViews() {
        // notify host activity.
        if (mDelegate != null && isActiveFragment()) {
            mDelegate.onOutfitLoaded(mOutfit);
        }
        updateOutfitSpecificViews();
    }

    /**
     * Sections are only rebuilt for an outfit with a positive id; the button labels, flattened
     * list and block buttons are refreshed in every case.
     */
    protected void updateOutfitSpecificViews() {
        if (mOutfit != null && mOutfit.getId() > 0) {
            prepareListSections();
        }
        updatePrivacyButton();
        updateCoverPhotoButton();
        updateListSections();
        updateBlockButtons();

    }

    /**
     * The host's current page is identified by outfit id, so this compares it to the id this
     * fragment was created with.
     */
    public boolean isActiveFragment() {
        return mOutfitActivity.getCurrentFragmentItemId() == mOutfitId;
    }

    /**
     * Clicks are ignored until an outfit with an owner is loaded. Sharing a private outfit the
     * viewer owns first asks to make it public; Wear Outfit opens the calendar in picker mode for
     * this outfit.
     */
    @Override
    public void onClick(View v) {
        if (mOutfit != null && mOutfit.getUserId() != 0) {
            switch (v.getId()) {
                case R.id.titlebar_btn1:
                    // check if private
                    if (!mOutfit.isPublic() && mUserId == mApplication.getLoginData().getUserId()) {
                        showDialog(TAG_DIALOG_PRIVATE);
                    } else {
                        share();
                    }
                    break;
                case R.id.button_block_add:
                    Intent intent = new Intent(getActivity(), CalendarActivity2.class);
                    intent.putExtra("outfit_id", mOutfit.getId());
                    intent.putExtra("mode", CalendarActivity2.MODE_PICKER);
                    startActivity(intent);
                    break;
                case R.id.button_block_delete:
                    showDialog(TAG_DIALOG_CONFIRM_DELETE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The share link is built from the user name in mUser and the outfit id, after which a
     * tracking POST is sent.
     */
    private void share() {
        Share.invoke(getActivity(),
                String.format("http://www.outfitshare.example/%s/outfits/%d", mUser.getUserName(), mOutfit.getId()));
        sendShareNotificationToAPI();
    }

    /**
     * POSTs a share record naming the outfit id, the type Outfit and Android as the medium; the
     * reply is only logged in onJSONReceived.
     */
    private void sendShareNotificationToAPI() {
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.SHARE_TRACKER.url);
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("sharable_id", mOutfit.getId());
        request.setParameter("type", "Outfit");
        request.setParameter("sharing_medium", "Android");
        try {
            // A fresh helper: mNetworkHelper may still carry the save that makes the outfit public
            // before sharing, and a new request on it would cancel that save.
            new NetworkHelper(this).loadURLString(request, StyliticsCommon.Services.SHARE_TRACKER.id);

        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.SHARE_TRACKER.id, null);
        }
    }

    /**
     * Flips the flag in memory and sends it; the database row changes only when the PUT's response
     * is saved in onJSONReceived, and a failed PUT reloads the old value from the database.
     */
    private void togglePrivacy() {
        mOutfit.setPublic(!mOutfit.isPublic());
        sendChanges();
    }

    /**
     * Each known tag opens a confirm dialog with its own text and reports back to this fragment;
     * an unknown tag shows nothing.
     */
    private void showDialog(String tag) {
        if (TAG_DIALOG_PRIVATE.equals(tag)) {
            DialogFragment confirmDialog = DialogConfirmFragment.newInstance(TAG_DIALOG_PRIVATE,
                    "Make Outfit Public And Continue?", null, this);
            confirmDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_PRIVATE);
        } else if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            DialogFragment confirmDialog = DialogConfirmFragment.newInstance(TAG_DIALOG_CONFIRM_DELETE,
                    getString(R.string.confirm_delete_outfit), null, this);
            confirmDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_CONFIRM_DELETE);
        } else if (TAG_DIALOG_CONFIRM_REMOVE_COVER.equals(tag)) {
            DialogFragment confirmDialog = DialogConfirmFragment.newInstance(TAG_DIALOG_CONFIRM_REMOVE_COVER,
                    "Remove Cover Photo?", null, this);
            confirmDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_CONFIRM_REMOVE_COVER);
        }
    }

    private void sendChanges() {
        sendChanges(mNetworkHelper);
    }

    /**
     * PUTs the whole outfit as copied by OutfitModel.toHttpRequest to the USER_OUTFITS address for
     * mUserId and this outfit. A bad URL is handled like a failed request, which reloads the
     * outfit from the database.
     */
    private void sendChanges(NetworkHelper networkHelper) {
        HttpRequest request = new HttpRequest(
                String.format(StyliticsCommon.Services.USER_OUTFITS.url, mUserId) + "/" + mOutfit.getId());
        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getUserToken());
        request = OutfitModel.toHttpRequest(mOutfit, request);

        try {
            networkHelper.loadURLString(request, StyliticsCommon.Services.USER_OUTFITS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.USER_OUTFITS.id, null);
        }
    }

    /**
     * A null or empty array changes nothing, so any earlier history stays. Each event becomes a
     * row with the formatted date, temperature text and a weather icon only when its resource id
     * is positive; a JSON error stops the loop but keeps the rows parsed so far.
     */
    private void populateWearingHistory(JSONArray items) {
        if (items != null && items.length() > 0) {
            mEventHistory = new ArrayList<IComplexListItem>();
            try {
                EventDetailsModel event;
                SimpleDateFormat sdf = new SimpleDateFormat(StyliticsCommon.DATE_FORMAT_HISTORY,
                        StyliticsCommon.DEFAULT_LOCALE);
                Resources res = getResources();

                for (int i = 0; i < items.length(); i++) {
                    event = EventDetailsModel.fromJson(items.getJSONObject(i));
                    int drawableId = EventDetailsModel.getIconResourceId(event, mApplication, false);
                    Drawable drawableWeather = null;
                    if (drawableId > 0) {
                        drawableWeather = res.getDrawable(drawableId);
                    }

                    mEventHistory.add(new TableRowItem(LIST_TYPE_TABLE_ROW, sdf.format(event.getDate()),
                            EventDetailsModel.getTemperatureText(event, mApplication, false), null, drawableWeather));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            generateWearingHistorySegment();
        }
    }

    /**
     * Example: five events while collapsed give the heading WEARING HISTORY (5) SHOW ALL and three
     * rows; two events give WEARING HISTORY (2) with no link text and both rows.
     */
    private void generateWearingHistorySegment() {
        int showHistoryLimit = 3;
        // The listener follows the current mode, so the link runs mViewAllClick while collapsed
        // and mHideAllClick while expanded.
        CustomLinkSpan linkSpan = new CustomLinkSpan(0, mShowingFullHistory ? mHideAllClick : mViewAllClick);
        linkSpan.setColor(getResources().getColor(R.color.text_pink_light));
        String strExtra = "";

        if (mEventHistory.size() > showHistoryLimit) {
            if (!mShowingFullHistory) {
                strExtra = "SHOW ALL";
            } else {
                strExtra = "SHOW LESS";
            }

        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                "WEARING HISTORY (" + mEventHistory.size() + ") " + strExtra);

        // The span covers only the trailing link text; with no link text it spans zero characters
        // and nothing is clickable.
        stringBuilder
                .setSpan(linkSpan, stringBuilder.length() - strExtra.length(), stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
        HeadingUniversalItem universalHeading2 = new HeadingUniversalItem(LIST_TYPE_HEADING, stringBuilder, getActivity());
        universalHeading2.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 20, 0, 20);

        data.add(universalHeading2);
        int limit;
        // Every row is shown when expanded or when there are three or fewer; otherwise only the
        // first three.
        if (mShowingFullHistory || mEventHistory.size() <= showHistoryLimit) {
            limit = mEventHistory.size();
        } else {
            limit = showHistoryLimit;
        }
        for (int i = 0; i < limit; i++) {
            data.add(mEventHistory.get(i));
        }

        // add to the listview sections map
        mMapListSections.put("wearing_history", data);
        // The new section replaces the old one and the whole list is rebuilt.
        updateOutfitSpecificViews();
    }

    /**
     * Scales visible history rows from zero to full height; the pivot is their top when expanding
     * and their bottom when collapsing. Child views are indexed from the first visible position,
     * and the loop stops at the first index outside the children.
     */
    private void animateItems(boolean showAll) {
        int startPos = mLv.getFirstVisiblePosition();
        int endPos = mLv.getLastVisiblePosition();

        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0f,
                ScaleAnimation.RELATIVE_TO_SELF, showAll ? 0f : 1f);
        // 200 ms for the row animation.
        anim.setDuration(200);
        View wantedView;
        int wantedChild;
        Object item;
        for (int i = startPos; i <= endPos; i++) {
            item = mLv.getItemAtPosition(i);
            if (item instanceof TableRowItem) {
                wantedChild = i - startPos;
                if (wantedChild < 0 || wantedChild >= mLv.getChildCount()) {
                    return;
                }
                wantedView = mLv.getChildAt(wantedChild);
                if (wantedView != null) {
                    wantedView.setAnimation(anim);
                }
            }
        }
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        // Responses arriving after the fragment is detached are dropped, since this code needs the
        // activity and resources.
        if (isAdded()) {
            if (serviceId == StyliticsCommon.Services.USER_OUTFITS.id) {

                try {
                    // Reply to any outfit PUT; saving it makes the server's version the stored
                    // row.
                    mDbHelper.saveOutfit(true, object, null);
                } catch (JSONException e) {

                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.error_editing), Toast.LENGTH_SHORT).show();
                }
            } else if (serviceId == BaseOutfitActivity.SERVICE_GET_OUTFIT) {
                OutfitModel tmpOutfit = OutfitModel.fromJson(object);
                // A parsed id of 0 or less means no usable outfit, and the response is ignored.
                if (tmpOutfit.getId() > 0) {
                    mPbLoading.setVisibility(View.GONE);

                    try {
                        // A null or empty deleted_at means the outfit still exists on the server;
                        // otherwise the local row is removed and the screen closes.
                        if (object.isNull("deleted_at") || object.getString("deleted_at").isEmpty()) {
                            String oldImageUlr = mOutfit.getImageUrl();
                            // Prefixing with an empty string turns a null cover URL into text, so
                            // the later equals call always has a receiver.
                            String oldCoverString = ""+mOutfit.getCoverPhotoUrl();
                            mDbHelper.saveOutfit(true, object, null);
                            // Reloads from the database so the screen shows the stored form, then
                            // resets the tag baseline so later tag edits compare against the
                            // server state.
                            mOutfit = getOutfitFromDb(mOutfit.getId(), mUserId);
                            initInitialTags(mOutfit);
                            initViews();
                            // Observers are told only when the main image or the cover URL
                            // changed, since list thumbnails elsewhere depend on those.
                            if (!oldImageUlr.equals(mOutfit.getImageUrl()) || !oldCoverString.equals(mOutfit.getCoverPhotoUrl())) {
                                mDbHelper.getObservable().setChanged();
                                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("outfit",
                                        DbChangeMessage.ACTION.Update, null));
                            }
                        } else {
                            deleteFromDb(mOutfit.getId());
                            getActivity().finish();
                            Toast.makeText(getActivity(), "Deleted Outfit", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                    }
                }
            } else if (serviceId == StyliticsCommon.Services.SHARE_TRACKER.id) {
                try {
                    if (!object.isNull("response")) {
                        if (object.getString("response").equals("success")) {
                            /* Successful sharing */
                            Log.i("share tag", "success");
                        } else {
                            /* Handle error */
                            Log.i("share tag", object.getString("response"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (serviceId == DELETE_OUTFIT_SERVICE_ID) {
                // Successful delete: the local row goes, the closet outfits screen opens and this
                // one closes.
                deleteFromDb(mOutfit.getId());
                mOutfitActivity.startSingleActivity(ClosetOutfitsActivity2.class);
                getActivity().finish();
            } else if (serviceId == StyliticsCommon.Services.OUTFIT_HISTORY.id) {
                try {
                    // History rows are read from the data array; a missing array is handled like a
                    // failed request.
                    populateWearingHistory(object.getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onConnectionFailed(null, serviceId, null);
                }
            }

        }
    }

    /**
     * Removes the outfit row and sends a Delete message so observing screens reload.
     */
    private void deleteFromDb(long outfiId) {
        mDbHelper.deleteOutfit(outfiId);
        mDbHelper.getObservable().setChanged();
        mDbHelper.getObservable().notifyObservers(
                new DbChangeMessage("outfit", DbChangeMessage.ACTION.Delete, null));
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // The host handles general network errors first; when it returns true nothing more is done
        // here, and nothing is done either once the fragment is detached.
        if (!mOutfitActivity.processGeneralNetworkError(resultObj, serviceId, tag)) {
            if (isAdded()) {
                if (serviceId == OutfitItem.REQUEST_TOGGLE_FAVORITE) {
                    // Undoes a favourite change that failed to reach the server and stores the
                    // restored value.
                    mOutfit.setFavourite(mOutfit.isFavourite() ? false : true);
                    updateOutfitSpecificViews();
                    mDbHelper.saveOutfit(mOutfit);
                } else if (serviceId == StyliticsCommon.Services.USER_OUTFITS.id) {
                    // dont show the error, just reload the outfit from db
                    try {
                        // A failed PUT restores the stored outfit, dropping unsaved edits such as
                        // a privacy toggle; if a title change was pending, the host title is
                        // refreshed from the restored outfit.
                        mOutfit = getOutfitFromDb(mOutfit.getId(), mUserId);
                        initInitialTags(mOutfit);
                        updateOutfitSpecificViews();
                        if (mUpdatingTitle) {
                            mUpdatingTitle = false;
                            mOutfitActivity.updateTitle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (serviceId == DELETE_OUTFIT_SERVICE_ID) {
                    // Failed delete: the loading shown by processDelete is hidden and the outfit
                    // stays.
                    mOutfitActivity.hideLoading();
                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();

                } else if (serviceId == BaseOutfitActivity.SERVICE_GET_OUTFIT
                        && ((resultObj != null && resultObj.getResponseCode() == 404)
                        || (mOutfit != null && mOutfit.getUserId() == 0))) {

                    // Reached when the server answers 404 or the outfit was never stored locally;
                    // the row for the original id is removed, observers are told only if a row was
                    // deleted, and the screen closes.
                    Toast.makeText(getActivity(), "Outfit No Longer In Closet", Toast.LENGTH_LONG).show();
                    // delete and finish
                    int deletedRows = mDbHelper.deleteOutfit(mOutfitId);
                    if (deletedRows > 0) {
                        mDbHelper.getObservable().setChanged();
                        mDbHelper.getObservable().notifyObservers(
                                new DbChangeMessage("outfit", DbChangeMessage.ACTION.Delete, null));
                    }
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * The DELETE address uses the logged-in user's id; the loading view stays until success closes
     * the screen or failure hides it.
     */
    private void processDelete() {
        mOutfitActivity.showLoading(getString(R.string.processing));
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_OUTFITS.url,
                mApplication.getLoginData().getUserId())
                + "/" + mOutfit.getId());
        request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
        request.setParameter("auth_token", mApplication.getUserToken());
        try {
            mNetworkHelper.loadURLString(request, DELETE_OUTFIT_SERVICE_ID);

        } catch (MalformedURLException e) {
            onConnectionFailed(null, DELETE_OUTFIT_SERVICE_ID, null);
        }
    }

    /**
     * Same PUT as sendChanges, but cover_image_url is set to an empty string after the outfit's
     * fields are copied in.
     */
    private void processRemoveCover() {
        HttpRequest request = new HttpRequest(
                String.format(StyliticsCommon.Services.USER_OUTFITS.url, mUserId) + "/" + mOutfit.getId());
        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getUserToken());
        request = OutfitModel.toHttpRequest(mOutfit, request);
        request.setParameter("cover_image_url", "");
        try {

            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_OUTFITS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.USER_OUTFITS.id, null);
        }
    }

    /**
     * Asks for up to 200 events per page; init asks only for page 1.
     */
    private void loadHistory(int page) {
        StyliticsCommon.ServiceData serviceData = StyliticsCommon.Services.OUTFIT_HISTORY;
        HttpRequest request = new HttpRequest(String.format(serviceData.url, mOutfit.getId()));
        request.setMethod(HttpRequest.REQUEST_METHOD.GET);
        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("page", page);
        request.setParameter("page_size", 200);
        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.OUTFIT_HISTORY.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.OUTFIT_HISTORY.id, null);
        }
    }

    /**
     * Reloads the outfit from the database, resets the tag baseline and rebuilds, telling the host
     * if this page is current.
     */
    public void refreshSelf() {
        if (mOutfit != null) {
            mOutfit = getOutfitFromDb(mOutfit.getId(), mUserId);
            initInitialTags(mOutfit);
            initViews();
        }
    }

    @Override
    public void onPositiveClick(String tag, Object extraData) {
        // Setting the flag false first makes togglePrivacy end at public and send it, whatever the
        // flag held before; sharing follows at once.
        if (TAG_DIALOG_PRIVATE.equals(tag)) {
            mOutfit.setPublic(false);
            togglePrivacy();
            share();
        } else if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            processDelete();
        } else if (TAG_DIALOG_CONFIRM_REMOVE_COVER.equals(tag)) {
            // The cover is cleared and stored before the request, so the list switches to ADD
            // COVER PHOTO at once; a failed PUT reloads the stored row.
            mOutfit.setCoverPhotoUrl("");
            mDbHelper.saveOutfit(mOutfit);
            mDbHelper.getObservable().setChanged();
            mDbHelper.getObservable().notifyObservers(
                    new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null));
            updateOutfitSpecificViews();
            processRemoveCover();
        }
    }

    @Override
    public void onNegativeClick(String tag, Object extraData) {

    }

    /**
     * The GET reply goes to onJSONReceived or onConnectionFailed under SERVICE_GET_OUTFIT;
     * force_view is added only when the host asks for it.
     */
    protected void loadOutfitFromWs(long outfitId, long userId) {
        HttpRequest request = new HttpRequest(
                String.format(StyliticsCommon.Services.USER_OUTFITS.url, userId) + "/" + outfitId);
        request.setMethod(HttpRequest.REQUEST_METHOD.GET);
        request.setParameter("auth_token", mApplication.getUserToken());
        if (mOutfitActivity.getForceViewPrivate()) {
            request.setParameter("force_view", "true");
        }
        try {
            mNetworkHelper2.loadURLString(request, BaseOutfitActivity.SERVICE_GET_OUTFIT);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, BaseOutfitActivity.SERVICE_GET_OUTFIT, null);
        }
    }

    /**
     * Compares the occasion, custom, weather and temperature tags with the baseline from the last
     * load; any difference counts, and a null outfit counts as unchanged.
     */
    private boolean tagsChanged(OutfitModel outfit) {
        if (outfit != null) {
            CaseInsensitiveHashSet tagsOccasion, tagsCustom, tagsWeather, tagsTemp;
            tagsOccasion = new CaseInsensitiveHashSet(outfit.getOccasionTags());
            tagsCustom = new CaseInsensitiveHashSet(outfit.getCustomTags());
            tagsWeather = new CaseInsensitiveHashSet(outfit.getWeatherTags());
            tagsTemp = new CaseInsensitiveHashSet(outfit.getTemperatureTags());
            return !tagsOccasion.equals(mInitialTagsOccasion) || !tagsCustom.equals(mInitialTagsCustom)
                    || !tagsWeather.equals(mInitialTagsWeather) || !tagsTemp.equals(mInitialTagsTemp);

        }
        return false;
    }

    /**
     * Copies the outfit's four tag lists as the baseline; it is called after every load so only
     * later edits count as changes.
     */
    private void initInitialTags(OutfitModel outfit) {
        mInitialTagsOccasion = new CaseInsensitiveHashSet(outfit.getOccasionTags());
        mInitialTagsCustom = new CaseInsensitiveHashSet(outfit.getCustomTags());
        mInitialTagsWeather = new CaseInsensitiveHashSet(outfit.getWeatherTags());
        mInitialTagsTemp = new CaseInsensitiveHashSet(outfit.getTemperatureTags());
    }

    /**
     * Lets the host learn when an outfit has been loaded for its current page.
     */
    public interface OutfitFragmentCallbacks {
        public void onOutfitLoaded(OutfitModel outfit);

    }

    /**
     * Expands the history, rebuilds the list, then posts the animation so it runs on the rows
     * built by that rebuild.
     */
    CustomLinkSpan.OnClickListener mViewAllClick = new CustomLinkSpan.OnClickListener() {

        @Override
        public void onClick(View view, long id, Object tag) {
            mShowingFullHistory = true;
            generateWearingHistorySegment();
            // refresh the view
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    animateItems(mShowingFullHistory);
                }
            });
        }
    };
    /**
     * Collapses back to three rows, with the same rebuild and posted animation.
     */
    CustomLinkSpan.OnClickListener mHideAllClick = new CustomLinkSpan.OnClickListener() {

        @Override
        public void onClick(View view, long id, Object tag) {
            mShowingFullHistory = false;
            generateWearingHistorySegment();
            // refresh the view
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    animateItems(mShowingFullHistory);
                }
            });
        }
    };
    /**
     * True from a title PUT until a failed PUT resets it and refreshes the host title.
     */
    private boolean mUpdatingTitle = false;

    private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks = new DialogTextEntryFragment.DialogTextEntryCallbacks() {
        @Override
        public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {
        }

        // The text is trimmed; an empty result, a missing outfit or an unchanged title does
        // nothing. When online the title is stored, sent and broadcast, and the host title is
        // refreshed.
        @Override
        public void onDialogTextOk(String tag, String text) {
            String s = text.trim();
            if (!TextUtils.isEmpty(s) && mOutfit != null && !s.equals(mOutfit.getTitle())) {

                // check internet connection first; when offline no service is called
                // and a warning is shown instead
                if (NetworkHelper.isOnline(mApplication)) {
                    mUpdatingTitle = true;
                    mOutfit.setTitle(s);
                    mDbHelper.saveOutfit(mOutfit);
                    sendChanges();
                    mDbHelper.getObservable().setChanged();
                    mDbHelper.getObservable().notifyObservers(
                            new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null));
                    mOutfitActivity.updateTitle();
                } else {
                    Toast.makeText(mApplication, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void onDialogTextCancel(String tag) {
        }
    };

    /**
     * Opens the title editor prefilled with the current title, capitalising sentences; the result
     * goes to mTextEntryCallbacks.
     */
    public void titleClick() {
        DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance(null, "", mTextEntryCallbacks);
        dlg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dlg.setTitle("Change Title");
        dlg.setText(mOutfit.getTitle());
        dlg.show(getActivity().getSupportFragmentManager(), "tag");
    }

    /**
     * Hiding uses INVISIBLE, so the container keeps its space in the layout.
     */
    private void toggleOptionbar() {
        if (mContainerOptions.getVisibility() == View.VISIBLE) {
            mContainerOptions.setVisibility(View.INVISIBLE);
        } else {
            mContainerOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The camera writes into mPhoto, while a gallery pick returns a URI handled in
     * onActivityResult; either way the options bar is toggled afterwards, hiding it after a
     * choice.
     */
    public void onOptionItemClick(View v) {
        switch (v.getId()) {

            case R.id.dlg_take_photo:
                HelperChoosePhoto.startPhotoTake(getActivity(), mPhoto);
                break;
            case R.id.dlg_choose_from_gallery:
                HelperChoosePhoto.startPhotoChoose(getActivity());
                break;

            default:
                break;
        }
        toggleOptionbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving mPhoto and the cover as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case HelperChoosePhoto.REQUEST_TAKE_PHOTO:
                    // The camera result is used only if the file exists and is not empty. When
                    // cropIntent returns false the photo is uploaded as is; otherwise the cropped
                    // result arrives later under REQUEST_CROP_PHOTO.
                    if (mPhoto.exists() && mPhoto.length() > 0 && !HelperChoosePhoto.cropIntent(getActivity(), mPhoto)) {
                        setPhoto();
                    }
                    break;
                // photo chosen from the gallery
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO:

                    // The chosen image is copied into mPhoto in the background; afterwards, if the
                    // copy worked and the fragment is still attached, the photo is sent for
                    // cropping or uploaded at once when cropping is not started.
                    if (data != null) {
                        new HelperChoosePhoto.MovePhotoTask(mOutfitActivity, data.getData(), mPhoto) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (result && isAdded()) {
                                    if (!HelperChoosePhoto.cropIntent(mOutfitActivity, mPhoto)) {
                                        setPhoto();
                                    }
                                }
                            }
                        }.execute();
                    }
                    break;
                // cropped photo
                case HelperChoosePhoto.REQUEST_CROP_PHOTO:
                    // The cropped image is prepared into mPhoto, then uploaded.
                    HelperChoosePhoto.prepareCropedPhoto(getActivity(), mPhoto);
                    setPhoto();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uploads only when resizing succeeds; the cached cover is dropped so the new one will be
     * loaded.
     */
    private void setPhoto() {
        if (HelperChoosePhoto.resizePhoto(mPhoto)) {
            uploadFile(mPhoto);
            ImageLoaderHelper.removeFromCache(ImageLoader.getInstance(), mOutfit.getCoverPhotoUrl());
            Toast.makeText(mApplication.getApplicationContext(), "Uploading Image...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Multipart POST that sends the token as token, not auth_token, with the image in the Filedata
     * field; the result comes to onHttpRequestFinished under the OUTFIT_COVER_PHOTO id.
     */
    private void uploadFile(File file) {
        HttpRequest httpRequest = new HttpRequest(
                String.format(StyliticsCommon.Services.OUTFIT_COVER_PHOTO.url, mOutfit.getId()));
        httpRequest.setMethod(HttpRequest.REQUEST_METHOD.POST);
        httpRequest.setParameter("token", mApplication.getUserToken());
        httpRequest.setParameter("user_id", mApplication.getLoginData().getUserId());
        httpRequest.setFile("Filedata", file);
        MyHttpManager.getInstance().make(httpRequest, this, null, StyliticsCommon.Services.OUTFIT_COVER_PHOTO.id);

    }

    @Override
    public void onHttpRequestFinished(ByteArrayBuffer bab, HttpRequest httpRequest, Object tag, int serviceId) {
        // Only a reply carrying a url counts as success; any other reply or a JSON error shows the
        // upload-failed message through the handler.
        try {
            JSONObject data = NetworkHelper.byteArrayBufferToJSONObject(bab);
            if (serviceId == StyliticsCommon.Services.OUTFIT_COVER_PHOTO.id && !data.isNull("url")) {
                final String urlCoverPhoto = data.getString("url");
                // Database and view updates are posted to mHandler and skipped if the fragment has
                // been detached meanwhile.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            ContentValues cv = new ContentValues();
                            cv.put("cover_photo_url", urlCoverPhoto);
                            // Only the cover column of this outfit's row is changed, leaving other
                            // stored fields as they were.
                            mDbHelper.getDb().update("outfit", cv, "_id =  ?", new String[]{"" + mOutfit.getId()});
                            mDbHelper.getObservable().setChanged();
                            mDbHelper.getObservable().notifyObservers(
                                    new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null));
                            mOutfit.setCoverPhotoUrl(urlCoverPhoto);
                            updateOutfitSpecificViews();
                            // Scrolls back to the top so the new cover at the head of the list is
                            // in view.
                            mLv.setSelectionAfterHeaderView();
                        }
                    }
                });

            } else {
                showMessageFromThread(getString(R.string.image_upload_fail));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showMessageFromThread(getString(R.string.image_upload_fail));
        }
    }

    /**
     * Posts the toast through mHandler and drops it if the fragment is no longer attached.
     */
    private void showMessageFromThread(final String message) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(mApplication.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
