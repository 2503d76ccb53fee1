/*
 * Lets the user build a batch of up to five closet items, each tied to an integer photo index,
 * edit their fields, attach a photo to each, and post the batch to the user-items service one item
 * at a time. The items live in an insertion-ordered map keyed by photo index. mCurrentIndex names
 * the selected item, whose fields are copied into its model whenever the selection moves away. A
 * photo is uploaded as soon as it is set, and the returned image id is stored on that item's
 * model. Saving posts the current item; each success removes it, selects a neighbour and posts
 * that one, until the map is empty and the activity redirects.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CheckableImageButton;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.ItemCatalogModel;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.RelativeBoughtDateModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.MyHttpManager;
import net.valvarex.android.stylitics.network.MyHttpTask;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.BitmapUtils;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.InputFilterDecimalDigits;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two network callback sets: NetworkHelperCallbacks receives the item save results
 * (onJSONReceived, onConnectionFailed), and HttpTaskCallbacks receives the image upload results
 * (onHttpRequestFinished).
 */
public class ItemAddActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks, MyHttpTask.HttpTaskCallbacks {

    /**
     * Only the presence of these extras is checked, never their values. Any one of them starts the
     * matching photo flow in onNewIntent, and any one of them keeps the options panel hidden on a
     * fresh start.
     */
    public static final String EXTRA_PHOTO_TAKE = "photo_take";
    public static final String EXTRA_PHOTO_CHOOSE = "photo_choose";
    public static final String EXTRA_PHOTO_SEARCH = "photo_search";
    public static final String EXTRA_PHOTO_CHOOSE_FB = "photo_choose_fb";
    private View mInflatedView;
    private HorizontalScrollView mScrollView;
    /**
     * Activity opened after the whole batch is saved; when it is null, ClosetItemsActivity2 is
     * opened instead. It is read from the intent extra "redirect_to_activity".
     */
    private Class<?> mRedirecToActivityClass;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. Upload results and failure toasts are routed through it.
     */
    private Handler mHandler = new Handler();
    private EditText mEtStyle;
    private EditText mEtBrand;
    private EditText mEtColors;
    private EditText mEtRetailer;

    private View mAddNewItem;

    private EditText mEtPatterns;
    private EditText mEtFabrics;
    private EditText mEtBoughtDate;
    private RadioGroup mContainerItemImages;
    /**
     * File that the latest photo result is written to. It is also read later by the MovePhotoTask
     * callback in onActivityResult.
     */
    private File mPhoto;
    private PlusTextView mSaveItems;

    /**
     * True while a photo request started from the add button is pending. setPhoto then creates a
     * new item under photoUniqueIndex instead of replacing the current item's photo. It is cleared
     * once a photo is applied or the request returns without RESULT_OK.
     */
    private boolean mAddNewViewItem = false;
    /**
     * Items posted in the current save round; sets the count and the plural in the final toast.
     */
    private int mCountSavedItems = 0;
    /**
     * Closet item count in the database when the save round started; it decides which final toast
     * is shown.
     */
    private int mCountItemsBeforAdd = 0;
    /**
     * True when the options panel was opened by the add button. The delete option is then hidden,
     * and add-later and the photo options act on a new item. onOptionItemClick resets it after
     * every option.
     */
    private boolean mOptonsAddView = false;
    /**
     * Checked both in addNewItem and before the options panel opens from the add button, so a
     * sixth item gets a toast instead.
     */
    private static final int MAX_ITEMS = 5;

    // Closet items keyed by their photo index
    private LinkedHashMap<Integer, ClosetItemModel> mMapClosetItem = new LinkedHashMap<>();
    private ViewGroup mContainerAddOptions;
    /**
     * Key of the selected item in mMapClosetItem. removeItem sets it to -1, a value
     * photoUniqueIndex never produces, so the checked listener sees no current item to save into.
     */
    private int mCurrentIndex = 0;
    // This number is unique for all id, so we can use it for naming the files under which images are saved locally
    private int photoUniqueIndex = 0;
    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item);
    private EditText mEtPrice;
    private EditText mEtSize;
    private RatingBar mRatingFit;
    private CheckBox mCbOnline;
    private CheckBox mCbSale;
    private NetworkHelper mNetworkHelper;

    /**
     * Sets the content first, because init looks up every field view inside mInflatedView. On a
     * restore, the checked listener does nothing when the saved current button is checked again,
     * since its tag already equals mCurrentIndex.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_push_content);
        mInflatedView = initContent(R.layout.activity_item_add_inc);

        init();

        if (savedInstanceState != null) {
            stateFromBundle(savedInstanceState);
            populateItemImageContainer(); // recreate
            CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
            if (imageButton != null) {
                // Restore the selection and scroll position
                imageButton.setChecked(true);
                scrollToView(imageButton);
            }
        } else {
            // Checking this first button does not repopulate the fields either, because
            // mCurrentIndex and the new tag are both 0. The increment right after keeps each later
            // index unique.
            addNewItem(photoUniqueIndex); // it will add 1 item on start for selected. using 0 index
            photoUniqueIndex++;
        }
        // Called by hand because onNewIntent is not invoked for the launching intent. On a fresh
        // start this starts any requested photo flow; the redirect target is read every time.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else if (getIntent().hasExtra("redirect_to_activity")) {
            mRedirecToActivityClass = (Class<?>) getIntent().getSerializableExtra("redirect_to_activity");
        }

        // The options panel opens only on a fresh start with none of the four photo extras. A
        // recreated activity keeps whatever was on screen.
        if (!getIntent().hasExtra(EXTRA_PHOTO_TAKE)
                && !getIntent().hasExtra(EXTRA_PHOTO_CHOOSE)
                && !getIntent().hasExtra(EXTRA_PHOTO_SEARCH)
                && !getIntent().hasExtra(EXTRA_PHOTO_CHOOSE_FB)
                && savedInstanceState == null) {
            // show options when starting activity
            showOptions();
        }
    }

    /**
     * The file name is built from mCurrentIndex with the pattern "item_%d.jpg". onActivityResult
     * rebuilds the same name from the current button's tag, so both point at the same file.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_PHOTO_TAKE)) {
            File f = HelperChoosePhoto.getPhotoFile(this, mCurrentIndex , "item_%d.jpg");
            HelperChoosePhoto.startPhotoTake(this, f);
        } else if (intent.hasExtra(EXTRA_PHOTO_CHOOSE)) {
            HelperChoosePhoto.startPhotoChoose(this);
        } else if (intent.hasExtra(EXTRA_PHOTO_SEARCH)) {
            File f = HelperChoosePhoto.getPhotoFile(this, mCurrentIndex , "item_%d.jpg");
            HelperChoosePhoto.startSearchCatalog(this, f);
        } else if (intent.hasExtra(EXTRA_PHOTO_CHOOSE_FB)) {
            File f = HelperChoosePhoto.getPhotoFile(this, mCurrentIndex, "item_%d.jpg");
            HelperChoosePhoto.startFbPhotoChoose(this, f);
        }

        // Read separately from the photo extras, so an intent can carry a redirect target alone.
        if (intent.hasExtra("redirect_to_activity")) {
            mRedirecToActivityClass = (Class<?>) intent.getSerializableExtra("redirect_to_activity");
        }
    }

    /**
     * Must run before any item is created, because createCheckableButton uses mEmptyDrawable and
     * mContainerItemImages, and addNewItem uses mScrollView.
     */
    private void init() {
        mNetworkHelper = new NetworkHelper(this);
        mTitleBar.setTitle("Add Items");
        showBackButton();
        mAddNewItem = mInflatedView.findViewById(R.id.new_item);
        mSaveItems = (PlusTextView) mInflatedView.findViewById(R.id.button_block_add);
        mSaveItems.setText(getString(R.string.save));
        mContainerItemImages = (RadioGroup) mInflatedView.findViewById(R.id.container_items);
        mContainerItemImages.setFocusable(true);
        mContainerItemImages.setFocusableInTouchMode(true);

        mAddNewItem.setOnClickListener(mViewClickListener);
        mSaveItems.setOnClickListener(mViewClickListener);

        mEtStyle = (EditText) mInflatedView.findViewById(R.id.item_type);
        mEtBrand = (EditText) mInflatedView.findViewById(R.id.brand);
        mEtColors = (EditText) mInflatedView.findViewById(R.id.colors);
        mEtRetailer = (EditText) mInflatedView.findViewById(R.id.retailer);
        mEtBoughtDate = (EditText) mInflatedView.findViewById(R.id.date_bought);
        mEtPatterns = (EditText) mInflatedView.findViewById(R.id.patterns);
        mEtFabrics = (EditText) mInflatedView.findViewById(R.id.fabrics);

        mCbOnline = (CheckBox) mInflatedView.findViewById(R.id.bought_online);
        mCbSale = (CheckBox) mInflatedView.findViewById(R.id.sale);
        mEtPrice = (EditText) mInflatedView.findViewById(R.id.price);
        mEtSize = (EditText) mInflatedView.findViewById(R.id.size);
        mRatingFit = (RatingBar) mInflatedView.findViewById(R.id.fit);

        // Price input passes through InputFilterDecimalDigits; saveViews parses whatever text the
        // filter lets through.
        mEtPrice.setFilters(new InputFilter[]{new InputFilterDecimalDigits(6, 2)});
        mEtPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mEtSize.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // These field clicks go through mViewClickListener to HelperItemAddEdit.processOnClick.
        // Their picker results come back through the default branch of onActivityResult.
        mEtStyle.setOnClickListener(mViewClickListener);
        mEtBrand.setOnClickListener(mViewClickListener);
        mEtColors.setOnClickListener(mViewClickListener);
        mEtRetailer.setOnClickListener(mViewClickListener);
        mEtBoughtDate.setOnClickListener(mViewClickListener);
        mEtPatterns.setOnClickListener(mViewClickListener);
        mEtFabrics.setOnClickListener(mViewClickListener);

        // Placeholder for a button with no photo; unsetPhoto also uses it to clear a thumbnail.
        mEmptyDrawable = getResources().getDrawable(R.drawable.empty_item);
        mScrollView = (HorizontalScrollView) mInflatedView.findViewById(R.id.scroll);


        ScrollView scrollMain = (ScrollView) findViewById(R.id.scroll_main);
        // Giving the scroll view focus before its descendants, and requesting focus on every
        // touch, pulls focus off an edit field when the user touches elsewhere. Returning false
        // leaves the touch free to scroll.
        scrollMain.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollMain.setFocusable(true);
        scrollMain.setFocusableInTouchMode(true);
        scrollMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
        mContainerAddOptions = (ViewGroup) findViewById(R.id.container_options);
    }

    /**
     * Saves the selection, the index counter, the pending new-item flag and the item map, the map
     * as one JSON string written by Jackson. If serialization fails, the trace is printed and the
     * map key is left out. mOptonsAddView and the save counters are not kept; onCreate reads the
     * redirect target from the intent again.
     */
    private void stateToBundle(Bundle bundle) {
        if (bundle != null) {
            try {
                bundle.putInt("currentIndex", mCurrentIndex);
                bundle.putInt("photoUniqueIndex", photoUniqueIndex);
                bundle.putBoolean("addNewViewItem", mAddNewViewItem);
                bundle.putString("mapClosetItem", JacksonHelper.getObjectMapper().writeValueAsString(mMapClosetItem));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSON object keys are strings, so the map type is built explicitly to read them back as
     * Integer keys into a LinkedHashMap, which keeps item order. The mapper returned by
     * JacksonHelper is reconfigured in place to skip unknown properties. On any parse or mapping
     * error the map keeps its previous value.
     */
    private void stateFromBundle(Bundle bundle) {
        if (bundle != null) {
            try {
                mCurrentIndex = bundle.getInt("currentIndex", 0);
                photoUniqueIndex = bundle.getInt("photoUniqueIndex", 0);
                mAddNewViewItem = bundle.getBoolean("addNewViewItem", false);
                ObjectMapper mapper = JacksonHelper.getObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                TypeFactory typeFactory = mapper.getTypeFactory();
                MapType mapType = typeFactory.constructMapType(LinkedHashMap.class, Integer.class, ClosetItemModel.class);
                mMapClosetItem = (LinkedHashMap<Integer, ClosetItemModel>) mapper.readValue(bundle.getString("mapClosetItem"), mapType);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Utils.getSpannableCount builds the label from the text, the word "item" and the count, for
     * example the save string with 3.
     */
    private void updateSaveButtonText(String text, int itemsCount) {
        mSaveItems.setText(Utils.getSpannableCount(text, "item", itemsCount, this));
    }

    /**
     * Copies back only the fields typed directly on this screen. The picker fields are written to
     * the model by HelperItemAddEdit. Empty price text clears the price, and unparseable price
     * text leaves the previous price.
     * The fit rating is truncated, so 3.5 becomes 3.
     */
    private void saveViews(ClosetItemModel item) {
        item.setBoughtOnline(mCbOnline.isChecked());
        try {
            item.setPrice(Double.valueOf(mEtPrice.getText().toString()));
        } catch (NumberFormatException e) {
            if (mEtPrice.getText().toString().trim().length() == 0) {
                item.setPrice(null);
            }
        }
        item.setSale(mCbSale.isChecked());
        item.setSize(mEtSize.getText().toString());
        item.setFit((int) mRatingFit.getRating());
    }

    /**
     * Without reset, blank model values leave the current field text alone. Only the bought date,
     * patterns and fabrics are always rewritten, so this fits updates coming from a picker.
     */
    private void populateViews(ClosetItemModel item) {
        populateViews(item, false);
    }

    /**
     * With reset true, every field is written, blanks included; the checked listener uses this
     * when the selection switches to another item.
     */
    private void populateViews(ClosetItemModel item, boolean reset) {
        if (!"".equals(item.getStyle().getName()) || reset) {
            mEtStyle.setText(item.getStyle().getName());
        }

        if (!"".equals(item.getBrandName()) || reset) {
            mEtBrand.setText(item.getBrandName());
        }

        List<String> ls = new ArrayList<String>();
        for (ColorModel colorModel : item.getColors()) {
            ls.add(colorModel.getName());
        }
        if (ls.size() > 0 || reset) {
            mEtColors.setText(ls.size() > 0 ? Utils.join(ls, ", ") : "");
        }

        if (item.isBoughtOnline() || reset) {
            mCbOnline.setChecked(item.isBoughtOnline());
        }

        if (!"".equals(item.getRetailerName()) || reset) {
            String retailerName = item.getRetailerName();
            // Names longer than 18 characters are cut for display only. If character 15 is a
            // space, the first 15 characters are kept, otherwise the first 16, then "..." is
            // added. For a 20-character name with a space at position 15, the result is 15 + 3 =
            // 18 characters. The model keeps the full name.
            if (retailerName.length() > 18) {
                if (retailerName.charAt(15) == ' ') {
                    retailerName = retailerName.substring(0, Math.min(retailerName.length(), 15)) + "...";
                } else {
                    retailerName = retailerName.substring(0, Math.min(retailerName.length(), 16)) + "...";
                }
                mEtRetailer.setText(retailerName);
            } else {
                mEtRetailer.setText(retailerName);
            }
        }

        // The SQL date is shown relative to the current time, and this field is written even
        // without reset.
        if (item.getBoughtDate() != null && !"".equals(item.getBoughtDate())) {
            Date date = Utils.dateFromSqlDate(item.getBoughtDate());
            RelativeBoughtDateModel.RelativeBoughtDate relativeDate = RelativeBoughtDateModel.fromDate(date, new Date());
            String strRelativeDate = RelativeBoughtDateModel.toString(relativeDate, this);
            mEtBoughtDate.setText(strRelativeDate);
        } else {
            mEtBoughtDate.setText("");
        }

        List<String> ls1 = new ArrayList<String>();
        // Clearing first means these fields end up blank when the item has no patterns, even
        // without reset.
        mEtPatterns.setText("");
        for (PatternModel patternModel : item.getPatterns()) {
            ls1.add(patternModel.getName());
        }
        if (ls1.size() > 0 || reset) {
            mEtPatterns.setText(ls1.size() > 0 ? Utils.join(ls1, ", ") : "");
        }

        List<String> ls2 = new ArrayList<String>();
        mEtFabrics.setText("");
        for (FabricModel fabricModel : item.getFabrics()) {
            ls2.add(fabricModel.getName());
        }
        if (ls2.size() > 0 || reset) {
            mEtFabrics.setText(ls2.size() > 0 ? Utils.join(ls2, ", ") : "");
        }

        // Parsed as (has a non-zero price) or reset. Only a positive price is formatted; zero,
        // negative and null prices show blank, so a reset with price 0.0 clears the field.
        if (item.getPrice() != null && item.getPrice() != 0.0 || reset) {
            mEtPrice.setText(item.getPrice() != null && item.getPrice() > 0.0 ? "" + UnitLocale.formatCurrency(item.getPrice()) : "");
        }

        if (item.isSale() || reset) {
            mCbSale.setChecked(item.isSale());
        }

        if (!"".equals(item.getSize()) || reset) {
            mEtSize.setText(item.getSize());
        }

        // A fit of 0 counts as not rated and leaves the bar alone unless reset is true.
        if (item.getFit() != 0 || reset) {
            mRatingFit.setRating(item.getFit());
        }
    }

    /**
     * Scans the container's children linearly and compares each button's Integer tag with the
     * photo index; other children are skipped. Returns null when no button carries that index.
     */
    private CheckableImageButton getCheckableButtonByPhotoIndex(final int photoIndex) {
        int childCount = mContainerItemImages.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (mContainerItemImages.getChildAt(i) instanceof CheckableImageButton) {
                CheckableImageButton childAt = (CheckableImageButton) mContainerItemImages.getChildAt(i);
                if (photoIndex == (Integer) childAt.getTag()) {
                    return childAt;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds one button per map entry in map order, so the thumbnails line up with the save
     * order.
     */
    private void populateItemImageContainer() {
        emptyItemImagesContainer();
        for (Map.Entry<Integer, ClosetItemModel> entry : mMapClosetItem.entrySet()) {
            Integer photoIndex = entry.getKey();
            ClosetItemModel closetItem = entry.getValue();
            createCheckableButton(photoIndex, closetItem);
        }
    }

    // Remove only CheckableImageButton
    private void emptyItemImagesContainer() {
        int childCount = mContainerItemImages.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (mContainerItemImages.getChildAt(i) instanceof CheckableImageButton) {
                mContainerItemImages.removeViewAt(i);
            }
        }
    }

    /**
     * Builds the thumbnail button for one item; its Integer tag is the item's photo index, which
     * every lookup relies on.
     */
    private CheckableImageButton createCheckableButton(final int photoIndex, ClosetItemModel closetModel) {
        CheckableImageButton imageButton = new CheckableImageButton(this);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(this.getResources().getDimensionPixelSize(
                R.dimen.shelve_image_width), this.getResources().getDimensionPixelSize(R.dimen.shelve_image_height));
        lp.rightMargin = (int) Utils.convertDpToPixel(4, this);
        imageButton.setLayoutParams(lp);
        // TODO set width/height more correctly
        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setBackgroundColor(Color.WHITE);
        imageButton.setForegroundDrawable(getResources().getDrawable(R.drawable.rect_add_item_selector));
        imageButton.setPersonality(0);
        imageButton.setImageDrawable(mEmptyDrawable);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setTag(photoIndex);
        // With check-on-click off, a click does not toggle the button; the click listener below
        // decides what happens.
        imageButton.setCheckOnClick(false);
        // Inserted before the container's last child, so that child stays at the end however many
        // buttons are added.
        mContainerItemImages.addView(imageButton, mContainerItemImages.getChildCount() - 1);
        imageButton.setOnCheckedChangeListener(onCheckedChangeListener);
        // A click on another item checks it, and the checked listener then switches the selection;
        // a click on the selected item opens the options panel for it.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer photoIndex = (Integer) v.getTag();
                CheckableImageButton checkableButton = (CheckableImageButton) v;
                if (photoIndex != mCurrentIndex) {
                    checkableButton.setChecked(true);
                } else {
                    showOptions();
                }
            }
        });
        // show the locally saved image of this item, if any
        if (closetModel.getImageIds() != null && closetModel.getImageIds().size() > 0) {
            // A thumbnail is loaded from the local file only when the model already has an image
            // id. The file name comes from the same photo index as the tag.
            File f = HelperChoosePhoto.getPhotoFile(this, photoIndex, "item_%d.jpg");
            if (f != null && f.exists()) {
                imageButton.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(f.getAbsolutePath(), HelperChoosePhoto.PHOTO_TN_WIDTH, HelperChoosePhoto.PHOTO_TN_HEIGHT));
            }
        }
        return imageButton;
    }

    /**
     * Callers must increment photoUniqueIndex after this call, so every item and photo file gets a
     * new index. Checking the new button makes the checked listener save the old item's fields and
     * load the new, blank one.
     */
    private void addNewItem(int photoIndex) {
        if (mMapClosetItem.size() < MAX_ITEMS) {
            ClosetItemModel closetItem = new ClosetItemModel();
            mMapClosetItem.put(photoIndex, closetItem);
            CheckableImageButton imageButton = createCheckableButton(photoIndex, closetItem);
            imageButton.setChecked(true);
            // Posted so the scroll runs after the new button has been laid out, bringing the
            // rightmost button into view.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
            // Set save button text
            updateSaveButtonText(getString(R.string.save), mMapClosetItem.size());
        } else {
            Toast.makeText(this, String.format("Max %d items allowed", MAX_ITEMS), Toast.LENGTH_LONG).show();
        }
    }

    private void removeItem() {
        // The neighbour is found before removal, while the current key is still in the map.
        Integer neighborIndex = getNeighborIndex(mCurrentIndex);

        mMapClosetItem.remove(mCurrentIndex);
        CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
        if (imageButton != null) {
            mContainerItemImages.removeView(imageButton);
        }

        // With -1 as the current index, the neighbour's checked listener finds no item to save the
        // screen fields into, so the removed item's text is not written anywhere.
        mCurrentIndex = -1;
        if (neighborIndex != null) {
            CheckableImageButton neighborView = getCheckableButtonByPhotoIndex(neighborIndex);
            if (neighborView != null) {
                neighborView.setChecked(true); // populate views automatically
            }
        } else {
            // Blanks every field once no item is left to show.
            populateViews(new ClosetItemModel(), true); // reset views after last item
        }

        // Set save button text
        updateSaveButtonText(getString(R.string.save), mMapClosetItem.size());
    }

    /**
     * Walks the keys in insertion order and remembers the key before the one found. It returns
     * that previous key, or the next key when the search key is first. For keys [0, 2, 5], 2 gives
     * 0, 0 gives 2, and [3] alone gives null. If the key is absent, the walk reaches the end and
     * the second-to-last key is returned.
     */
    private Integer getNeighborIndex(Integer searchIndex) {
        Iterator<Integer> iter = mMapClosetItem.keySet().iterator();
        Integer currentIndex = null;
        Integer prevIndex = null;
        Integer nextIndex = null;
        while (iter.hasNext()) {
            if (currentIndex != null) {
                prevIndex = currentIndex;
            }
            currentIndex = iter.next();
            if (currentIndex.equals(searchIndex)) {
                break;
            }
        }
        if (iter.hasNext()) {
            nextIndex = iter.next();
        }
        // get Prev or Next
        if (prevIndex == null) {
            prevIndex = nextIndex;
        }
        return prevIndex;
    }

    private void setPhoto(File mPhoto) {
        // Nothing happens when resizePhoto returns false.
        if (HelperChoosePhoto.resizePhoto(mPhoto)) {
            // A pending new item is created and checked before the photo is applied, so
            // mCurrentIndex already names it in the lines below.
            if (mAddNewViewItem) {
                addNewItem(photoUniqueIndex);
                photoUniqueIndex++;
            }
            CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
            if (imageButton != null) {
                imageButton.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(mPhoto.getAbsolutePath(), HelperChoosePhoto.PHOTO_TN_WIDTH, HelperChoosePhoto.PHOTO_TN_HEIGHT));
            }
            // Clearing the cancel flag lets the id from this upload be stored when it arrives.
            mMapClosetItem.get(mCurrentIndex).setImageCanceled(false);
            // The model is passed as the upload tag, so the returned image id reaches this item
            // even if the user selects another one meanwhile.
            uploadFile(mPhoto, mMapClosetItem.get(mCurrentIndex));
        }
    }

    /**
     * Setting the cancel flag makes onHttpRequestFinished ignore an upload that is still running
     * for this item.
     */
    private void unsetPhoto() {
        CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
        if (imageButton != null) {
            imageButton.setImageDrawable(mEmptyDrawable);
        }
        mMapClosetItem.get(mCurrentIndex).getImageIds().clear();
        mMapClosetItem.get(mCurrentIndex).setImageCanceled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Retrieve item id
        CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
        // Falls back to index 0 when no button matches the current index.
        Integer photoId = imageButton != null ? (Integer) imageButton.getTag() : 0;

        // A pending new item has not been added yet, and photoUniqueIndex is still its future
        // index. That is the same index setPhoto uses for the new item and the same one the
        // request file was named with.
        if (mAddNewViewItem) {
            mPhoto = HelperChoosePhoto.getPhotoFile(this, photoUniqueIndex, "item_%d.jpg");
        } else {
            mPhoto = HelperChoosePhoto.getPhotoFile(this, photoId, "item_%d.jpg");
        }
        // Any other result code cancels a pending new item.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO: {
                    if (data != null) {
                        // The chosen picture is moved into mPhoto off the calling thread, and
                        // everything that follows happens in onPostExecute. mAddNewViewItem is
                        // therefore read by setPhoto only then.
                        new HelperChoosePhoto.MovePhotoTask(this, data.getData(), mPhoto) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (result) {
                                    // When cropIntent returns true nothing is applied here; the
                                    // REQUEST_CROP_PHOTO branch calls setPhoto after
                                    // prepareCropedPhoto.
                                    if (!HelperChoosePhoto.cropIntent(ItemAddActivity.this, mPhoto)) {
                                        ItemAddActivity.this.setPhoto(mPhoto);
                                        mAddNewViewItem = false;
                                    }
                                }
                            }
                        }.execute();
                    }
                    break;
                }
                case HelperChoosePhoto.REQUEST_TAKE_PHOTO:
                case HelperChoosePhoto.REQUEST_CHOOSE_PHOTO_FB: {
                    // The target file must exist and be non-empty; otherwise the result is
                    // ignored.
                    if (mPhoto.exists() && mPhoto.length() > 0) {
                        if (!HelperChoosePhoto.cropIntent(this, mPhoto)) {
                            setPhoto(mPhoto);
                            mAddNewViewItem = false;
                        }
                    }
                    break;
                }
                case HelperChoosePhoto.REQUEST_CROP_PHOTO: {
                    // The crop result is applied without the size check the other branches make.
                    HelperChoosePhoto.prepareCropedPhoto(this, mPhoto);
                    setPhoto(mPhoto);
                    mAddNewViewItem = false;
                    break;
                }
                case HelperChoosePhoto.REQUEST_SEARCH_CATALOG: {
                    if (mPhoto.exists() && mPhoto.length() > 0) {
                        if (!HelperChoosePhoto.cropIntent(this, mPhoto)) {
                            setPhoto(mPhoto);
                            mAddNewViewItem = false;
                            // The selected catalog item is read from the result extras and
                            // attached to the current model.
                            Bundle extras = data.getExtras();
                            ItemCatalogModel catalogItem = (ItemCatalogModel) extras.getParcelable("selected_catalog_item");
                            if (catalogItem != null) {
                                mMapClosetItem.get(mCurrentIndex).setCatalogItem(catalogItem);
                                if (!"".equals(catalogItem.getBrand())) {
                                    mMapClosetItem.get(mCurrentIndex).setBrandName(catalogItem.getBrand());
                                    // A retailer is looked up by brand name in the local database
                                    // and copied into the model only when one is found.
                                    RetailerModel retailer = mDbHelper.selectRetailerByBrandName(catalogItem.getBrand());
                                    if (retailer != null)
                                        mMapClosetItem.get(mCurrentIndex).setRetailerName(retailer.getName());
                                    // Without reset, only the filled brand and retailer overwrite
                                    // the fields on screen.
                                    populateViews(mMapClosetItem.get(mCurrentIndex));
                                }
                            }
                        }
                    }
                    break;
                }
                // Any other request code with RESULT_OK is handed to HelperItemAddEdit as a picker
                // result for the current model, and the changed fields are then shown.
                default:
                    HelperItemAddEdit.processOnActivityResult(requestCode, data, mMapClosetItem.get(mCurrentIndex), mDbHelper);
                    populateViews(mMapClosetItem.get(mCurrentIndex));
                    break;
            }
        } else {
            mAddNewViewItem = false;
        }
    }

    /**
     * Handles every option in the options panel. The target file index comes from the current
     * button's tag, or 0 when there is none.
     */
    public void onOptionItemClick(View view) {
        // Retrieve item id
        CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
        Integer photoId = imageButton != null ? (Integer) imageButton.getTag() : 0;
        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Cleared first; only the photo options started from the add button set it again.
        mAddNewViewItem = false;

        switch (view.getId()) {
            case R.id.dlg_add_later: {
                mAddNewViewItem = false;
                // Opened from the add button, this adds an empty item; opened on an existing item,
                // it removes that item's photo.
                if (mOptonsAddView) {
                    addNewItem(photoUniqueIndex);
                    photoUniqueIndex++;
                } else {
                    unsetPhoto();
                }
                break;
            }
            // The gallery result is later written to the file chosen in onActivityResult, so no
            // file is picked here.
            case R.id.dlg_choose_from_gallery: {
                if (mOptonsAddView) {
                    mAddNewViewItem = true;
                }
                HelperChoosePhoto.startPhotoChoose(this);
                nameValuePairs.add(new BasicNameValuePair("selected", "FromGallery"));
                MixpanelTracker.setMixpanelTrackEvents(this.mMixPanel, "Mobile - ProductImage", nameValuePairs);
                break;
            }
            // In add mode the file is named with photoUniqueIndex, the index the new item will get
            // in setPhoto; otherwise with the current item's index.
            case R.id.dlg_take_photo:
            case R.id.dlg_search_catalog:
            case R.id.dlg_choose_fb_photo: {
                File f;
                if (mOptonsAddView) {
                    mAddNewViewItem = true;
                    f = HelperChoosePhoto.getPhotoFile(this, photoUniqueIndex, "item_%d.jpg");
                } else {
                    f = HelperChoosePhoto.getPhotoFile(this, photoId, "item_%d.jpg");
                }
                if (view.getId() == R.id.dlg_choose_fb_photo) {
                    HelperChoosePhoto.startFbPhotoChoose(this, f);
                    nameValuePairs.add(new BasicNameValuePair("selected", "FacebookPhotos"));
                    // Each photo source is reported to MixpanelTracker as one event named "Mobile
                    // - ProductImage" with a "selected" value naming the source.
                    MixpanelTracker.setMixpanelTrackEvents(this.mMixPanel, "Mobile - ProductImage", nameValuePairs);
                } else if (view.getId() == R.id.dlg_search_catalog) {
                    HelperChoosePhoto.startSearchCatalog(this, f);
                    nameValuePairs.add(new BasicNameValuePair("selected", "CatalogSearch"));
                    MixpanelTracker.setMixpanelTrackEvents(this.mMixPanel, "Mobile - ProductImage", nameValuePairs);
                } else {
                    HelperChoosePhoto.startPhotoTake(this, f);
                    nameValuePairs.add(new BasicNameValuePair("selected", "TakePhoto"));
                    MixpanelTracker.setMixpanelTrackEvents(this.mMixPanel, "Mobile - ProductImage", nameValuePairs);
                }
                break;
            }
            // Deleting the last item closes the screen, since an empty batch cannot be saved.
            case R.id.dlg_delete: {
                removeItem();
                if (mMapClosetItem.size() == 0) {
                    finish();
                }
                break;
            }
            case R.id.empty_view: {
                hideOptions();
                break;
            }
        }
        // Runs for every option, so the add mode never carries over to the next time the panel
        // opens.
        mOptonsAddView = false;
        hideOptions();
    }

    /**
     * Posts only the current item to the user-items URL, filled in with the user id. The chain to
     * the next item continues in onJSONReceived.
     */
    private void processSave() {
        showLoading(getString(R.string.processing));
        ClosetItemModel closetItem = mMapClosetItem.get(mCurrentIndex);

        HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, mApplication.getLoginData().getUserId()));
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        request.setParameter("auth_token", mApplication.getUserToken());
        request = ClosetItemModel.toHttpRequest(closetItem, request);
        // Read timeout of 60000 ms, that is 60 seconds.
        request.setReadTimeout(60000);
        // Only positive image ids are sent under item[item_image_ids][].
        if (closetItem.getImageIds().size() > 0) {
            for (Long imageId : closetItem.getImageIds()) {
                if (imageId > 0) {
                    request.setParameter("item[item_image_ids][]", imageId);
                }
            }
        }
        try {
            // A malformed URL goes through the same failure path as a failed request, with a null
            // result object.
            mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_ITEMS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.USER_ITEMS.id, null);
        }
    }


    /**
     * Builds the same request as processSave for every item and prints its query string; nothing
     * is sent.
     */
    private void debugPrint() {
        for (Map.Entry<Integer, ClosetItemModel> entry : mMapClosetItem.entrySet()) {
            Integer key = entry.getKey();
            ClosetItemModel closetItem = entry.getValue();

            System.out.println("--------------- key ------- " + key);

            HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.USER_ITEMS.url, mApplication.getLoginData().getUserId()));
            request.setMethod(HttpRequest.REQUEST_METHOD.POST);
            request.setParameter("auth_token", mApplication.getUserToken());
            request = ClosetItemModel.toHttpRequest(closetItem, request);
            if (closetItem.getImageIds().size() > 0) {
                for (Long imageId : closetItem.getImageIds()) {
                    if (imageId > 0) {
                        request.setParameter("item[item_image_ids][]", imageId);
                    }
                }
            }
            System.out.println("--------------- closetItem ------- " + request.getQueryString());
        }
    }


    /**
     * Stores the saved item and notifies the database observers with an insert message. It then
     * removes the item just posted, which was the current one; removeItem checks a neighbour,
     * which becomes current, and the next processSave posts it. Any exception is routed to
     * onConnectionFailed.
     */
    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        try {
            mDbHelper.saveClosetItem(object, false, true, new Date());
            mDbHelper.getObservable().setChanged();
            mDbHelper.getObservable().notifyObservers(new DbChangeMessage("closet_item", DbChangeMessage.ACTION.Insert, null));
            mCountSavedItems++;
            removeItem();
            if (mMapClosetItem.size() > 0) {
                processSave();
            } else {
                String itemPlural = "item" + (mCountSavedItems == 1 ? "" : "s");
                // The Style Stats hint appears only while the closet had fewer than 10 items when
                // saving began. Example: 4 before and 3 saved gives a count of 7 and "3 items
                // added. Add 3 more to unlock your Style Stats page."
                if (mCountItemsBeforAdd < 10) {
                    int countItems = mDbHelper.selectClosetItemsCount(mApplication.getLoginData().getUserId());
                    if (countItems < 10) {
                        final int minItems = 10;
                        int remaining = minItems - countItems;
                        Toast.makeText(
                                this.getApplicationContext(),
                                mCountSavedItems + " " + itemPlural + " added. Add " + remaining + " more to unlock your Style Stats page.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                this.getApplicationContext(),
                                mCountSavedItems + " " + itemPlural + " added. Check your Style Stats page!",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), mCountSavedItems + " " + itemPlural + " added", Toast.LENGTH_LONG).show();
                }

                // The activity finishes only here, after the final item, so any items left after a
                // failure stay on screen.
                if (mRedirecToActivityClass != null) {
                    startSingleActivity(mRedirecToActivityClass);
                } else {
                    startSingleActivity(ClosetItemsActivity2.class);
                }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onConnectionFailed(null, serviceId, null);
        }
    }

    /**
     * Clears the keep-screen-on flag set when saving began. The general handler gets the first
     * chance; if it does not handle the error, the loading view is hidden and a failure toast is
     * shown. Unsaved items stay in the map.
     */
    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
            hideLoading();
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
        }
    }

//=====================================================================================================
// ITEM IMAGE
//=====================================================================================================

    private void uploadFile(File file, Object tag) {
        // Sends the file under the "Filedata" parameter with the user token. The tag goes back in
        // onHttpRequestFinished together with the ITEM_IMAGES service id.
        HttpRequest httpRequest = new HttpRequest(StyliticsCommon.Services.ITEM_IMAGES.url);
        httpRequest.setMethod(HttpRequest.REQUEST_METHOD.POST);
        httpRequest.setParameter("token", mApplication.getUserToken());
        httpRequest.setFile("Filedata", file);
        MyHttpManager.getInstance().make(httpRequest, this, tag, StyliticsCommon.Services.ITEM_IMAGES.id);
    }

    /**
     * A response counts as a success only when it comes from the image service and contains an
     * "id"; anything else, including unreadable JSON, shows the failure toast.
     */
    @Override
    public void onHttpRequestFinished(ByteArrayBuffer bab, HttpRequest httpRequest, Object tag, int serviceId) {
        try {
            JSONObject data = NetworkHelper.byteArrayBufferToJSONObject(bab);
            if (serviceId == StyliticsCommon.Services.ITEM_IMAGES.id && data.has("id")) {
                ClosetItemModel closetItem = null;
                try {
                    // The cast is guarded so that a tag of another type leaves closetItem null and
                    // the id unused.
                    closetItem = (ClosetItemModel) tag;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (closetItem != null) {
                    final ClosetItemModel item = closetItem;
                    final long imageId = data.getLong("id");
                    // The id is applied through mHandler, so the model changes on the same thread
                    // where the screen edits it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only one image id is kept per item. A canceled item, one whose photo
                            // was removed meanwhile, ignores the result.
                            if (!item.isImageCanceled()) {
                                item.getImageIds().clear();
                                item.getImageIds().add(imageId);
                            }
                        }
                    });
                }
            } else {
                showFailImageUploadMessageFromThread();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showFailImageUploadMessageFromThread();
        }
    }

    private void showFailImageUploadMessageFromThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.image_upload_fail), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The delete option is hidden when the panel was opened to add an item, since no item exists
     * yet to delete.
     */
    private void showOptions() {
        if (mOptonsAddView) {
            findViewById(R.id.dlg_delete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dlg_delete).setVisibility(View.VISIBLE);
        }
        mContainerAddOptions.setVisibility(View.VISIBLE);
    }

    private void hideOptions() {
        mContainerAddOptions.setVisibility(View.GONE);
    }

    private Drawable mEmptyDrawable;

    /**
     * Acts only when a different item is checked. It saves the screen fields into the old item's
     * model, unchecks the old button, switches mCurrentIndex and shows the new item with reset.
     * Unchecking the old button calls this listener again with false, which is ignored.
     */
    private CheckableImageButton.OnCheckedChangeListener onCheckedChangeListener = new CheckableImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CheckableImageButton button, boolean isChecked) {
            if (isChecked && mCurrentIndex != (Integer) button.getTag()) {
                // Moving focus to the container first takes it off any edit field before the
                // fields are read and refilled.
                mContainerItemImages.requestFocus();
                if (mMapClosetItem.containsKey(mCurrentIndex)) {
                    saveViews(mMapClosetItem.get(mCurrentIndex));
                    CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
                    if (imageButton != null) {
                        imageButton.setChecked(false);
                    }
                }
                mCurrentIndex = (Integer) button.getTag();
                populateViews(mMapClosetItem.get(mCurrentIndex), true); //Handle click
            }
        }
    };

    /**
     * The save button is hidden while the keyboard is open and shown again 200 ms after it closes.
     */
    @Override
    public void onSoftKeyboardStateChanged(boolean isOpen) {
        if (isOpen) {
            mSaveItems.setVisibility(View.GONE);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSaveItems.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    // Handles the save button, the add-item button and the item field clicks
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        // Dispatches on the clicked view id: save, add item, colors, and every other field go to
        // HelperItemAddEdit.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Items are checked in map order; the first one missing required data is selected
                // and scrolled into view, and nothing is sent.
                case R.id.button_block_add: {
                    if (mMapClosetItem.size() > 0) {
                        // Check for valid data
                        boolean dataOk = true;
                        for (Map.Entry<Integer, ClosetItemModel> entry : mMapClosetItem.entrySet()) {
                            if (!HelperItemAddEdit.hasRequiredData(entry.getValue())) {
                                Toast.makeText(ItemAddActivity.this, R.string.choose_style_brand_color, Toast.LENGTH_LONG).show();

                                // Select the first item with missing data
                                dataOk = false;
                                try {
                                    Integer photoIndex = entry.getKey(); // First bad index
                                    final CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(photoIndex);
                                    if (imageButton != null) {
                                        imageButton.setChecked(true);
                                        scrollToView(imageButton); // get view coord and do layout scroll
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                        if (dataOk) {
                            // always keep the screen on while sending is in progress
                            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            // Only the current item's fields still need copying; every other item
                            // was saved when the selection left it.
                            saveViews(mMapClosetItem.get(mCurrentIndex));
                            mCountSavedItems = 0;
                            // The count is read before anything is posted, so the final toast can
                            // compare against the closet as it was.
                            mCountItemsBeforAdd = mDbHelper.selectClosetItemsCount(mApplication.getLoginData().getUserId());
                            processSave();
                        }
                    }
                    break;
                }
                case R.id.new_item: {
                    // at most MAX_ITEMS items
                    if (mMapClosetItem.size() < MAX_ITEMS) {
                        // Opens the options panel in add mode, which hides delete; the item itself
                        // is created only once an option is chosen.
                        mOptonsAddView = true;
                        showOptions();
                    } else {
                        Toast.makeText(ItemAddActivity.this, String.format("Max %d items allowed", MAX_ITEMS), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.colors: {
                    // The colors picker also gets the current thumbnail bitmap, or the empty
                    // placeholder, and runs only when the current button exists.
                    CheckableImageButton imageButton = getCheckableButtonByPhotoIndex(mCurrentIndex);
                    if (imageButton != null) {
                        HelperItemAddEdit.processOnClick(v,
                                mMapClosetItem.get(mCurrentIndex),
                                ItemAddActivity.this,
                                BitmapUtils.getImageviewBitmap(imageButton, mEmptyDrawable));
                    }
                    break;
                }
                default: {
                    // Other field clicks get no bitmap.
                    HelperItemAddEdit.processOnClick(v,
                            mMapClosetItem.get(mCurrentIndex),
                            ItemAddActivity.this,
                            null);
                    break;
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The item map and selection are written after the superclass state, and onCreate restores
        // them.
        super.onSaveInstanceState(outState);
        stateToBundle(outState);
    }

    /**
     * Posted so v.getLeft() is read after layout; the strip then scrolls horizontally until the
     * view's left edge is at the start.
     */
    private final void scrollToView(final View v) {
        new Handler().post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(v.getLeft(), 0);
            }
        });
    }
}
