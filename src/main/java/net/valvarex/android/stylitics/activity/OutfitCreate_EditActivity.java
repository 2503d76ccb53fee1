/*
 * Lets the user create or edit an outfit from a list of closet item ids, tag it by weather,
 * temperature and occasion, and optionally place it on a calendar day before sending it to the
 * server. init reads the intent extras, loads the outfit and its items from the local database and
 * picks create or edit mode; initViews then draws the collage and the tag views. Confirming sends
 * a PUT or POST of the outfit, or, once a date is chosen, a check-in POST followed by a GET of
 * that check-in. Each reply arrives in onJSONReceived by request id, is saved locally, observers
 * are notified, and the activity navigates on and finishes.
 */
package net.valvarex.android.stylitics.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.HeadingUniversalItem;
import net.valvarex.android.stylitics.adapter.TagOccasionItem;
import net.valvarex.android.stylitics.adapter.TagTemperatureItem;
import net.valvarex.android.stylitics.adapter.TagWeatherItem;
import net.valvarex.android.stylitics.custom.CollageView;
import net.valvarex.android.stylitics.custom.OutfitFilterBar;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.CollageViewEntryModel;
import net.valvarex.android.stylitics.data.model.EventDetailsModel;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.CaseInsensitiveHashSet;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to create or edit an outfit.
 */
public class OutfitCreate_EditActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks {
    /**
     * Request code for the date picker; also matched in onActivityResult. The two codes below are
     * used as network service ids so onJSONReceived can tell the create reply and the check-in
     * fetch apart from the service-defined ids.
     */
    private static final int PICK_CALENDAR_DATE_REQUEST = 500;
    private static final int REQUEST_SINGLE_CHECKIN = 200;
    private static final int REQUEST_CRATE_OUTFIT = 201;

    private CollageView mCollageView;
    private PlusTextView mAddToCalendar;
    private PlusTextView mBtnConfirm;
    /**
     * Id from the "outfit_id" extra; kept even when no local outfit matches, so a new model can
     * carry it.
     */
    private long mOutfitID;
    /**
     * Day chosen for the calendar, from the "date" extra or the picker; it stays set after the
     * date is removed, so the date in mEventDetails is what decides the check-in path.
     */
    private Date mSelDate;
    private ArrayList<Long> mOutfitItemsIDs = new ArrayList<>();
    /**
     * Only a non-null date in this model switches confirm and navigation to the check-in flow.
     */
    private EventDetailsModel mEventDetails = new EventDetailsModel();

    protected long lastCheckingId = 0;
    private boolean isEditOutfitMode = false;
    /**
     * Collage image URL from the check-in POST reply, kept for the follow-up GET reply in case
     * that lacks "image_url".
     */
    private String lastCheckinImageUrl;

    private NetworkHelper mNetworkHelper;

    private LinearLayout mOutfitTagsContainer;

    private OutfitModel mOutfit = new OutfitModel();
    /**
     * All custom occasion tags of the logged-in user, handed to the occasion tag view.
     */
    private CaseInsensitiveHashSet mAllUserCustomTags = new CaseInsensitiveHashSet();
    /**
     * Copies of the outfit's tags as loaded, used as the base each time forecast tags are applied.
     */
    private ArrayList<String> mInitialWeatherTags = new ArrayList<>();
    private ArrayList<String> mInitialTempTags = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Boolean dontFinishActivity;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_overlap_content);
        // The activity layout is placed inside the shared overlap layout, so it must come after
        // setContentView.
        initContent(R.layout.activity_outfit_create_edit);


        // init must run before initViews, because it looks up the views and fills the state that
        // initViews draws; when it returns false it has already called finish.
        dontFinishActivity = init(getIntent());

        if (dontFinishActivity) {
            initViews();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras; init then resets
        // the per-intent state.
        setIntent(intent);

        boolean doInitViews = init(intent);

        if (doInitViews)
            initViews();
    }

    /**
     * @return false, if the activity should be finished, otherwise true
     */
    private boolean init(Intent intent) {
        // Stays true, and the activity finishes, unless item ids were passed or an outfit with a
        // non-zero id was found for this user.
        boolean finish = true;

        mEventDetails = new EventDetailsModel();
        mOutfitItemsIDs = new ArrayList<>();
        isEditOutfitMode = false;

        if (intent.hasExtra("outfit_items_ids")) {
            // Item ids alone are enough to open in create mode.
            mOutfitItemsIDs = (ArrayList<Long>) intent.getSerializableExtra("outfit_items_ids");
            finish = false;
        }

        if (intent.hasExtra("outfit_id")) {
            mOutfitID = intent.getLongExtra("outfit_id", 0);

            //will be null if outfit not found
            mOutfit = getOutfitFromDb(mOutfitID, mApplication.getLoginData().getUserId());

            // With id 0 or no local row the outfit branch is skipped; if item ids came too, the
            // activity still opens and a blank model is made further down.
            if (mOutfitID != 0 && mOutfit != null) {
                if (mOutfitItemsIDs.size() != 0) {

                    // Ids are joined into the SQL IN list, e.g. [12, 7] gives "_id IN (12,7)"; the
                    // list is known to be non-empty here.
                    String strItemIds = Utils.join(mOutfitItemsIDs, ",");

                    ArrayList<ClosetItemModel> items = mDbHelper.selectClosetItems(ClosetItemModel.Listing_Projection,
                            "_id IN (" + strItemIds + ")", null, null, null, "_id DESC", null);

                    mOutfit.setClosetItems(items);
                    // Edit mode is set only when an existing outfit and a new item list are both
                    // given.
                    isEditOutfitMode = true;
                }
                else {
                    // Without new ids the outfit's own items are shown.
                    mOutfitItemsIDs = mOutfit.getItemIds();
                }
                finish = false;
            }
        }

        if (finish) {
            finish();

        } else {
            // Reached with no outfit only when item ids were passed but the outfit was missing or
            // not requested; mOutfit is reassigned only if the intent had "outfit_id".
            if (mOutfit == null) { //outfit not found in the local database
                mOutfit = new OutfitModel();
                mOutfit.setId(mOutfitID);
            }

            mOutfit.setItemIds(mOutfitItemsIDs); //just to be sure
            // Copies are taken so adding forecast tags to the outfit later does not change these
            // baselines.
            mInitialTempTags = new ArrayList<String>(mOutfit.getTemperatureTags());
            mInitialWeatherTags = new ArrayList<String>(mOutfit.getWeatherTags());

            if (intent.hasExtra("checkin_id")) {
                lastCheckingId = intent.getLongExtra("checkin_id", 0);
            }
            if (intent.hasExtra("date")) {
                mSelDate = (Date) intent.getSerializableExtra("date");
            }

            mNetworkHelper = new NetworkHelper(this);

            showBackButton();

            mCollageView = (CollageView) findViewById(R.id.collage_view);

            //OutfitContainer for tags
            mOutfitTagsContainer = (LinearLayout) findViewById(R.id.outfit_tags_container);
            // Clears views from a previous intent when init runs again from onNewIntent.
            mOutfitTagsContainer.removeAllViews();

            mAddToCalendar = (PlusTextView) findViewById(R.id.btn_add_to_calendar);
            mBtnConfirm = (PlusTextView) findViewById(R.id.button_block_confirm);

            mAllUserCustomTags = mDbHelper.selectUserCustomOutfitTags(mApplication.getLoginData().getUserId());

            return true;
        }
        return false;
    }

    private void initViews() {
        ArrayList<CollageViewEntryModel> collageElements;
        ClosetItemModel clItem;

        collageElements = new ArrayList<>();
        for (Long id : mOutfitItemsIDs) {
            // Ids with no closet item in the database are left out of the collage rather than
            // shown empty.
            clItem = mDbHelper.selectClosetItem("_id = ?", new String[]{"" + id});

            if (clItem != null) {
                collageElements.add(new CollageViewEntryModel(clItem.getId(), clItem.getImageUrl()));
            }
        }

        mCollageView.setImageDisplayOption(ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_item_big));

        mCollageView.setCollageItems(collageElements);

        updateOutfitsTagContainer();

        // Both modes use the same calendar icon; only edit mode relabels the confirm button here.
        if (isEditOutfitMode) {
            mAddToCalendar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_calendar, 0, 0, 0);
            mBtnConfirm.setText(R.string.save_outfit);
            mTitleBar.setTitle(getString(R.string.edit_outfit));
        } else {
            mTitleBar.setTitle(getString(R.string.add_outfit));
            mAddToCalendar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_calendar, 0, 0, 0);
        }

        // A date passed in the intent gets the same display and forecast tagging as one picked
        // later.
        if (mSelDate != null) {
            updateUIDateSelected();
        }
    }


    /**
     * Rebuilds the heading and the weather, temperature and occasion tag views.
     */
    private void updateOutfitsTagContainer(){
        // The container is cleared first so repeated calls, as after forecast tagging, do not
        // stack duplicate rows.
        mOutfitTagsContainer.removeAllViews();

        //add heading "OUTFIT TAGS"
        HeadingUniversalItem headingUniversalItem = new HeadingUniversalItem(4, "OUTFIT TAGS", this);
        headingUniversalItem.initParameters(getResources().getColor(R.color.text_purple_dark), 15, "FTN75.otf", 0, 35, 0, 5);
        // The heading item's view is made once here and never recycled, hence the null convert
        // view.
        mOutfitTagsContainer.addView(headingUniversalItem.getView(-1, null, getLayoutInflater(), mOutfitTagsContainer));

        //add weather tag
        mOutfitTagsContainer.addView(new TagWeatherItem(1, mOutfit, this).getView(0, null, getLayoutInflater(), mOutfitTagsContainer));

        //add temperature tag
        mOutfitTagsContainer.addView(new TagTemperatureItem(2, mOutfit, this).getView(0, null, getLayoutInflater(), mOutfitTagsContainer));

        //add occasion tag
        mOutfitTagsContainer.addView(new TagOccasionItem(3, mOutfit, mAllUserCustomTags, this).getView(0, null, getLayoutInflater(), mOutfitTagsContainer));
    }

    /**
     * Update an already existing outfit.
     */
    private void processEditOutfit() {
        showLoading(getString(R.string.processing));

        // A chosen date sends the whole outfit as a check-in instead of the PUT below, so the
        // outfit edit goes through the check-in service.
        if (mEventDetails.getDate() != null) { //update date means create event on calendar.
            sendCheckInRequest();
        }
        else {
            HttpRequest req = new HttpRequest(String.format(StyliticsCommon.Services.USER_OUTFITS.url, mApplication.getLoginData().getUserId()) + "/" + mOutfit.getId());
            req.setMethod(HttpRequest.REQUEST_METHOD.PUT);
            req.setParameter("auth_token", mApplication.getUserToken());

            req = OutfitModel.toHttpRequest(mOutfit, req);
            try {
                // The reply comes back under USER_OUTFITS.id, which onJSONReceived treats as a
                // finished edit.
                mNetworkHelper.loadURLString(req, StyliticsCommon.Services.USER_OUTFITS.id);
            } catch (MalformedURLException e) {
                // An invalid URL is reported through the normal failure path so the loading view
                // is hidden and a toast shown.
                onConnectionFailed(null, StyliticsCommon.Services.USER_OUTFITS.id, null);
            }
        }
    }

    /**
     * Create a new outfit.
     */
    private void processCreateOutfit() {

        showLoading(getString(R.string.processing));

        // Same split as in editing: with a date the outfit is created through a check-in.
        if (mEventDetails.getDate() != null) { //if we have date to show on calendar then use CheckinRequest
            sendCheckInRequest();
        }
        else {
            HttpRequest req = new HttpRequest(String.format(StyliticsCommon.Services.USER_OUTFITS.url, mApplication.getLoginData().getUserId()));
            req.setMethod(HttpRequest.REQUEST_METHOD.POST);
            req.setParameter("auth_token", mApplication.getUserToken());
            req = OutfitModel.toHttpRequest(mOutfit, req);

            try {
                // REQUEST_CRATE_OUTFIT is used as the service id so the reply is handled as an
                // insert rather than an edit.
                mNetworkHelper.loadURLString(req, REQUEST_CRATE_OUTFIT);
            } catch (MalformedURLException e) {
                onConnectionFailed(null, REQUEST_CRATE_OUTFIT, null);
            }
        }
    }

    private void sendCheckInRequest() {
        HttpRequest req = new HttpRequest(StyliticsCommon.Services.CHECKINS.url);
        req.setMethod(HttpRequest.REQUEST_METHOD.POST);
        req.setParameter("auth_token", mApplication.getUserToken());

        // The item list is rebuilt on every call, so a repeated confirm does not send the ids
        // twice.
        mEventDetails.getItemIds().clear();

        for (Long id : mOutfitItemsIDs) {
            mEventDetails.getItemIds().add(id);
        }

        // Outfit name, favourite flag and id go into the check-in so the server can link or create
        // the outfit.
        if (mOutfit != null) {
            mEventDetails.setOutfitFavorite(mOutfit.isFavourite());
            mEventDetails.setOutfitName(mOutfit.getTitle());
            mEventDetails.setOutfitId(mOutfit.getId());
        }

        req = checkinToHttpRequest(mEventDetails, req);
        // The outfit's tags are appended to the same request after the check-in fields.
        req = OutfitModel.tagsToHttpRequest(mOutfit, req);

        try {
            mNetworkHelper.loadURLString(req, StyliticsCommon.Services.CHECKINS.id);
        } catch (MalformedURLException e) {
            onConnectionFailed(null, StyliticsCommon.Services.CHECKINS.id, null);
        }
    }

    /**
     * Copies the check-in fields into form parameters on the given request and returns it; each
     * item id is added as its own "item_ids[]" entry, so three ids give three entries.
     */
    private HttpRequest checkinToHttpRequest(EventDetailsModel checkin, HttpRequest request) {
        for (Long id : checkin.getItemIds()) {
            request.setParameter("item_ids[]", id);
        }

        // The date is sent as year-month-day digits in the default locale, or null when no date is
        // set.
        request.setParameter("date", checkin.getDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd", StyliticsCommon.DEFAULT_LOCALE).format(checkin.getDate()));
        request.setParameter("outfit[source_app]", "Android");
        request.setParameter("outfit[name]", checkin.getOutfitName());
        request.setParameter("outfit[favorite]", checkin.isOutfitFavorite());
        request.setParameter("outing[occasion]", checkin.getOccasion());
        // People are joined with ", ", e.g. two names give "A, B".
        request.setParameter("outing[with]", Utils.join(checkin.getPeople(), ", "));
        request.setParameter("outing[location]", checkin.getLocation());

        // An id of 0, as for a model made from item ids alone, is left out so no existing outfit
        // is referenced.
        if(checkin.getOutfitId() > 0) {
            request.setParameter("outfit[id]", checkin.getOutfitId());
        }

        return request;
    }

    @Override
    public void onJSONReceived(JSONObject jsonObj, Integer serviceID, Object tag) {
        // For a check-in reply the loading view stays up, because a second request for that
        // check-in follows.
        if (serviceID != StyliticsCommon.Services.CHECKINS.id) {
            hideLoading();
        }

        if (serviceID == StyliticsCommon.Services.USER_OUTFITS.id) { //edit outfit completed
            try {
                // The reply is stored as the outfit; observers are then told the outfit table
                // changed before leaving.
                mDbHelper.saveOutfit(false, jsonObj, new Date());

                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("outfit", DbChangeMessage.ACTION.Update, null));

                // Navigation happens only after a successful save; on a parse error the user stays
                // here with a toast.
                startActivity();

            } catch (JSONException e1) {
                e1.printStackTrace();
                Toast.makeText(OutfitCreate_EditActivity.this, getString(R.string.error_editing), Toast.LENGTH_SHORT).show();
            }

        }
        else if (serviceID == REQUEST_CRATE_OUTFIT) { //create outfit completed
            try {
                mDbHelper.saveOutfit(false, jsonObj, new Date());

                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("outfit", DbChangeMessage.ACTION.Insert, null));

                startActivity();

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(OutfitCreate_EditActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
            }

        }
        else if (serviceID == StyliticsCommon.Services.CHECKINS.id) { //post checkin done
            try {
                // The check-in reply nests the outfit under "outfit"; it is saved with the first
                // flag true, unlike the plain outfit replies.
                mDbHelper.saveOutfit(true, jsonObj.getJSONObject("outfit"), new Date());

                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("outfit", DbChangeMessage.ACTION.Insert, null));

                // A missing "checkin_id" throws JSONException and ends the flow with a failure
                // toast.
                String strID = jsonObj.getString("checkin_id");

                //getting the checkin_image_url from checkin POST service
                lastCheckinImageUrl = (jsonObj.has("collage_image_url"))? jsonObj.getString("collage_image_url") : "";

                HttpRequest req = new HttpRequest(StyliticsCommon.Services.CHECKINS.url + "/" + strID);
                req.setMethod(HttpRequest.REQUEST_METHOD.GET);
                req.setParameter("auth_token", mApplication.getUserToken());
                // Fetches the full check-in; its reply arrives under REQUEST_SINGLE_CHECKIN.
                mNetworkHelper.loadURLString(req, REQUEST_SINGLE_CHECKIN);
            } catch (JSONException e1) {
                e1.printStackTrace();
                hideLoading();
                Toast.makeText(OutfitCreate_EditActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
            } catch (MalformedURLException e1) {
                // On this exception the loading view is left as it is and no message is shown.
                e1.printStackTrace();
            }
        }
        else if (serviceID == REQUEST_SINGLE_CHECKIN) { //get single checkin done
            hideLoading();
            try {
                // The collage URL from the POST fills in a missing image URL, then is cleared so
                // it is used once.
                if(!jsonObj.has("image_url") && lastCheckinImageUrl != null && !"".equals(lastCheckinImageUrl)) {
                    jsonObj.put("image_url", lastCheckinImageUrl);
                    lastCheckinImageUrl = "";
                }

                // If saving the event fails the user stays here with a message; observers are
                // notified either way.
                boolean result = mDbHelper.saveEvent(jsonObj, false);

                if (result) {
                    startActivity();
                }

                else {
                    Toast.makeText(this, "Outfit not added to calendar", Toast.LENGTH_LONG).show();
                }

                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage("event", DbChangeMessage.ACTION.Insert, null));

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Call when create/edit of outfit is done.
     */
    private void startActivity() {
        hideSoftKeyboard();

        // A set event date means the outfit went to the calendar, so the calendar opens on that
        // day; CLEAR_TOP with SINGLE_TOP reuses an existing calendar activity instead of stacking
        // a new one.
        if(mEventDetails.getDate() != null) {
            Intent i = new Intent(this, CalendarActivity2.class);
            i.putExtra("date", mSelDate);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        else {
            startSingleActivity(ClosetOutfitsActivity2.class);
        }
        // This screen always closes after navigating.
        finish();
    }

    @Override
    public void onConnectionFailed(AsyncURLConnectionResult result, Integer serviceID, Object tag) {
        // The shared handler in the base class gets the first chance; only when it returns false
        // is the generic failure toast shown.
        if (!processGeneralNetworkError(result, serviceID, tag)) {
            hideLoading();
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void onAddToCalendarClick(View v) {
        Intent i = new Intent(this, CalendarActivity2.class);
        // Opens the calendar in picker mode; the chosen day comes back in onActivityResult.
        i.putExtra("mode", CalendarActivity2.MODE_PICKER);
        startActivityForResult(i, PICK_CALENDAR_DATE_REQUEST);
    }

    private void updateUIDateSelected() {
        findViewById(R.id.delete).setVisibility(View.VISIBLE);

        mBtnConfirm.setText(R.string.save_outfit_to_calendar);

        // Shows the chosen day on the calendar button, e.g. day of month 22 in an English locale
        // reads as the upper-case weekday, a comma, the upper-case month and "22" followed by
        // Utils.ordinalSufix(22); the button is then made unclickable until the date is removed.
        mAddToCalendar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rect_round_dark_gray));
        Calendar cal = Calendar.getInstance(StyliticsCommon.DEFAULT_LOCALE);
        cal.setTime(mSelDate);
        String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, StyliticsCommon.DEFAULT_LOCALE);
        String dowName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, StyliticsCommon.DEFAULT_LOCALE);
        int dom = cal.get(Calendar.DATE);
        mAddToCalendar.setText(dowName.toUpperCase(StyliticsCommon.DEFAULT_LOCALE) + ", " + monthName.toUpperCase(StyliticsCommon.DEFAULT_LOCALE) + " " + dom + Utils.ordinalSufix(dom));
        mAddToCalendar.setClickable(false);


        // A fresh event model is made each time, so only the new date is kept from a previous
        // selection.
        mEventDetails = new EventDetailsModel();
        mEventDetails.setDate(mSelDate);

        setOutfitsTagByForecast();
    }

    /**
     * Add weather and temperature tags, taken from the forecast for the selected date, to the outfit tags.
     */
    public void setOutfitsTagByForecast() {
        // Needs both a date and loaded forecasts; forecasts are looked up by the date's hash key,
        // and with no entry nothing changes.
        if(mSelDate != null && mApplication.getForecasts() != null) {
            ForecastModel forecast = mApplication.getForecasts().get(ForecastModel.dateToHashKeyString(mSelDate));

            if(forecast != null) {
                String tmpTag = OutfitFilterBar.weatherTagFromForecast(forecast);
                // A forecast tag already among the initial tags, ignoring case, is not added
                // again; otherwise the list is reset to the initial tags before adding, so picking
                // another day replaces the earlier forecast tag rather than stacking it.
                if(!TextUtils.isEmpty(tmpTag) && !containsIgnoreCase(tmpTag, mInitialWeatherTags)) {
                    //Reset weather tags to the initial ones before adding the forecast tag.
                    mOutfit.getWeatherTags().clear();
                    mOutfit.getWeatherTags().addAll(mInitialWeatherTags);
                    mOutfit.getWeatherTags().add(tmpTag);
                }

                // The temperature tag depends on the user's unit setting.
                tmpTag = OutfitFilterBar.temperatureTagFromForecast(forecast, mApplication.getUnits());
                if(!TextUtils.isEmpty(tmpTag) && !containsIgnoreCase(tmpTag, mInitialTempTags)) {
                    //Reset temperature tags to the initial ones before adding the forecast tag.
                    mOutfit.getTemperatureTags().clear();
                    mOutfit.getTemperatureTags().addAll(mInitialTempTags);
                    mOutfit.getTemperatureTags().add(tmpTag);
                }

                // Redraws the tag rows so the new tags show.
                updateOutfitsTagContainer();
            }
        }
    }


    /**
     * @return true if the list contains the value, ignoring case
     */
    private static boolean containsIgnoreCase(String value, ArrayList<String> checkList) {
        // Linear scan; an empty list gives false, e.g. "Rainy" matches "rainy".
        for (String str : checkList) {
            if(str.equalsIgnoreCase(value)) //compare ignoring case
                return true;
        }
        return false;
    }


    /**
     * Clear the selected calendar date.
     */
    public void onRemoveFromCalendarClicked(View btnDeleteDate) {
        // Clears only the event date; mSelDate and any forecast tags already added to the outfit
        // remain.
        btnDeleteDate.setVisibility(View.GONE);
        mEventDetails.setDate(null);
        mAddToCalendar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rect_round_gray_selector));
        mAddToCalendar.setText(R.string.add_to_calendar);
        mAddToCalendar.setClickable(true);

        // The button text goes back to the wording for the current mode.
        if(isEditOutfitMode) {
            mBtnConfirm.setText(R.string.save_outfit);
        }
        else {
            mBtnConfirm.setText(R.string.save_as_outfit_idea);
        }
    }

    public void onConfirmButtonClick(View btnConfirm) {
        // Edit mode was fixed by init; each branch then checks the event date to pick the check-in
        // path.
        if (isEditOutfitMode) {
            processEditOutfit();
        } else {
            processCreateOutfit();
        }
    }

    /**
     * Get selected outfit from the local database.
     *
     * @param idOutfit The outfit identifier
     * @param idUser The user identifier
     */
    private OutfitModel getOutfitFromDb(long idOutfit, long idUser) {
        // Matching on both id and user id means another user's outfit is not loaded; null when no
        // row matches.
        OutfitModel model = mDbHelper.selectOutfit("_id= ? AND user_id = ?", new String[]{"" + idOutfit, "" + idUser});

        if (model != null) {
            // Fills the outfit model through selectOutfitNomenclatures before returning it.
            model = mDbHelper.selectOutfitNomenclatures(model);
        }

        return model;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current date and display unchanged.
        if (requestCode == PICK_CALENDAR_DATE_REQUEST && resultCode == RESULT_OK) {
            mSelDate = (Date) data.getSerializableExtra("date");
            updateUIDateSelected();
        }
    }
}
