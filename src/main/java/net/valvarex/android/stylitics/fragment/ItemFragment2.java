/*
 * Shows one closet item as a sectioned list, lets the owner edit its properties, photo, privacy
 * and archive state, and keeps it in step with the web service. init reads the item from the local
 * database, sets a ComplexListAdapter over mComplexItems, then requests the item and its wearing
 * history from the server. Sections are stored by key in mMapListSections and copied into
 * mComplexItems by updateListSections each time updateItemSpecificViews runs. Edits change mItem
 * in memory and set dataChanged; processSave sends a PUT only when that flag is set, and both the
 * success and the failure path end in redirectAfterSave. Responses from the two NetworkHelper
 * instances come back through onJSONReceived and onConnectionFailed, which branch on the service
 * id.
 */
package net.valvarex.android.stylitics.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.BaseItemActivity;
import net.valvarex.android.stylitics.activity.ChooseClosetItemsActivity;
import net.valvarex.android.stylitics.activity.HelperChoosePhoto;
import net.valvarex.android.stylitics.activity.HelperItemAddEdit;
import net.valvarex.android.stylitics.activity.ItemActivity2;
import net.valvarex.android.stylitics.activity.ListPeopleActivity;
import net.valvarex.android.stylitics.activity.OutfitActivity2;
import net.valvarex.android.stylitics.adapter.ButtonUniversalItem;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.HeadingUniversalItem;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.ItemDetailsItem;
import net.valvarex.android.stylitics.adapter.ItemStatsItem;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.adapter.TableRowItem;
import net.valvarex.android.stylitics.custom.CustomLinkSpan;
import net.valvarex.android.stylitics.custom.LoadingView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.ItemCatalogModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.RelativeBoughtDateModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.BitmapUtils;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Share;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that handles item view/edit in {@link net.valvarex.android.stylitics.activity.ItemActivity2}
 * and its network requests: item loading, saving, wearing history, share tracking, delete.
 */
public class ItemFragment2 extends BaseFragment implements View.OnClickListener,
        DialogConfirmFragment.DialogConfirmCallbacks, NetworkHelper.NetworkHelperCallbacks {

    /**
     * Service id routed to the delete branch of onJSONReceived and onConnectionFailed.
     * BaseItemActivity.SERVICE_GET_ITEM plays the same part for the item load in loadItemFromWs.
     */
    private static final int DELETE_ITEM_SERVICE_ID = 200;
    /**
     * Serves both as the DialogConfirmFragment tag and as the fragment manager tag, so
     * onPositiveClick can tell the share-privacy prompt apart from the delete prompt.
     */
    private final String TAG_DIALOG_PRIVATE = "dialog_private";
    private static final String TAG_DIALOG_CONFIRM_DELETE = "dialog_confirm_delete";

    /**
     * The model being shown and edited. init, the server reload, refreshSelf and the save-failure
     * path each replace it whole. When the database has no row it starts as a placeholder that
     * carries only the id.
     */
    protected ClosetItemModel mItem;
    /**
     * Read from the fragment arguments, 0 when absent; isActiveFragment compares it with the
     * activity's current page.
     */
    protected long mItemId;
    /**
     * Owner of the item. It is used in the database queries and the save URL, and it decides
     * whether owner-only rows are shown.
     */
    protected long mUserId;
    protected UserModel mUser;

    protected ListView mLv;
    protected ComplexListAdapter mAdapter;

    protected LoadingView mPbLoading;
    protected TextView mButtonBlockDelete;
    protected TextView mButtonBlockAdd;
    private LinearLayout mContainerOptions;
    private File mPhoto;

    /**
     * Passed to ComplexListAdapter as its view type count; the LIST_TYPE_ constants below are the
     * type ids given to each row.
     */
    protected int LIST_VIEW_TYPES = 6;
    public static final int LIST_TYPE_ITEM = 0;
    public static final int LIST_TYPE_TABLE_ROW = 1;
    public static final int LIST_TYPE_HEADING = 2;
    public static final int LIST_TYPE_OUTFIT = 3;
    public static final int LIST_TYPE_STATS = 4;
    public static final int LIST_TYPE_BUTTON = 5;
    public static final int LIST_TYPE_PROFILE = 6;

    protected int mPage = 1;
    protected ArrayList<IComplexListItem> mComplexItems = new ArrayList<IComplexListItem>();
    /**
     * A LinkedHashMap, so iteration follows first insertion and put on an existing key keeps that
     * key's place. The first insertion therefore fixes a section's position for good. Normally the
     * order is item, properties, wearing_history, stats, privacy, archive, but if history arrives
     * before prepareListSections ever runs, wearing_history goes first.
     */
    protected LinkedHashMap<String, ArrayList<IComplexListItem>> mMapListSections = new LinkedHashMap<String, ArrayList<IComplexListItem>>();
    /**
     * mNetworkHelper carries history, save, share tracking and delete; mNetworkHelper2 carries
     * only the item GET. Both report to this fragment and stopRequest cancels both.
     */
    protected NetworkHelper mNetworkHelper;
    protected NetworkHelper mNetworkHelper2;

    protected ArrayList<Long> mItemIds = new ArrayList<Long>();
    protected ItemActivity2 mItemActivity;

    /**
     * Told through onClosetItemLoaded, and only while this fragment's item is the activity's
     * current one.
     */
    protected ItemFragmentCallbacks mDelegate;
    /**
     * Flipped by the two link spans; generateWearingHistorySegment reads it for both the link
     * label and the number of rows shown.
     */
    private boolean mShowingFullHistory = false;
    /**
     * Every history row built by populateWearingHistory; the wearing_history section holds this
     * list or its first three entries.
     */
    private ArrayList<IComplexListItem> mEventHistory = new ArrayList<IComplexListItem>();
    /**
     * Set by setPhoto once a new photo is shown; sendChanges attaches mPhoto to the PUT only when
     * it is true.
     */
    private boolean hasNewImage = false;
    /**
     * Set by every edit path and by any successful activity result, and cleared only after a save
     * response. processSave sends nothing while it is false.
     */
    private boolean dataChanged = false;
    protected DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item_big);

    /**
     * Closet items keyed by outfit id, loaded once in init, used to fill outfits in the wearing
     * history without a query per outfit.
     */
    private Map<Long, ArrayList<ClosetItemModel>> mMapClosetItems = new HashMap<Long, ArrayList<ClosetItemModel>>();
    private ButtonUniversalItem btnArchiveItem;
    private ButtonUniversalItem btnPrivacyItem;
    private ItemDetailsItem mImageDetailItem;
    /**
     * A separate handler is needed because the privacy and archive buttons are both
     * ButtonUniversalItem, and mListItemClickHandler treats any button as the privacy toggle.
     */
    private ComplexListAdapter.ComplexListCallbacks mArchiveItemHandler = new ComplexListAdapter.ComplexListCallbacks() {

        @Override
        public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
            if (complexListItem instanceof ButtonUniversalItem) {
                // When offline the click is ignored without a message; the archive change itself
                // only reaches the server with the next save.
                if (NetworkHelper.isOnline(getActivity())) {
                    toggleArchive();
                    updateItemSpecificViews();
                }
            }
        }
    };

    /**
     * Dispatches by row class: a button toggles privacy, a table row opens the editor for its
     * property, and the detail row's edit action opens the photo option bar.
     */
    private ComplexListAdapter.ComplexListCallbacks mListItemClickHandler = new ComplexListAdapter.ComplexListCallbacks() {

        @Override
        public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
            if (complexListItem instanceof ButtonUniversalItem) {
                if (NetworkHelper.isOnline(getActivity())) {
                    togglePrivacy();
                    updateItemSpecificViews();
                }

            } else if (complexListItem instanceof TableRowItem) {
                TableRowItem tableRow = (TableRowItem) complexListItem;

                // The tag is the R.id that prepareItemProperties passed when it built the row, for
                // example R.id.price, and it selects the editor below.
                if (tableRow.getTag() != null) {
                    Integer tag = (Integer) tableRow.getTag();
                    if (tag.intValue() == R.id.price) {

                        // The entered value comes back to mTextEntryCallbacks under the "price"
                        // tag. The field opens with the current price formatted by UnitLocale, or
                        // empty when there is none.
                        final DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("price", "", mTextEntryCallbacks);
                        dlg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        dlg.setTitle("Set Price");
                        dlg.setValueRequired(false);
                        dlg.setText(mItem.getPrice() != null ? UnitLocale.formatCurrency(mItem.getPrice()) : "");
                        dlg.show(getActivity().getSupportFragmentManager(), null);

                    } else if (tag.intValue() == R.id.size) {

                        // Same flow as price, under the "size" tag, with free text and sentence
                        // capitalisation.
                        final DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("size", "", mTextEntryCallbacks);
                        dlg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        dlg.setTitle("Set Size");
                        dlg.setValueRequired(false);
                        dlg.setText(mItem.getSize() != null ? mItem.getSize() : "");
                        dlg.show(getActivity().getSupportFragmentManager(), null);

                    } else if (tag.intValue() == R.id.colors) {
                        /* use colors dialog */
                        View tmpView = new View(getActivity());
                        tmpView.setId(tag);
                        // The colour editor also gets the bitmap currently in the detail row's
                        // image view, or whatever getImageviewBitmap returns for a null view when
                        // that row does not exist yet.
                        Bitmap bitmap = BitmapUtils.getImageviewBitmap(mImageDetailItem != null ? mImageDetailItem.getImageView() : null, null);
                        HelperItemAddEdit.processOnClick(tmpView, mItem, getActivity(), bitmap);

                    } else {
                        /* use item-tag dialogs */
                        View tmpView = new View(getActivity());
                        tmpView.setId(tag);
                        HelperItemAddEdit.processOnClick(tmpView, mItem, getActivity(), null);
                    }

                }

            } else if (complexListItem instanceof ItemDetailsItem) {
                int viewId = v.getId();

                // Only the edit action of the detail row is handled here; it shows or hides the
                // photo source bar.
                if (viewId == R.id.action_edit) {
                    toggleOptionbar();
                }
            }
        }
    };


    /**
     * Rebuilds the history section with every entry, then animates the outfit rows the ListView is
     * showing at that moment.
     */
    CustomLinkSpan.OnClickListener mViewAllClick = new CustomLinkSpan.OnClickListener() {
        @Override
        public void onClick(View view, long id, Object tag) {
            mShowingFullHistory = true;
            generateWearingHistorySegment();
            animateItems(mShowingFullHistory);
        }
    };

    /**
     * Mirror of mViewAllClick: collapses the history to its first three entries and plays the same
     * animation pivoted at the bottom edge.
     */
    CustomLinkSpan.OnClickListener mHideAllClick = new CustomLinkSpan.OnClickListener() {
        @Override
        public void onClick(View view, long id, Object tag) {
            mShowingFullHistory = false;
            generateWearingHistorySegment();
            animateItems(mShowingFullHistory);
        }
    };

    /**
     * EVENTS
     */
    private OutfitItem.OutfitItemCallbacks onOutfitItemClick = new OutfitItem.OutfitItemCallbacks() {
        // The cover action switches that outfit row between cover photo and collage in place and
        // redraws the list; tapping the collage mask opens the outfit screen.
        @Override
        public void onOutfitItemClick(View v, OutfitItem outfitItem) {
            switch(v.getId()) {
                case R.id.action_cover_photo:
                    outfitItem.setShwoingCover(!outfitItem.getShowingCover());
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.collage_view_mask: {
                    Intent intent = new Intent().setClass(getActivity(), OutfitActivity2.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an OutfitActivity2 already in the task and
                    // drops the activities above it instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("outfit_id", outfitItem.getId());
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Receives the three text dialogs and routes on the tag string each was created with: "price",
     * "size" or "title".
     */
    private DialogTextEntryFragment.DialogTextEntryCallbacks mTextEntryCallbacks = new DialogTextEntryFragment.DialogTextEntryCallbacks() {

        @Override
        public void onDialogTextReady(String tag, DialogTextEntryFragment dialog) {

        }

        @Override
        public void onDialogTextOk(String tag, String text) {
            if ("price".equals(tag)) {
                try {
                    // Empty text clears the price to null, and "12.5" stores 12.5. Text that
                    // Double.parseDouble rejects throws, is only logged, and leaves both the price
                    // and dataChanged untouched.
                    Double d = TextUtils.isEmpty(text) ? null : Double.parseDouble(text);
                    mItem.setPrice(d);
                    updateItemSpecificViews();
                    dataChanged = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if ("size".equals(tag)) {
                // Stored as typed, so an empty entry saves an empty size rather than null.
                mItem.setSize(text);
                updateItemSpecificViews();
                dataChanged = true;

            } else if ("title".equals(tag)) {
                // The title is trimmed and ignored when empty or unchanged. Offline it is refused
                // with a toast; otherwise it is set locally, the activity title is refreshed and
                // the server gets it with the next save.
                String s = text.trim();
                if (!TextUtils.isEmpty(s) && mItem != null && !s.equals(mItem.getTitle())) {
                    if (NetworkHelper.isOnline(mApplication)) {
                        mItem.setTitle(s);
                        dataChanged = true;
                        mItemActivity.updateTitle();
                    } else {
                        Toast.makeText(mApplication, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onDialogTextCancel(String tag) {

        }
    };

    /**
     * The exit action that started the current save, read by redirectAfterSave; null means the
     * back path.
     */
    private Integer mLastViewIdBeforeExit = null;

    /**
     * CONSTRUCTING
     */
    public static ItemFragment2 newInstance(long itemId, long userId, UserModel user) {
        // The ids and user go into the argument bundle, which Android keeps across fragment
        // recreation; onCreate reads them back.
        ItemFragment2 f = new ItemFragment2();
        Bundle args = new Bundle();
        args.putLong("item_id", itemId);
        args.putLong("user_id", userId);
        args.putParcelable("user", user);
        f.setArguments(args);
        return f;
    }

    ///////////////////////
    /// LIFECYCLE
    //////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment depends on its host being an ItemActivity2; any other host fails this cast.
        mItemActivity = (ItemActivity2) getActivity();
        // Missing arguments leave both ids at 0 and mUser null.
        mItemId = getArguments() != null ? getArguments().getLong("item_id", 0) : 0;
        mUserId = getArguments() != null ? getArguments().getLong("user_id", 0) : 0;
        mUser = getArguments() != null ? (UserModel) getArguments().getParcelable("user") : null;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.layout_listview_button_block, container, false);
        mPbLoading = (LoadingView) inflatedView.findViewById(R.id.progress_loading);

        mLv = (ListView)inflatedView.findViewById(android.R.id.list);
        // Rows start below the title bar, and with clipToPadding off they still scroll up
        // underneath it.
        mLv.setPadding(0, mLv.getPaddingTop() + getResources().getDimensionPixelOffset(R.dimen.titlebar_height), 0, 0);
        mLv.setClipToPadding(false);

        mButtonBlockAdd = (TextView)inflatedView.findViewById(R.id.button_block_add);
        mButtonBlockDelete = (TextView)inflatedView.findViewById(R.id.button_block_delete);
        final LinearLayout buttonContainer = (LinearLayout)inflatedView.findViewById(R.id.button_container);
        final int blockButtonHeight = getResources().getDimensionPixelSize(R.dimen.button_block_height);

        View tmpView = new View(getActivity());
        // A non-selectable footer twice the button block height lets the last real rows scroll
        // clear of the two bottom buttons.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, blockButtonHeight * 2);
        tmpView.setLayoutParams(lp);
        mLv.addFooterView(tmpView, null, false);

        mButtonBlockAdd.setText("Create outfit with item");
        mButtonBlockDelete.setText("Delete Item");
        mButtonBlockAdd.setOnClickListener(this);
        mButtonBlockDelete.setOnClickListener(this);

        // From Honeycomb on, the button container starts pushed down by one button height and
        // slides in through translationY; older versions have no translation property, so the
        // delete button is hidden instead.
        if (Utils.hasHoneycomb()) {
            buttonContainer.setTranslationY(blockButtonHeight);
        } else {
            mButtonBlockDelete.setVisibility(View.GONE);
        }

        mLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            // With mOffset 0 the block appears only once the last row, the spacer footer, is on
            // screen; toggleMode makes the slide-down run only after at least one slide-up.
            private int mOffset = 0;
            private boolean toggleMode = false;

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @SuppressLint("NewApi")
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // For example firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 give
                // 15 >= 15, so the buttons slide in; firstVisibleItem 9 gives 14 and they slide
                // away. An empty list never shows them.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - mOffset && totalItemCount > 0) {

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

        mContainerOptions = (LinearLayout)inflatedView.findViewById(R.id.container_options);
        // One file for this item's photo, shared by the camera, the gallery copy, cropping, the
        // preview and the upload in sendChanges.
        mPhoto = HelperChoosePhoto.getPhotoFile(getActivity(), 0, "item_%d.jpg");
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here, after onCreateView has assigned mLv, mPbLoading and mContainerOptions,
        // which it uses.
        init();
    }

    public void setAsCurrent() {
        // NO POPUP SHOWN
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until init has run, so the redraw on return is skipped for a
        // fragment that never got that far.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Requests are cancelled only when the activity is finishing; a plain pause keeps them
        // running, and the isAdded checks drop any reply that lands after detach.
        if (getActivity().isFinishing()) {
            // Stop all operations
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

    public void setDelegate(ItemFragmentCallbacks delegate) {
        mDelegate = delegate;
    }

    public ClosetItemModel getClosetItem() {
        return mItem;
    }

    /**
     * Selects closet item from DB
     * @param itemId
     * @param userId
     * @return closet item from DB
     */
    protected ClosetItemModel getItemFromDb(long itemId, long userId) {
        // Matching both id and user_id returns the row only if it belongs to that user; the second
        // query fills the row further and is skipped when nothing matched, so the result can be
        // null.
        ClosetItemModel item =  mDbHelper.selectClosetItem(
                "_id= ? AND user_id = ?"
                , new String[] {itemId + "", userId + ""});
        if(item != null ) {
            item = mDbHelper.selectClosetItemNomenclatures(item);
        }
        return item;
    }

    /**
     * Creates empty item if we cannot get it from DB. Get closet item outift ids. Prepare options bar. Render UI.
     */
    protected void init() {
        // A missing row gives a placeholder with only the id, which keeps later mItem.getId()
        // calls working while the server reply is awaited.
        mItem = getItemFromDb(mItemId, mUserId);
        if (mItem == null) {
            mItem = new ClosetItemModel();
            mItem.setId(mItemId);
        }
        mMapClosetItems = mDbHelper.selectOutfitClosetItemsMap(mUserId);

        mNetworkHelper = new NetworkHelper(this);
        mNetworkHelper2 = new NetworkHelper(this);

        LayoutInflater li = LayoutInflater.from(getActivity());
        View inflatedOptionsView;
        // The photo options bar is inflated straight into mContainerOptions and stays there;
        // toggleOptionbar only changes its visibility, and its "add later" entry does not apply
        // when editing.
        inflatedOptionsView = li.inflate(R.layout.options_bar_add_item, mContainerOptions, true);
        inflatedOptionsView.findViewById(R.id.dlg_add_later).setVisibility(View.GONE);

        // updateListSections clears and refills this same list instance rather than assigning a
        // new one.
        mComplexItems = new ArrayList<IComplexListItem>();

        mLv.setDivider(null);
        mLv.setSelector(android.R.color.transparent);

        mDbHelper.selectClosetItemOutfitIds(mItem.getId());
        mAdapter = new ComplexListAdapter(getActivity(), mComplexItems, LIST_VIEW_TYPES);
        mLv.setAdapter(mAdapter);
        // A positive user id means a real row was loaded, so the list can be drawn now; otherwise
        // the spinner shows and the block buttons hide until the server answers.
        if (mItem != null && mItem.getUserId() > 0) {
            initViews();
        } else {
            mPbLoading.setVisibility(View.VISIBLE);
            updateBlockButtons();
        }

        // The item load goes through mNetworkHelper2 with BaseItemActivity.SERVICE_GET_ITEM. History
        // and all other requests use mNetworkHelper.
        loadItemFromWs(mItem.getId(), mUserId);
        loadHistory(1);
    }

    private void prepareListSections() {
        // The detail row is created only once and afterwards only pointed at the new mItem, so it
        // keeps its image view, which setPhoto and the colour editor read.
        if (mMapListSections.get("item") == null) {
            ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
            mImageDetailItem = new ItemDetailsItem(LIST_TYPE_ITEM, mItem, mImageOptions, (BaseActivity)getActivity(), mApplication, ItemDetailsItem.MODE_USER_OWN);
            mImageDetailItem.setDelegate(mListItemClickHandler);
            data.add(mImageDetailItem);
            mMapListSections.put("item", data);
        } else if (mImageDetailItem != null) {
            mImageDetailItem.setItem(mItem);
        }

        ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
        // Properties are rebuilt on every call so edited values show at once; the last argument is
        // true when the viewer is not the owner, which hides price, size and bought date.
        prepareItemProperties(mItem, data, getActivity(), mListItemClickHandler,
                mUserId != mApplication.getLoginData().getUserId());
        mMapListSections.put("properties", data);

        // Only an empty placeholder is added when absent, so history already loaded is not wiped
        // by a refresh.
        if(mMapListSections.get("wearing_history") == null) {
            data = new ArrayList<IComplexListItem>();
            mMapListSections.put("wearing_history", data);
        }

        data = new ArrayList<IComplexListItem>();
        HeadingUniversalItem universalHeading2 = new HeadingUniversalItem(LIST_TYPE_HEADING, "ITEM STATS", getActivity());
        universalHeading2.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 40, 0, 15);
        data.add(universalHeading2);
        data.add(new ItemStatsItem(LIST_TYPE_STATS, mItem, mApplication, (BaseActivity) getActivity(), ItemStatsItem.MODE_USER_OWN));
        mMapListSections.put("stats", data);

        // Both buttons share a minimum width of 220 dp converted to pixels for this screen.
        int minWidth = (int) Utils.convertDpToPixel(220, getActivity());

        /*------------ Buttons section ------------*/
        data = new ArrayList<IComplexListItem>();
        btnPrivacyItem = new ButtonUniversalItem(LIST_TYPE_BUTTON, "MAKE ITEM PRIVATE", getActivity(), mListItemClickHandler);
        btnPrivacyItem.initParameters(Color.WHITE, 15, "FTN75.otf", 10, 10, 10, 10);
        btnPrivacyItem.initMargins(0, 40, 0, 0);
        btnPrivacyItem.setMinWidth(minWidth);
        btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                getResources().getDrawable(R.drawable.icn_padlock_on), null, null, null, 10);
        data.add(btnPrivacyItem);
        // Privacy and archive labels depend on the model, so each is set right after its button
        // exists and again by updateItemSpecificViews.
        updatePrivacyButton();
        mMapListSections.put("privacy", data);

        data = new ArrayList<IComplexListItem>();
        btnArchiveItem = new ButtonUniversalItem(LIST_TYPE_BUTTON, "ARCHIVE ITEM", getActivity(), mArchiveItemHandler);
        btnArchiveItem.initParameters(Color.WHITE, 15, "FTN75.otf", 10, 10, 10, 10);
        // The archive button is the last row before the footer spacer, hence its larger bottom
        // margin.
        btnArchiveItem.initMargins(0, 10, 0, 65);
        btnArchiveItem.setMinWidth(minWidth);
        btnArchiveItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                getResources().getDrawable(R.drawable.icn_archive), null, null, null, 10);
        data.add(btnArchiveItem);
        updateArchiveButton();
        mMapListSections.put("archive", data);

    }

    /**
     * Populates list of pairs (title, value) from item characteristics.
     * @param item
     * @param data
     * @param ctx
     * @param delegate
     */
    public static void prepareItemProperties(ClosetItemModel item,
                                             ArrayList<IComplexListItem> data,
                                             Context ctx,
                                             ComplexListAdapter.ComplexListCallbacks delegate,
                                             boolean isUserPublic) {
        // Appends rows in a fixed order: brand, style and retailer for everyone, then price, size
        // and bought date for the owner only, then colors, fabrics and patterns. Empty values show
        // as "n/a", and each row's tag is the R.id the click handler branches on.
        String value = item.getBrandName();
        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"BRAND", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.brand, delegate));

        value = item.getStyleName();
        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"ITEM STYLE", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.item_type, delegate));

        value = item.getRetailerName();
        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"BOUGHT AT", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.retailer, delegate));

        /* show these properties only for item owner */
        if (!isUserPublic) {
            // Both null and 0 show as "n/a", so a price of 0.0 looks the same as no price at all.
            value = (item.getPrice() != null && item.getPrice() != 0) ?
                    UnitLocale.formatCurrency(item.getPrice()) : null;
            data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"PRICE", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.price, delegate));

            value = item.getSize();
            data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"SIZE", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.size, delegate));

            // A stored date is parsed from its SQL form and shown relative to the current time
            // through RelativeBoughtDateModel; no date gives "n/a".
            if (TextUtils.isEmpty(item.getBoughtDate())) {
                value = "n/a";
            } else {
                Date bought = Utils.dateFromSqlDate(item.getBoughtDate());
                RelativeBoughtDateModel.RelativeBoughtDate relativeDate = RelativeBoughtDateModel.fromDate(bought, new Date());
                value = RelativeBoughtDateModel.toString(relativeDate, ctx);
            }

            data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"BOUGHT ON", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.date_bought, delegate));
        }

        // Names are joined with ", ", so colors Red and Blue show "Red, Blue" and an empty list
        // shows "n/a". The same pattern repeats for fabrics and patterns.
        List<String> ls = new ArrayList<String>();
        for (ColorModel colorModel : item.getColors()) {
            ls.add(colorModel.getName());
        }

        if (ls.size() > 0) {
            value = Utils.join(ls, ", ");
        } else {
            value = "";
        }

        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"COLORS", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.colors, delegate));

        ls = new ArrayList<String>();
        for (FabricModel fabricModel : item.getFabrics()) {
            ls.add(fabricModel.getName());
        }

        if (ls.size() > 0) {
            value = Utils.join(ls, ", ");
        } else {
            value = "";
        }

        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"FABRICS", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.fabrics, delegate));

        ls = new ArrayList<String>();
        for (PatternModel patternModel : item.getPatterns()) {
            ls.add(patternModel.getName());
        }

        if (ls.size() > 0) {
            value = Utils.join(ls, ", ");
        } else {
            value = "";
        }

        data.add(new TableRowItem(LIST_TYPE_TABLE_ROW,"PATTERNS", TextUtils.isEmpty(value) ? "n/a" : value, null, null, R.id.patterns, delegate));

    }

    /**
     * Rebuilds the list items from the prepared sections
     */
    protected void  updateListSections() {
        // Skipped while no section exists, so the list is not cleared to empty. Otherwise rows are
        // flattened in map order.
        if (mMapListSections.size() > 0) {
            mComplexItems.clear();
            for (ArrayList<IComplexListItem> entry : mMapListSections.values()) {
                mComplexItems.addAll(entry);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hide/show buttons base on the presence of an item
     */
    private void updateBlockButtons() {
        // Both bottom buttons need an item that has an owner; on older versions the scroll
        // listener can later change the delete button's visibility again.
        if (mItem != null && mItem.getUserId() > 0) {
            mButtonBlockAdd.setVisibility(View.VISIBLE);
            mButtonBlockDelete.setVisibility(View.VISIBLE);
        } else {
            mButtonBlockAdd.setVisibility(View.GONE);
            mButtonBlockDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Updates button current label and icon depending on boolean mItem.isPublic()
     */
    private void updatePrivacyButton() {
        // Update button label and drawables
        if(mItem.isPublic()) {
            // The label names the action, not the state: a public item offers "MAKE ITEM PRIVATE"
            // with the padlock-on icon, and a private one offers "MAKE ITEM PUBLIC" with
            // padlock-off.
            btnPrivacyItem.setText("Make item private".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                    getResources().getDrawable(R.drawable.icn_padlock_on), null, null, null, 10);
        } else {
            btnPrivacyItem.setText("Make item public".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnPrivacyItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                    getResources().getDrawable(R.drawable.icn_padlock_off), null, null, null, 10);
        }
    }

    private void updateArchiveButton() {
        // Any non-empty archived date counts as archived and gives the "UNARCHIVE ITEM" label; the
        // icon is the same in both states.
        String archivedDate = mItem.getArchivedDate();
        if(!TextUtils.isEmpty(archivedDate)) {
            // Update button label and drawables
            btnArchiveItem.setText("Unarchive item".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnArchiveItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                    getResources().getDrawable(R.drawable.icn_archive), null, null, null, 10);
        } else {
            // Update button label and drawables
            btnArchiveItem.setText("Archive item".toUpperCase(StyliticsCommon.DEFAULT_LOCALE));
            btnArchiveItem.initDrawables(getResources().getDrawable(R.drawable.rect_round_gray_selector),
                    getResources().getDrawable(R.drawable.icn_archive), null, null, null, 10);
        }
    }

    /**
     * Calls specific update and notifies parent activity that item was loaded.
     */
    private void initViews() {
        // Only the visible page reports the load, so neighbouring pages loading in the background
        // do not update the activity.
        if (mDelegate != null) {
            if (isActiveFragment()) {
                mDelegate.onClosetItemLoaded(mItem);
            }
        }
        updateItemSpecificViews();
    }

    /**
     * Fill UI with item characteristics and buttons
     */
    protected void updateItemSpecificViews() {
        // Sections are prepared only when the item has a positive id; the button, list and block
        // updates run in every case.
        if (mItem != null && mItem.getId() > 0) {
            prepareListSections();
        }
        updatePrivacyButton();
        updateArchiveButton();
        updateListSections();
        updateBlockButtons();
    }

    /**
     * Checks if item is visible
     *
     * @return true/false
     */
    public boolean isActiveFragment() {
        // True when the activity's current page holds this fragment's item id.
        return mItemActivity.getCurrentFragmentItemId() == mItemId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_block_add:
                processSave(R.id.button_block_add);
                break;

            // Unlike the list button, this path toggles privacy without an online check.
            case R.id.dlg_private:
                togglePrivacy();
                break;

            case R.id.view_likes:
                Intent intent = new Intent(getActivity(), ListPeopleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("id", mItem.getId());
                // item_mode 1 asks ListPeopleActivity for this item's likers, keyed by the item
                // id.
                intent.putExtra("item_mode", 1);
                startActivity(intent);
                break;

            case R.id.button_block_delete:
                showDialog(TAG_DIALOG_CONFIRM_DELETE);
                break;

            case R.id.titlebar_btn1:
                // Another user's item is shared directly; the owner's private item first asks to
                // be made public.
                if (mItem.isPublic() || mUserId != mApplication.getLoginData().getUserId()) {
                    share();
                } else {
                    showDialog(TAG_DIALOG_PRIVATE);
                }
                break;
        }
    }

    /**
     * Shows share dialog and sends share to WS
     */
    private void share() {
        // Builds the public item address from mUser's user name and the item id, so mUser must not
        // be null here, then opens the share chooser.
        Share.invoke(getActivity(), String.format("http://www.share-host.example/%s/items/%d", mUser.getUserName(), mItem.getId()));

        // share tracker
        sendShareNotificationToAPI();
    }

    private void sendShareNotificationToAPI() {
        // A POST to the share tracker; its answer is only logged in onJSONReceived and does not
        // change the screen.
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.SHARE_TRACKER.url);
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("sharable_id", mItem.getId());
        request.setParameter("type", "Item");
        request.setParameter("sharing_medium", "Android");

        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.SHARE_TRACKER.id);
        } catch (MalformedURLException e) {
            // A bad URL is routed to the same failure handler as a network error, with a null
            // result.
            onConnectionFailed(null, StyliticsCommon.Services.SHARE_TRACKER.id, null);
        }
    }

    /**
     * Triggers flag that item has been changed.
     */
    private void togglePrivacy() {
        // Flips the flag locally; the change reaches the server only with the next save.
        mItem.setPublic(!mItem.isPublic());
        dataChanged = true;
    }

    /**
     * Triggers flag that item has been changed.
     */
    private void toggleArchive() {
        // An empty archived date becomes the current time in SQL datetime form, and a set one
        // becomes an empty string, which updateArchiveButton reads as not archived.
        mItem.setArchivedDate(TextUtils.isEmpty(mItem.getArchivedDate()) ? Utils.dateToSqlDateTime(new Date()) : "");
        dataChanged = true;
    }

    /**
     * Prepare confirm dialog
     * @param tag
     */
    private void showDialog(String tag) {
        DialogFragment confirmDialog;

        // The dialog gets the tag to hand back in onPositiveClick, and the fragment manager gets
        // the same tag for the shown dialog.
        if (TAG_DIALOG_PRIVATE.equals(tag)) {
            confirmDialog = DialogConfirmFragment.newInstance(TAG_DIALOG_PRIVATE, "Make Item Public And Continue?", null,
                    this);
            confirmDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_PRIVATE);
        } else if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            confirmDialog = DialogConfirmFragment.newInstance(TAG_DIALOG_CONFIRM_DELETE, getString(R.string.confirm_delete_item), null,
                    this);
            confirmDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_CONFIRM_DELETE);
        }

    }

    /**
     * Performs "update" PUT action on WS to update item.
     */
    private void sendChanges() {
        // The USER_ITEMS url is formatted with the owner's id and then "/" and the item id is
        // appended, so owner 7 and item 42 give the user's item collection url followed by "/42".
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, mUserId) + "/"
                + mItem.getId());
        request.setMethod(HttpRequest.REQUEST_METHOD.PUT);
        request.setParameter("auth_token", mApplication.getUserToken());
        // All of the model's fields go into the PUT; the returned request is the one that gets
        // sent.
        request = ClosetItemModel.toHttpRequest(mItem, request);
        // The photo is uploaded only when a new one was set this session, otherwise the server
        // keeps its image.
        if (hasNewImage) {
            request.setFile("image", mPhoto);
        }

        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_ITEMS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.USER_ITEMS.id, null);
        }
    }

    /**
     * Populates view with item wearing history.
     * @param items
     */
    private void populateWearingHistory(JSONArray items) {
        // Build event details items
        ArrayList<EventDetailsModel> listEventDetails = new ArrayList<EventDetailsModel>();
        // Events without a positive id are dropped. A JSON error stops the loop but keeps the
        // events already parsed.
        ArrayList<Long> outfitIds = new ArrayList<Long>();
        try {
            for (int i = 0; i < items.length(); i++) {
                EventDetailsModel tmpEventDetail = EventDetailsModel.fromJson(items.getJSONObject(i));
                if ( tmpEventDetail.getId() > 0 ) {
                    listEventDetails.add(tmpEventDetail);
                    outfitIds.add(tmpEventDetail.getOutfitId());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Retrieve outfits & item models
        ArrayList<OutfitModel> listOutfits = mDbHelper.selectOutfits(
                "_id IN (" + Utils.join(outfitIds, ",") +")", null );
        Map<Long, OutfitModel> mapOutfits = new HashMap<Long, OutfitModel>( );
        ArrayList<ClosetItemModel> listTmpItems = new ArrayList<ClosetItemModel>();
        for (OutfitModel outfitModel : listOutfits) {
            ArrayList<ClosetItemModel> tmpClosetItems = mMapClosetItems.get( outfitModel.getId() );
            // Outfits missing from mMapClosetItems get an empty list rather than null before the
            // collage is prepared.
            outfitModel.setClosetItems( tmpClosetItems != null ? tmpClosetItems : new ArrayList<ClosetItemModel>() );
            OutfitModel.setClosetItemsForCollage(outfitModel, false, mApplication.getLoginData().getToken());
            mapOutfits.put(outfitModel.getId(), outfitModel);
        }

        // Prepare event history items
        if ( listEventDetails.size() > 0 ) {
            mEventHistory = new ArrayList<IComplexListItem>();

            for (EventDetailsModel eventDetail : listEventDetails) {
                OutfitModel tmpOutfit = mapOutfits.get( eventDetail.getOutfitId() );
                // Events whose outfit is not in the local database get no row, so the heading
                // count counts only rows that can be drawn.
                if(tmpOutfit != null)
                    mEventHistory.add(
                        new OutfitItem(LIST_TYPE_OUTFIT, tmpOutfit, mImageOptions, getActivity(),
                                onOutfitItemClick, mApplication, OutfitItem.MODE_OUTFITS_LISTING_HISTORY, eventDetail));
            }
            if ( mEventHistory.size() > 0 )
                generateWearingHistorySegment();
        }

    }

    // Segment related methods
    private void generateWearingHistorySegment() {
        CustomLinkSpan linkSpan;
        String strExtra = "";
        // With five events collapsed, the heading reads "WEARING HISTORY (5) SHOW ALL" over three
        // rows, and expanded it reads "SHOW LESS" over all five. With three or fewer there is no
        // link text and all rows show.
        int showHistoryLimit = 3;

        linkSpan = new CustomLinkSpan( 0, ! mShowingFullHistory ? mViewAllClick : mHideAllClick );
        linkSpan.setColor( getResources().getColor(R.color.text_pink_light) );
        if (mEventHistory.size() > showHistoryLimit) {
            if (!mShowingFullHistory) {
                strExtra = "SHOW ALL";
            } else {
                strExtra = "SHOW LESS";
            }
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder("WEARING HISTORY ("+ mEventHistory.size() + ") " + strExtra);
        // The span covers only the trailing SHOW ALL or SHOW LESS text; when strExtra is empty it
        // covers no characters.
        stringBuilder.setSpan(linkSpan, stringBuilder.length() - strExtra.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Prepare heading
        ArrayList<IComplexListItem> data = new ArrayList<IComplexListItem>();
        HeadingUniversalItem universalHeading2 = new HeadingUniversalItem(ItemFragment2.LIST_TYPE_HEADING, stringBuilder, getActivity());
        universalHeading2.initParameters(Color.BLACK, 15, "FTN75.otf", 0, 20, 0, 20);
        data.add(universalHeading2);

        // Only the collapsed state with more than three events is capped at three rows.
        int limit =  ( !mShowingFullHistory && mEventHistory.size() > showHistoryLimit ) ? showHistoryLimit :  mEventHistory.size();
        // Prepare history items
        for (int i = 0; i < limit; i++) {
            data.add( mEventHistory.get(i) );
        }
        // Replacing the list under the same key keeps the section in its existing place in the
        // map.
        mMapListSections.put("wearing_history", data);

        // A full refresh rebuilds the other sections too, which flattens the new history rows into
        // the adapter.
        updateItemSpecificViews();
    }

    private void animateItems( final boolean showAll ) {
        int startPos = mLv.getFirstVisiblePosition();
        int endPos = mLv.getLastVisiblePosition();

        Object item;
        // Rows grow vertically from zero to full height over 200 ms, pivoting at their top edge
        // when expanding and at their bottom edge when collapsing.
        ScaleAnimation anim = new ScaleAnimation( 1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, !showAll ? 1f : 0f );
        anim.setDuration(200);
        View wantedView;
        for (int i = startPos; i <= endPos; i++) {
            item = mLv.getItemAtPosition( i );
            if ( item instanceof OutfitItem ) {
                // Adapter positions map to child views by subtracting the first visible position;
                // an index outside the child range stops the loop and leaves the remaining rows
                // unanimated.
                int wantedChild = i - startPos;
                if ( (wantedChild < 0) || (wantedChild >= mLv.getChildCount()) ) {
                    return;
                }
                wantedView = mLv.getChildAt(wantedChild);
                if(wantedView != null) {
                    // One animation instance is shared by every outfit row, so they all move
                    // together.
                    wantedView.setAnimation(anim);
                }
            }
        }
    }

    ///////////////////////
    /// NETWORK CALLBACK
    //////
    /**
     * Processes data received from WS based on service id.
     */
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {

        // PRECAUTION START
        if (!isAdded()) {
            // Replies that arrive after the fragment is detached are dropped, since getActivity
            // and getString need an attached fragment.
            return;
        }
        // PRECAUTION END

        if (serviceId.intValue() == StyliticsCommon.Services.USER_ITEMS.id) {
            // Update item in DB.
            try {
                // The server's copy of the saved item replaces the local row, and observers are
                // told that a closet item changed.
                mDbHelper.saveClosetItem(true, object, null);
                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("closet_item", DbChangeMessage.ACTION.Update, null));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_editing), Toast.LENGTH_SHORT).show();
            }
            // The flag is cleared even when the reply could not be stored, and the redirect runs
            // in both cases.
            dataChanged = false;
            mItemActivity.hideLoading();
            redirectAfterSave();

        } else if (serviceId.intValue() == BaseItemActivity.SERVICE_GET_ITEM) {
            // Parse and save item model.
            ClosetItemModel tmpItem = ClosetItemModel.fromJson(object);
            // A reply without a positive id is ignored, and the spinner stays up.
            if(tmpItem.getId() > 0) {
                mPbLoading.setVisibility(View.GONE);
                try {
                    // Delete item from local DB and finish activity if server marks it as deleted.
                    if (! (object.isNull("removed_from_closet")) && object.optBoolean("removed_from_closet")) {
                        deleteFromDb(mItem.getId());
                        getActivity().finish();
                        Toast.makeText(getActivity(), "Deleted Item", Toast.LENGTH_SHORT).show();
                    } else {
                        // else - update this item in local DB
                        mDbHelper.saveClosetItem(true, object, null);
                        // Reload from the database rather than keep the parsed model, so the
                        // nomenclature fields filled by getItemFromDb are present. The parsed model
                        // is used only when the reload finds no row.
                        ClosetItemModel reloaded = getItemFromDb( mItem.getId(), mUserId );
                        // A missing reloaded row leaves the parsed model from the response in
                        // mItem.
                        mItem = reloaded != null ? reloaded : tmpItem;
                        // initViews refreshes the screen and, on the current page, tells the
                        // delegate the item has loaded.
                        initViews();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    // Any failure while storing or reloading shows this toast and leaves the
                    // earlier model on screen.
                    Toast.makeText(getActivity(), "Could not load item", Toast.LENGTH_SHORT).show();
                }
            }


        } else if (serviceId.intValue() == StyliticsCommon.Services.SHARE_TRACKER.id) {
            try {
                if (!object.isNull("response")) {
                    // The tracker answer only reaches the log.
                    if (object.getString("response").equals("success")) {
                        Log.i("share tag", "success");
                    } else {
                        Log.i("share tag", object.getString("response"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (serviceId.intValue() == StyliticsCommon.Services.ITEM_HISTORY.id) {
            // Process history
            try {
                // A reply without a "data" array is logged, and the history shown so far stays.
                JSONArray items = object.getJSONArray("data");
                populateWearingHistory(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (serviceId == DELETE_ITEM_SERVICE_ID)  {
            boolean deleted = false;
            try {
                // The item is deleted only when "data" is exactly "OK"; any other answer leaves
                // the item and the screen as they are.
                if (object.has("data") && "OK".equals(object.getString("data"))) {
                    deleted = true;
                } else {
                    deleted = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (deleted) {
                // The local row goes first so observers see the deletion, then the screen closes.
                deleteFromDb(mItem.getId());
                getActivity().finish();
                Toast.makeText(getActivity(), "Item Deleted", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void deleteFromDb(long itemId) {
        // Removes the row, then marks the observable changed before notifying, the same order used
        // after a save.
        mDbHelper.deleteClosetItem(itemId);

        // Notify
        mDbHelper.getObservable().setChanged();
        mDbHelper.getObservable().notifyObservers(
                new DbChangeMessage("closet_item", DbChangeMessage.ACTION.Delete, null));
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // The activity's general handler gets the first chance; this fragment handles only the
        // errors it passes back.
        if ( ! mItemActivity.processGeneralNetworkError(resultObj, serviceId, tag) ) {

            // PRECAUTION START
            if (!isAdded()) {
                return;
            }
            // PRECAUTION END

            if (serviceId.intValue() == StyliticsCommon.Services.USER_ITEMS.id) {
                try {
                    // Local edits are dropped by reloading the stored row, and the user is then
                    // redirected as after a successful save.
                    mItem = getItemFromDb( mItem.getId(), mUserId );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mItemActivity.hideLoading();
                redirectAfterSave();
            } else if (serviceId.intValue() == StyliticsCommon.Services.SHARE_TRACKER.id) {
                Log.i("share tag", "network error");
            } else if (serviceId.intValue() == BaseItemActivity.SERVICE_GET_ITEM && ((resultObj != null && resultObj.getResponseCode() == 404) ||
                    (mItem != null && mItem.getUserId() == 0)) ) {
                Toast.makeText(getActivity(), "Item not found", Toast.LENGTH_LONG).show();
                mDbHelper.deleteClosetItem(mItemId);
                getActivity().finish();
            }
        }
    }

    /**
     * WS Delete request
     */
    private void processDelete() {
        mItemActivity.showLoading(getString(R.string.processing));

        // The delete URL is built with the logged-in user's id, while sendChanges uses mUserId.
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, mApplication.getLoginData().getUserId())
                + "/" + mItem.getId() );
        request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
        request.setParameter("auth_token", mApplication.getUserToken());

        try {
            // The answer comes back under DELETE_ITEM_SERVICE_ID, and the loading overlay shown
            // above stays until the activity finishes.
            mNetworkHelper.loadURLString(request, DELETE_ITEM_SERVICE_ID);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, DELETE_ITEM_SERVICE_ID, null);
        }
    }

    /**
     * WS Get request
     * @param page
     */
    private void loadHistory(final int page) {
        StyliticsCommon.ServiceData serviceData = StyliticsCommon.Services.ITEM_HISTORY;

        HttpRequest request = new HttpRequest(String.format(serviceData.url,
                mItem.getId()));
        request.setMethod(HttpRequest.REQUEST_METHOD.GET);
        request.setParameter("auth_token", mApplication.getUserToken());
        request.setParameter("page", page);
        // A page size of 200 lets one request fetch up to 200 events; init asks only for page 1.
        request.setParameter("page_size", 200);

        try {
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.ITEM_HISTORY.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.ITEM_HISTORY.id, null);
        }
    }

    /**
     * Refreshes item based on current Id and UserId
     */
    public void refreshSelf() {
        // Reads the row again and redraws; it does nothing while mItem is null.
        if (mItem != null) {
            mItem = getItemFromDb(mItem.getId(), mUserId);
            initViews();
        }
    }

    ///////////////////////
    /// DIALOG CALLBACK
    //////
    @Override
    public void onPositiveClick(String tag, Object extraData) {
        if (TAG_DIALOG_PRIVATE.equals(tag)) {
            // Forcing private and then toggling leaves the item public whatever it was before, and
            // marks it changed, before sharing.
            mItem.setPublic(false);
            togglePrivacy();
            share();
        } else if (TAG_DIALOG_CONFIRM_DELETE.equals(tag)) {
            processDelete();
        }
    }

    @Override
    public void onNegativeClick(String tag, Object extraData) {

    }

    protected void loadItemFromWs(long itemId, long userId) {
        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url,
                userId) + "/" + itemId);
        request.setMethod(HttpRequest.REQUEST_METHOD.GET);
        request.setParameter("auth_token", mApplication.getUserToken());

        // force_view is added only when the activity asks to view a private item.
        if (mItemActivity.getForceViewPrivate()) {
            request.setParameter("force_view", "true");
        }

        try {
            mNetworkHelper2.loadURLString(request, BaseItemActivity.SERVICE_GET_ITEM);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, BaseItemActivity.SERVICE_GET_ITEM, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any successful result marks the item changed, even when no photo ends up set.
        if (resultCode == Activity.RESULT_OK) {
            dataChanged = true;
            switch (requestCode) {
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO:
                    if (data != null) {
                        // The gallery image is copied into mPhoto in the background. Once done,
                        // and only if still attached, it is offered for cropping; when cropIntent
                        // returns false the photo is used without cropping.
                        new HelperChoosePhoto.MovePhotoTask(mItemActivity, data.getData(), mPhoto) {

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // PRECAUTION START
                                if (result && isAdded()) {
                                    // PRECAUTION END
                                    if (!HelperChoosePhoto.cropIntent(mItemActivity, mPhoto)) {
                                        setPhoto();
                                    }
                                }
                            }
                        }.execute();
                    }
                    break;

                case HelperChoosePhoto.REQUEST_TAKE_PHOTO:
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO_FB:
                    // Camera and social photos are written straight into mPhoto, so an empty or
                    // missing file means nothing was captured.
                    if (mPhoto.exists() && mPhoto.length() > 0) {
                        if (!HelperChoosePhoto.cropIntent(getActivity(), mPhoto)) {
                            setPhoto();
                        }
                    }
                    break;

                case HelperChoosePhoto.REQUEST_SEARCH_CATALOG:
                    if (mPhoto.exists() && mPhoto.length() > 0) {
                        if (!HelperChoosePhoto.cropIntent(getActivity(), mPhoto)) {
                            setPhoto();
                            // The chosen catalog item is read from the result extras and applied
                            // only on the path that skips cropping.
                            ItemCatalogModel catalogItem = data.getExtras().getParcelable(
                                    "selected_catalog_item");
                            if (catalogItem != null) {
                                mItem.setCatalogItem(catalogItem);
                            }
                        }
                    }
                    break;

                case HelperChoosePhoto.REQUEST_CROP_PHOTO:
                    // The cropped image is prepared in mPhoto first and then shown.
                    HelperChoosePhoto.prepareCropedPhoto(getActivity(), mPhoto);
                    setPhoto();
                    break;

                default:
                    // Try generic cases
                    HelperItemAddEdit.processOnActivityResult(requestCode, data, mItem, mDbHelper);
                    updateItemSpecificViews();
                    break;
            }
        }
    }

    private void toggleOptionbar() {
        // INVISIBLE keeps the bar's layout space instead of collapsing it.
        if (mContainerOptions.getVisibility() == View.VISIBLE) {
            mContainerOptions.setVisibility(View.INVISIBLE);
        } else {
            mContainerOptions.setVisibility(View.VISIBLE);
        }
    }

    public void onOptionItemClick(View v) {
        switch (v.getId()) {
            case R.id.dlg_take_photo:
                HelperChoosePhoto.startPhotoTake(getActivity(), mPhoto);
                break;
            case R.id.dlg_search_catalog:
                HelperChoosePhoto.startSearchCatalog(getActivity(), mPhoto);
                break;
            case R.id.dlg_choose_from_gallery:
                HelperChoosePhoto.startPhotoChoose(getActivity());
                break;
            case R.id.dlg_choose_fb_photo:
                HelperChoosePhoto.startFbPhotoChoose(getActivity(), mPhoto);
                break;
        }
        // The bar is toggled after any option click, including ids not handled above.
        toggleOptionbar();
    }

    private void setPhoto() {
        // Nothing is shown or flagged when resizing fails or the detail row and its image view do
        // not exist yet.
        if (HelperChoosePhoto.resizePhoto(mPhoto)) {
            if (mImageDetailItem != null) {
                if (mImageDetailItem.getImageView() != null) {
                    // Only a preview sampled to PHOTO_TN_WIDTH x PHOTO_TN_HEIGHT is decoded for display;
                    // the full file is what gets uploaded.
                    mImageDetailItem.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(mPhoto.getAbsolutePath(), HelperChoosePhoto.PHOTO_TN_WIDTH, HelperChoosePhoto.PHOTO_TN_HEIGHT));
                    hasNewImage = true;
                    updateItemSpecificViews();
                }
            }
        }
    }

    public void titleClick() {
        // The new title comes back under the "title" tag, where it is trimmed and checked.
        final DialogTextEntryFragment dlg = DialogTextEntryFragment.newInstance("title", "", mTextEntryCallbacks);
        dlg.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dlg.setTitle("Change Title");
        dlg.setText(mItem.getTitle());
        dlg.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * If data has been changed, we show progress dialog and process connection. After processing, the redirection will be
     * performed automatically. If data has not been changed, we redirect right away.
     * @param viewId represents redirecting action, will be used for redirecting.
     */
    private void processSave(Integer viewId) {
        // The action is recorded before saving, because the save reply, not this method, performs
        // the redirect.
        mLastViewIdBeforeExit = viewId;
        if (dataChanged) {
            mItemActivity.showLoading("Saving Item");
            sendChanges();
        } else {
            redirectAfterSave();
        }
    }

    /**
     * After saving data, redirection will be performed automatically. mLastViewIdBeforeExit will hold clicked button id and will define action
     * on this user's redirection choice. (Go to previous activity if viewId is null, or go to next one with params depending on viewId).
     */
    private void redirectAfterSave() {
        // A null action closes the screen; the add button opens outfit creation with only this
        // item preselected and leaves this screen open.
        if (mLastViewIdBeforeExit == null) {
            goBack();
        } else if (mLastViewIdBeforeExit == R.id.button_block_add) {
            Intent intent = new Intent(getActivity(), ChooseClosetItemsActivity.class);
            intent.putExtra("mode", ChooseClosetItemsActivity.MODE_OUTFIT_CREATE);
            ArrayList<Long> itemIds = new ArrayList<Long>();
            itemIds.add(mItem.getId());
            intent.putExtra("selected_item_ids", itemIds);
            startActivity(intent);

        }
    }

    /**
     * Emulate back press
     */
    public void processBackPress() {
        // Back goes through the same save step, so changed data is sent before the screen closes.
        processSave(null);
    }

    /**
     * Go to previous activity, hide keyboard
     */
    private void goBack()  {
        // The keyboard is hidden before finishing so it does not stay over the previous screen.
        mItemActivity.hideSoftKeyboard();
        mItemActivity.finish();
    }

    ///////////////////////
    /// DELEGATE
    //////
    public interface ItemFragmentCallbacks {
        /**
         * Called from initViews only when this fragment's item is the activity's current one.
         */
        void onClosetItemLoaded(ClosetItemModel item);
    }


}
