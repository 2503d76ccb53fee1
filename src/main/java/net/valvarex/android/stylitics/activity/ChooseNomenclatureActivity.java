/*
 * Lets the user pick one or more entries of a single catalogue kind (style, color, brand, fabric,
 * pattern, retailer or a relative purchase date) and returns the chosen ids to the caller. The
 * intent extra that is present picks the kind, the list mode and any selection limit. Rows are
 * first read from the local database. If none are cached, a web service fetch runs, its JSON is
 * saved in one transaction, and the list is re-read and re-filtered. Checked state is kept by
 * model id in a set shared by the click handler, the adapter and processSave, so it survives
 * filtering, and each accepted click or the Add button ends the activity with RESULT_OK.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.CoolCircleDrawable;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.SearchBar;
import net.valvarex.android.stylitics.data.model.BrandModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.INomenclature;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.RelativeBoughtDateModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.data.model.StyleModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity is for choosing style/color/brand/retailer...
 */
public class ChooseNomenclatureActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, NetworkHelper.NetworkHelperCallbacks {
    /**
     * Result key for a free-text name; it is non-empty only for brands or retailers when nothing
     * was checked.
     */
    public static final String EXTRA_NAME = "nomenclature_name";
    /**
     * Used both ways: the caller passes preselected ids under this key and gets the chosen ids
     * back under it.
     */
    public static final String EXTRA_IDS = "nomenclature_ids";
    /**
     * Only the presence of a kind extra matters; onCreate tests them in declaration order, so the
     * first one present wins.
     */
    public static final String EXTRA_NT_STYLE = "nomenclature_style";
    public static final String EXTRA_NT_COLOR = "nomenclature_color";
    public static final String EXTRA_NT_BRAND = "nomenclature_brand";
    public static final String EXTRA_NT_FABRIC = "nomenclature_fabric";
    public static final String EXTRA_NT_PATTERN = "nomenclature_pattern";
    public static final String EXTRA_NT_RETAILER = "nomenclature_retailer";
    public static final String EXTRA_NT_DATE_BOUGHT = "nomenclature_date_bought";
    /**
     * Carries a Bitmap for the color mode, used to rank colors by how dominant they are in the
     * image.
     */
    public static final String EXTRA_DATA = "extra_data";

    private NetworkHelper mNetworkHelper;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mLv;
    private NomenclatureAdapter mNomenclatureAdapter;
    /**
     * One list object shared with the adapter as its unfiltered source, so refilling it in place
     * updates what the filter searches.
     */
    private ArrayList<INomenclature> mNomenklatureList = new ArrayList<INomenclature>();
    private SearchBar mSearchBar;
    /**
     * Selection is keyed by model id rather than list position, so checks stay correct while the
     * filter reorders or hides rows.
     */
    private HashSet<Integer> setCheckedIds = new HashSet<Integer>();
    private ArrayList<Integer> mPreSelectedIds;
    /**
     * -1 means unlimited; colors set 3, and fabrics and patterns set 2.
     */
    private int mMaxSelectionLimit = -1;
    private PlusTextView mBtnAdd;
    /**
     * A single Toast is kept so repeated over-limit clicks do not queue a stack of messages.
     */
    private Toast mMaxLenghtToast = null;
    private Bitmap mBmpImage;
    /**
     * Null in the date mode, which makes loadNomenclature do nothing.
     */
    private StyliticsCommon.ServiceData mCurrentWS = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_push_content);
        initContent(R.layout.activity_nomenclature_choose_inc);

        mNetworkHelper = new NetworkHelper(this);

        // Views
        mLv = (ListView) findViewById(android.R.id.list); // Instead of mLv = getListView();
        mSearchBar = (SearchBar) findViewById(R.id.searchbar);
        mBtnAdd = (PlusTextView) findViewById(R.id.button_block_add);
        mBtnAdd.setOnClickListener(this);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);

        // Applies shared refresh-layout defaults from the custom helper class.
        GestureSwipeRefreshLayout.initDefaultsNoHeight(mRefreshLayout);

        mPreSelectedIds = getIntent().getExtras().getIntegerArrayList(EXTRA_IDS);
        // A missing id list becomes empty, so init can iterate it without a null check.
        mPreSelectedIds = mPreSelectedIds == null ? new ArrayList<Integer>() : mPreSelectedIds;

        if (getIntent().hasExtra(EXTRA_NT_STYLE)) { // Styles
            mCurrentWS = StyliticsCommon.Services.STYLES;

            mTitleBar.setTitle("Choose Style");
            mSearchBar.setSearchHint("Search for a style", getResources().getDrawable(R.drawable.icn_search_white));
            // The choice mode must be set before init, because init passes mLv.getChoiceMode() to
            // the adapter to choose row layouts.
            mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_COLOR)) { // Colors
            mCurrentWS = StyliticsCommon.Services.COLORS;
            mMaxSelectionLimit = 3;

            mTitleBar.setTitle("Choose Colors");
            mSearchBar.setSearchHint("Search for a color", getResources().getDrawable(R.drawable.icn_search_white));
            mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // The bitmap must be read before populateNomenclatureList, which uses it to reorder
            // colors.
            mBmpImage = getIntent().getParcelableExtra(EXTRA_DATA);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_BRAND)) { // Brands
            mCurrentWS = StyliticsCommon.Services.BRANDS;

            mTitleBar.setTitle("Add/Choose Brand");
            // Brands set only a hint text, with no icon, because typed text can also become a new
            // brand name.
            mSearchBar.getSearchField().setHint(getString(R.string.search_or_add_brand));
            mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_FABRIC)) { // Fabrics
            mCurrentWS = StyliticsCommon.Services.FABRICS;
            mMaxSelectionLimit = 2;

            mTitleBar.setTitle("Choose Fabrics");
            mSearchBar.setSearchHint("Search for a fabric", getResources().getDrawable(R.drawable.icn_search_white));
            mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_PATTERN)) { // Patterns
            mCurrentWS = StyliticsCommon.Services.PATTERNS;
            mMaxSelectionLimit = 2;

            mTitleBar.setTitle("Choose Patterns");
            mSearchBar.setSearchHint("Search for a pattern", getResources().getDrawable(R.drawable.icn_search_white));
            mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_RETAILER)) { // Retailers
            mCurrentWS = StyliticsCommon.Services.RETAILERS;

            mTitleBar.setTitle("Add/Choose Retailer");
            mSearchBar.getSearchField().setHint(getString(R.string.search_or_add_retailer));
            mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            populateNomenclatureList(mCurrentWS.id);
        } else if (getIntent().hasExtra(EXTRA_NT_DATE_BOUGHT)) { // Dates
            mCurrentWS = null;

            mTitleBar.setTitle("Date Bought");
            mSearchBar.setVisibility(View.GONE);
            mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Dates are a fixed local list of six options, so nothing is loaded from the database
            // or network.
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Today, getString(R.string.dr_today)));
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Week, getString(R.string.dr_week)));
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Month, getString(R.string.dr_month)));
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Month3, getString(R.string.dr_month3)));
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Year, getString(R.string.dr_year)));
            mNomenklatureList.add(new RelativeBoughtDateModel(RelativeBoughtDateModel.RelativeBoughtDate.Older, getString(R.string.dr_older)));

            // Pull-to-refresh is turned off because the date mode has no service to reload.
            mRefreshLayout.setEnabled(false);
        } else {
            // With no known kind extra the activity closes before init, so no adapter or listeners
            // are created.
            finish();
            return;
        }

        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending requests so onJSONReceived does not touch views after the activity
        // stops.
        if (mNetworkHelper != null)
            mNetworkHelper.cancel();
    }

    /**
     * Initialize components
     */
    private void init() {
        showBackButton();

        // Setup catalogue.
        mNomenclatureAdapter = new NomenclatureAdapter(this, mLv.getChoiceMode(), mNomenklatureList);
        mLv.setAdapter(mNomenclatureAdapter);

        // Preselected ids seed the checked set before any row is drawn, so getView shows them as
        // checked.
        for(Integer id : mPreSelectedIds)
            setCheckedIds.add(id);

        // Listener for row of nomenclature list click.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id passed here comes from getItemId, so it is a model id and is cast back to
                // int to match the set.
                if (mLv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    // Prevent selection of too many items
                    if (mMaxSelectionLimit > -1 && setCheckedIds.size() >= mMaxSelectionLimit && !setCheckedIds.contains((int)id)) {
                        if (mMaxLenghtToast != null) {
                            // A null window token means the toast is not on screen, so it is shown
                            // again; if it is showing, the click is ignored.
                            if (mMaxLenghtToast.getView().getWindowToken() == null) {
                                mMaxLenghtToast.show();
                            }
                        } else {
                            mMaxLenghtToast = Toast.makeText(ChooseNomenclatureActivity.this, "Max " + mMaxSelectionLimit + " items allowed", Toast.LENGTH_SHORT);
                            mMaxLenghtToast.show();
                        }
                    } else {
                        if (setCheckedIds.contains((int)id)) {
                            // Remove from check list if already checked
                            setCheckedIds.remove((int) id);
                            // Each toggle returns the updated set through processSave, which ends
                            // the activity.
                            processSave();
                        } else {
                            // Add to checked list if not
                            setCheckedIds.add((int) id);
                            processSave();
                        }

                    }
                } else {
                    // Single choice replaces any earlier selection, including preselected ids,
                    // before saving.
                    setCheckedIds.clear();
                    setCheckedIds.add((int)id);
                    processSave();
                }

                // Redraws rows so getView resyncs each row's checked state from setCheckedIds.
                mNomenclatureAdapter.notifyDataSetChanged();
            }
        });

        mSearchBar.getSearchField().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Filter currently loaded nomenclature list when text is changed.
                        mNomenclatureAdapter.getFilter().filter(editable.toString().trim());
                    }
                }
        );

        // Fetches only when the database had no rows. The spinner is turned on by hand because a
        // programmatic load does not start it as a swipe would.
        if (mNomenklatureList != null && 0 == mNomenklatureList.size()) {
            mRefreshLayout.setRefreshing(true); // We need to set true for first fetch.
            loadNomenclature();
        }
    }

    /**
     * Rebuilds the shared list in place from the database for the given service. It clears first
     * so a reload after a fetch does not duplicate rows.
     */
    private void populateNomenclatureList(int serviceId) {
        mNomenklatureList.clear();

        if (serviceId == StyliticsCommon.Services.STYLES.id) {
            // Styles, fabrics and patterns are sorted by the popularity column for the user's
            // gender, most popular first, with ties broken by title ignoring case. Any gender
            // other than "female" uses the male column.
            String orderField = "female".equalsIgnoreCase(mApplication.getLoginData().getGender()) ? "popular_female" : "popular_male";
            ArrayList<StyleModel> items = mDbHelper.selectStyles("style",
                    new String[]{"*"}, null, null,
                    null, null,
                    orderField + " DESC, title COLLATE NOCASE", null);
            for (StyleModel item : items)
                mNomenklatureList.add(item);
        } else if (serviceId == StyliticsCommon.Services.COLORS.id) {
            ArrayList<ColorModel> items = mDbHelper.selectColors(null, null);

            // Colors are reordered only when an image was passed in; otherwise the database order
            // is kept.
            if (mBmpImage != null)
                updateColorsList(mBmpImage, items);

            for (ColorModel item : items)
                mNomenklatureList.add(item);
        } else if (serviceId == StyliticsCommon.Services.BRANDS.id) {
            // The left join counts this user's closet items per brand, so brands the user already
            // owns come first. Brands with no items stay in the list with a count of zero.
            ArrayList<BrandModel> items = mDbHelper.selectBrands("brand LEFT JOIN closet_item ON brand.title = closet_item.brand_name AND closet_item.user_id = " + mApplication.getLoginData().getUserId(),
                    new String[]{"brand.*"}, null, null,
                    "brand._id", null,
                    "COUNT(closet_item.brand_id) DESC, brand.title COLLATE NOCASE", null);
            for (BrandModel item : items)
                mNomenklatureList.add(item);
        } else if (serviceId == StyliticsCommon.Services.FABRICS.id) {
            String orderField = "female".equalsIgnoreCase(mApplication.getLoginData().getGender()) ? "popular_female" : "popular_male";
            ArrayList<FabricModel> items = mDbHelper.selectFabrics("fabric",
                    new String[]{"*"}, null, null,
                    null, null,
                    orderField + " DESC, title COLLATE NOCASE", null);
            for (FabricModel item : items)
                mNomenklatureList.add(item);
        } else if (serviceId == StyliticsCommon.Services.PATTERNS.id) {
            String orderField = "female".equalsIgnoreCase(mApplication.getLoginData().getGender()) ? "popular_female" : "popular_male";
            ArrayList<PatternModel> items = mDbHelper.selectPatterns("pattern",
                    new String[]{"*"}, null, null,
                    null, null,
                    orderField + " DESC, title COLLATE NOCASE", null);
            for (PatternModel item : items)
                mNomenklatureList.add(item);
        } else if (serviceId == StyliticsCommon.Services.RETAILERS.id) {
            // Same ordering as brands, but joined and counted by retailer name.
            ArrayList<RetailerModel> items = mDbHelper.selectRetailers("retailer LEFT JOIN closet_item ON retailer.title = closet_item.retailer_name AND closet_item.user_id = " + mApplication.getLoginData().getUserId(),
                    new String[]{"retailer.*"}, null, null,
                    "retailer._id", null,
                    "COUNT(closet_item.retailer_name) DESC, retailer.title COLLATE NOCASE", null);
            for (RetailerModel item : items)
                mNomenklatureList.add(item);
        }
    }

    /**
     * Prunes rows in the table for the given service through the database helper, passing the same
     * minutes argument for every table. Unknown ids, such as the date mode's, do nothing.
     */
    private void deleteOldEntries(int serviceId) {
        int maxMinutesOld = -2;

        if (serviceId == StyliticsCommon.Services.STYLES.id)
            mDbHelper.deleteNomenclatures("style", maxMinutesOld);
        else if (serviceId == StyliticsCommon.Services.COLORS.id)
            mDbHelper.deleteNomenclatures("color", maxMinutesOld);
        else if (serviceId == StyliticsCommon.Services.BRANDS.id)
            mDbHelper.deleteNomenclatures("brand", maxMinutesOld);
        else if (serviceId == StyliticsCommon.Services.FABRICS.id)
            mDbHelper.deleteNomenclatures("fabric", maxMinutesOld);
        else if (serviceId == StyliticsCommon.Services.PATTERNS.id)
            mDbHelper.deleteNomenclatures("pattern", maxMinutesOld);
        else if (serviceId == StyliticsCommon.Services.RETAILERS.id)
            mDbHelper.deleteNomenclatures("retailer", maxMinutesOld);
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh always goes to the network, even when rows are cached.
        loadNomenclature();
    }

    //** Network ********************************************
    private void loadNomenclature() {
        // The date mode has no service, so a refresh there does nothing.
        if (mCurrentWS != null) {
            HttpRequest request = new HttpRequest(mCurrentWS.url)
                    .setParameter("auth_token", mApplication.getLoginData().getToken());

            try {
                // The service id is sent as the request id and comes back as serviceId in the
                // callbacks, which is how they choose a table.
                mNetworkHelper.loadURLString(request, mCurrentWS.id);

            } catch (MalformedURLException e) {
                // On a bad URL the error is only printed; no callback follows.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        try {
            // The spinner is stopped first so it does not keep spinning if parsing fails below.
            mRefreshLayout.setRefreshing(false);
            // All saves for one response share a transaction, so a JSONException partway through
            // rolls back every row of that response.
            mDbHelper.getDb().beginTransaction();
            // The response must hold a "data" array; if it does not, getJSONArray throws and
            // nothing is saved.
            JSONArray items = object.getJSONArray("data");

            if (serviceId == StyliticsCommon.Services.STYLES.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.saveStyle(items.getJSONObject(i), true);
                }
            } else if (serviceId == StyliticsCommon.Services.COLORS.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.saveColor(items.getJSONObject(i), true);
                }
            } else if (serviceId == StyliticsCommon.Services.BRANDS.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.saveBrand(items.getJSONObject(i), true);
                }
            } else if (serviceId == StyliticsCommon.Services.FABRICS.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.saveFabric(items.getJSONObject(i), true);
                }
            } else if (serviceId == StyliticsCommon.Services.PATTERNS.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.savePattern(items.getJSONObject(i), true);
                }
            } else if (serviceId == StyliticsCommon.Services.RETAILERS.id) {
                for (int i = 0; i < items.length(); i++) {
                    mDbHelper.saveRetailer(items.getJSONObject(i), true);
                }
            }

            // Marked successful only after every item is saved; endTransaction in finally commits
            // only if this line was reached.
            mDbHelper.getDb().setTransactionSuccessful();

            // Runs after setTransactionSuccessful but before endTransaction, so the pruning is
            // committed together with the new rows.
            deleteOldEntries(serviceId);

            // Fill nomenclature list.
            if (mNomenclatureAdapter != null) {
                populateNomenclatureList(serviceId);
                mNomenclatureAdapter.notifyDataSetChanged();
                // Filters again with the current search text, because the refill reset the visible
                // list to every row.
                mNomenclatureAdapter.getFilter().filter(mSearchBar.getSearchField().getText().toString().trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        // The spinner is stopped here only when processGeneralNetworkError returns false.
        if (! processGeneralNetworkError(resultObj, serviceId, tag))
            mRefreshLayout.setRefreshing(false);
    }

    //** On click listener **********************************
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_block_add:
                // The Add button goes through the same save path as a row click.
                processSave();
                break;
        }
    }

    private void processSave() {
        // The ids come out of a HashSet, so their order in the result is not defined.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.addAll(setCheckedIds);
        String newName = "";

        // If nomenclature not selected, then use search string as new name
        if (ids.size() == 0 &&
                (getIntent().hasExtra(EXTRA_NT_BRAND) || getIntent().hasExtra(EXTRA_NT_RETAILER)))
            newName = mSearchBar.getSearchField().getText().toString().trim();

        // The keyboard is hidden before finishing so it does not stay open over the calling
        // screen.
        hideSoftKeyboard();

        Intent returnIntent = new Intent();
        // The caller always gets both extras, even when the list is empty.
        returnIntent.putExtra(EXTRA_IDS, ids);
        returnIntent.putExtra(EXTRA_NAME, newName);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    // Calculate colors weight for sorting before displaying of list.
    // bmp - bitmap image to analyse dominant colors
    // ourColors - list of our colors prepared for display
    private void updateColorsList(Bitmap bmp, ArrayList<ColorModel> ourColors) {
        // Edits ourColors in place: it sets counts and weights, then sorts. An empty or null list
        // is left untouched.
        if (null == ourColors || ourColors.size() == 0) // Nothing to edit
            return;

        // The bitmap is reduced to dominant color bins through the helper, then sorted by pixel
        // count with the largest first.
        Map<Integer, BitmapUtils.ColorBinData> dominantColorsMap = BitmapUtils.getDominantColorsCenterBW(bmp);
        // Convert to list and sort by quantity
        ArrayList<BitmapUtils.ColorBinData> dominantColorslist = new ArrayList<BitmapUtils.ColorBinData>(dominantColorsMap.values());
        Collections.sort(dominantColorslist, new Comparator<BitmapUtils.ColorBinData>() {
            @Override
            public int compare(BitmapUtils.ColorBinData lhs, BitmapUtils.ColorBinData rhs) {
                // rhs minus lhs sorts descending, so the most common bin comes first.
                return rhs.count - lhs.count;
            }
        });

        // Top 5 colors map
        LinkedHashMap<Integer, ColorModel> ourColorsMap = new LinkedHashMap<Integer, ColorModel>();
        int c = 0;
        for (BitmapUtils.ColorBinData dominantColor : dominantColorslist) {
            // Only the five most common bins are matched; c counts bins, not distinct matches.
            if (++c > 5)
                break;

            ColorModel ourColor = BitmapUtils.getBestMatchColorModel(ourColors, dominantColor.getColor());
            if (ourColor != null) { // best (probably) match for dominant color in our list
                // Several bins may map to the same color. It is stored once, and setCount below
                // changes the object inside ourColors.
                if (!ourColorsMap.containsKey(ourColor.getId()))
                    ourColorsMap.put(ourColor.getId(), ourColor);

                // Keep the larger quantity
                if (ourColorsMap.get(ourColor.getId()).getCount() < dominantColor.count)
                    ourColorsMap.get(ourColor.getId()).setCount(dominantColor.count);
            }
        }
        ArrayList<ColorModel> ourColorsTopList = new ArrayList<ColorModel>(ourColorsMap.values());

        // Set weights
        int total = 0;
        for (ColorModel colorModel : ourColorsTopList)
            total += colorModel.getCount();

        int i = 0;
        for (ColorModel colorModel : ourColorsTopList) {
            // Colors with a share of 5 percent or less get no weight. With counts 600, 300 and 30
            // the total is 930 and the shares are 64.5, 32.3 and 3.2 percent, so only the first
            // two are weighted. The rank i still goes up for skipped colors.
            if (total > 0 && (((float)colorModel.getCount() / total) * 100) > 5)
                BitmapUtils.setColorWeights(ourColors, colorModel, i, 4);
            ++i;
        }

        // Sort ourColors list, heavier at the top
        Collections.sort(ourColors, new Comparator<ColorModel>() {
            @Override
            public int compare(ColorModel lhs, ColorModel rhs) {
                return rhs.getWeight() - lhs.getWeight();
            }
        });
    }

    //***************************************************
    private class NomenclatureAdapter extends BaseAdapter implements Filterable {

        private Context mCtx;
        private ArrayList<INomenclature> mNomenclatures;
        /**
         * The same object as the activity's list, so repopulating it updates the search source
         * without rebuilding the adapter.
         */
        private ArrayList<INomenclature> mNomenclaturesOriginal;
        private LayoutInflater mLayoutInflater;
        private Filter mNomenclatureFilter;
        private CheckedTextView mTv;
        private INomenclature item;
        /**
         * Chosen once in the constructor; it picks the row layout, so views must not be reused
         * across modes.
         */
        private int mChoiceMode = ListView.CHOICE_MODE_SINGLE;

        private Drawable[] mTmpDrawables;

        public NomenclatureAdapter(Context context, int choiceMode, ArrayList<INomenclature> nomenclatures) {
            mCtx = context;
            mChoiceMode = choiceMode;
            mNomenclatures = nomenclatures;
            // Both fields start as the same list; the filter later points mNomenclatures at a new
            // list.
            mNomenclaturesOriginal = nomenclatures;
            mLayoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mNomenclatureFilter = new NomenclatureFilter();
        }

        @Override
        public int getCount() {
            return mNomenclatures.size();
        }

        @Override
        public INomenclature getItem(int position) {
            // Returns null instead of throwing when a position is past the end of a list shortened
            // by the filter.
            return mNomenclatures.size() <= position ? null : mNomenclatures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are model ids, and 0 is used for missing rows; the click handler relies on
            // these ids.
            return getItem(position) == null ? 0 : getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Kept in a field rather than a local, so it is overwritten on each row bind.
            item = getItem(position);

            if (convertView == null) {
                // The row layout must be a CheckedTextView, or the casts here and below fail.
                if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE)
                    mTv = (CheckedTextView) mLayoutInflater.inflate(R.layout.list_item_simple_1_multichoice, null);
                else
                    mTv = (CheckedTextView) mLayoutInflater.inflate(R.layout.list_item_simple_1_singlechoice, null);
            } else {
                mTv = (CheckedTextView) convertView;
            }

            // The checked flag is cleared, then set only if the id is in the set. Recycled rows
            // keep no state from the row they showed before.
            mLv.setItemChecked(position, false);
            if (setCheckedIds.contains(item.getId()))
                mLv.setItemChecked(position, true);

            mTv.setText(item.getName());

            // Current compound drawables are read so the right-hand one (index 2) is kept when the
            // color circle is added on the left.
            mTmpDrawables = mTv.getCompoundDrawables(); // Retrieve current drawables

            // Add color box drawable
            if (item instanceof  ColorModel) {
                String colorHex = ((ColorModel)item).getHex();
                if (colorHex != null) {
                    try {
                        // Hex values of four characters or fewer are skipped. Longer ones get "#"
                        // added and are parsed; a parse error is printed and the row is drawn
                        // without a circle.
                        if (!colorHex.isEmpty() && colorHex.length() > 4) {
                            CoolCircleDrawable circleDrawable = new CoolCircleDrawable(Color.parseColor("#" + colorHex));
                            // Bounds are set by hand because setCompoundDrawables, unlike the
                            // intrinsic-bounds variant, uses the drawable's bounds as they are.
                            circleDrawable.setBounds(0, 0, 20, 20); // Set bounds
                            mTv.setCompoundDrawablePadding(10); // Padding for text
                            mTv.setCompoundDrawables(circleDrawable, null, mTmpDrawables[2], null);
                        }
                    } catch (NumberFormatException e) {e.printStackTrace();}
                }
            }

            return mTv;
        }

        @Override
        public boolean hasStableIds() {
            // Safe to report because ids come from the models, not from list positions.
            return true;
        }

        @Override
        public Filter getFilter() {
            return mNomenclatureFilter;
        }

        /**
         * Case-insensitive substring match on the name joined with its keywords. Searching "blue"
         * finds a row named "Navy" whose keywords include "dark blue".
         */
        private class NomenclatureFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint returns the original list itself, not a copy.
                if ( constraint != null && constraint.length() != 0) {
                    ArrayList<INomenclature> nomenklatureList = new ArrayList<INomenclature>();

                    // Always searches the unfiltered source, so narrowing and widening the text
                    // both work from the full list.
                    for ( INomenclature n : mNomenclaturesOriginal ) {
                        String strToFilter = n.getName() + " " + n.getKeywords();
                        // Both sides are lowercased with the same fixed locale, so results do not
                        // depend on the device language.
                        if ( strToFilter.toLowerCase(StyliticsCommon.DEFAULT_LOCALE).contains(constraint.toString().toLowerCase(StyliticsCommon.DEFAULT_LOCALE)) ) {
                            nomenklatureList.add(n);
                        }
                    }

                    results.values = nomenklatureList;
                    results.count = nomenklatureList.size();
                }
                else {
                    results.values = mNomenclaturesOriginal;
                    results.count = mNomenclaturesOriginal.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero count gets a fresh empty list; otherwise the result list is used, which
                // for an empty constraint is the shared original list.
                if (results.count == 0) {
                    mNomenclatures = new ArrayList<INomenclature>();
                } else
                    mNomenclatures = (ArrayList<INomenclature>) results.values;


                notifyDataSetChanged();

                // Show single text "Add" button, if user input does not match any existing data
                if (getIntent().hasExtra(EXTRA_NT_BRAND) || getIntent().hasExtra(EXTRA_NT_RETAILER)) {
                    if (results.count == 0)
                        mBtnAdd.setVisibility(View.VISIBLE);
                    else
                        mBtnAdd.setVisibility(View.GONE);
                }
            }
        }
    }
}
