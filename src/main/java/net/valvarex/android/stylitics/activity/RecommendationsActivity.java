/*
 * Shows the logged-in user's shop recommendations in a filterable list and keeps them in step with
 * the web service. LoadDataTask reads recommendations from the local database and populateData
 * filters them through the outfit filter bar. onThreadDataReceived replaces them with a streamed
 * download, rewriting the database inside one transaction before reloading. User refinement tags
 * and their option list are cached as JSON in the general cache table, fetched or posted through
 * NetworkHelper and routed by service id in onJSONReceived; a changed refinement triggers a fresh
 * recommendations download. Alongside this the activity registers push and analytics, watches
 * location to start the forecast service and post the position, and shows a one-time avatar
 * reminder and not-yet-seen announcements.
 */
package net.valvarex.android.stylitics.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;

import net.valvarex.android.stylitics.Constants;
import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.adapter.ComplexListAdapter;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.RecommendationItem;
import net.valvarex.android.stylitics.custom.FilterBarTab;
import net.valvarex.android.stylitics.custom.GestureSwipeRefreshLayout;
import net.valvarex.android.stylitics.custom.OutfitFilterBar;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.custom.RefineBar;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.AnnouncementModel;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.GeneralSettingsModel;
import net.valvarex.android.stylitics.data.model.RecommendationModel;
import net.valvarex.android.stylitics.data.model.UserRefinementModel;
import net.valvarex.android.stylitics.fragment.DialogAnnouncementFragment;
import net.valvarex.android.stylitics.fragment.DialogAvatarRemainderFragment;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.service.ForecastService;
import net.valvarex.android.stylitics.service.LoaderService;
import net.valvarex.android.stylitics.util.GCMHelper;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.MixpanelTracker;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for NetworkHelper JSON and raw-thread replies, for list item clicks
 * from ComplexListAdapter and for the refine bar's save action. Each request passes a distinct
 * service id so one callback method can tell the replies apart.
 */
public class RecommendationsActivity extends BaseActivity implements NetworkHelper.NetworkHelperCallbacks, NetworkHelper.NetworkHelperThreadCallbacks, ComplexListAdapter.ComplexListCallbacks, RefineBar.RefineBarCallbacks {

    /**
     * View type given to each RecommendationItem built in populateData.
     */
    private static final int VIEW_TYPE_RECOMMENDATION = 0;

    private TextView mTvEmpty;
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Full unfiltered recommendations read from the database. populateData derives the visible
     * rows from it, and emptyCheck uses its size to tell "none at all" from "none after
     * filtering".
     */
    private ArrayList<RecommendationModel> mRecommendations = new ArrayList<>();
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place so the adapter keeps
     * the same instance.
     */
    private ArrayList<IComplexListItem> mComplexItems = new ArrayList<>();
    private Location mLastLocation;
    /**
     * Created in onConnected; requestLocation does nothing while it is null.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    private ComplexListAdapter mAdapter;
    /**
     * Created with the activity, so posted runnables run on the main thread; background code uses
     * it to reach the views.
     */
    private Handler mHandler = new Handler();
    private MixpanelAPI mMixpanel;
    private DisplayImageOptions mImageOptions = ImageLoaderHelper.getDisplayOptionsRGB565(R.drawable.empty_item_big);
    private RefineBar mRefineBar;
    /**
     * Starts as a blank model until the cache or the server supplies one. onJSONReceived compares
     * new replies against it to detect changes.
     */
    private UserRefinementModel mUserRefinementModel = new UserRefinementModel();
    private ArrayList<String> mRefinementOptions = new ArrayList<>();
    private OutfitFilterBar mFilterBar;
    /**
     * Service id for posting refinements. The callbacks compare it against StyliticsCommon service
     * ids, so it must stay distinct from them.
     */
    private final int REQUEST_SEND_REFINEMENT = 500;
    /**
     * Static, so the two-minute throttle in loadRefinements holds across recreated instances of
     * this activity.
     */
    private static long sLastRefinementsRequestTime = 0;
    /**
     * Set once a logged-in instance finishes onCreate and cleared only when an instance is
     * finishing in onPause; read through getHomeLoaded.
     */
    private static boolean mHomeLoaded = false;
    private NetworkHelper mNetworkHelper;
    private static final String TAG_DIALOG_ANNOUNCEMENT = "dialog_announcement";
    private ArrayList<AnnouncementModel> mAnnouncementsAll = new ArrayList<>();
    /**
     * True between onResume and onPause; announcement dialogs are only shown while it is set.
     */
    private boolean mInForeground = false;
    /**
     * Time of the last announcements request. Zero means none yet for this instance, and onResume
     * uses that to delay the first load by three seconds.
     */
    private long mAnnouncementRefreshTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.valvarex.android.stylitics.R.layout.layout_main_overlap_content);
        initContent(net.valvarex.android.stylitics.R.layout.activity_closet_outfits);
        mInForeground = true;

        if (mApplication.isLoggedIn()) {
            // The client is built here but connected in onStart; onConnected then sets up the
            // location request.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(gacConnectionCallbacks)
                    .addOnConnectionFailedListener(gacConnectionFailedListener)
                    .build();

            initGCMAndMixpanel();
            startService(LoaderService.getBgSyncServiceIntent(this));
            // check if we have pending notifications from the GCM
            checkAndRedirectToActivity();
            // show dialog for reminder to add avatar if it's not set.
            showAvatarReminderDelayedDialog();

            // Local reminders are scheduled only when neither alarm is already pending, so
            // repeated launches do not reset them.
            if (!ReminderManager.isAlarmUp("reminder_outfit", getApplicationContext()) &&
                    !ReminderManager.isAlarmUp("reminder_item", getApplicationContext()))
                ReminderManager.setLocalReminders(getApplicationContext());
            mHomeLoaded = true;
            init();
        }
    }


    /**
     * Wires the title bar, pull-to-refresh, list, filter bar and refine bar, then restores cached
     * refinements and starts the first loads. It must run after initContent so that findViewById
     * can find these views.
     */
    private void init() {
        mNetworkHelper = new NetworkHelper(this);
        mTitleBar.setTitle("Shop");

        mTitleBar.getBackView().setImageDrawable(getResources().getDrawable(R.drawable.icn_menu));
        mTitleBar.showBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecommendationsActivity.this.toggleResideMenu();
            }
        });

        mTitleBar.showAction(refineButtonOnClickListener, "refine");
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        GestureSwipeRefreshLayout.initDefaultsBigHeight(mRefreshLayout);
        mRefreshLayout.setOnRefreshListener(refreshListener);
        // The empty-state view is a PlusTextView in the layout, held here as a plain TextView.
        mTvEmpty = (PlusTextView) findViewById(android.R.id.empty);
        mTvEmpty.setText(getString(R.string.no_outfits));
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setSelector(getResources().getDrawable(android.R.color.transparent));
        mAdapter = new ComplexListAdapter(this, mComplexItems, 1);
        mListView.setAdapter(mAdapter);

        // Top padding is the title bar height plus the search container height, so the first row
        // is pushed below both.
        mListView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.titlebar_height) + getResources().getDimensionPixelSize(R.dimen.search_container_height), 0, 0);


        //init Filter Bar
        mFilterBar = (OutfitFilterBar) findViewById(R.id.filterbar);
        mFilterBar.setEventsEntriesContainer((ListView) findViewById(R.id.filter_bar_lv_events_container), (FrameLayout) findViewById(R.id.filter_bar_lv_events_wrap), findViewById(R.id.filterbar_close));
        // Applying a filter rebuilds the rows from mRecommendations without reloading anything,
        // then updates the empty state and reports which filters are active.
        mFilterBar.setDelegate(new OutfitFilterBar.FilterBarCallbacks() {
            @Override
            public void onApplyFilter(FilterBarTab selectedTab) {
                populateData();
                emptyCheck();
                checkIfFilterIsApplied();
            }
        });

        //init refinements
        GeneralCacheModel refinementCache = GeneralCacheModel.selectCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_refinement");
        // The cached refinement is used only if its value parses to a JSON object; otherwise the
        // blank model stays.
        if (refinementCache.valueToJsonObject() != null) {
            mUserRefinementModel = UserRefinementModel.fromJson(refinementCache.valueToJsonObject());
        }
        //init refinement options
        GeneralCacheModel optionsCache = GeneralCacheModel.selectCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_refinement_options");
        // Cached options fill the bar at once, even when a reload is started just below.
        mRefinementOptions = getRefinementOptions(optionsCache.getValue());
        // Options are refetched when no options row is cached (id 0), when the refinement cache
        // has no update date, or when that date plus three days is already past. For example, a
        // refinement cached on day 1 at noon triggers a reload from just after noon on day 4.
        if (optionsCache.getId() == 0 || refinementCache.getUpdateDate() == null || Utils.addDays(refinementCache.getUpdateDate(), 3).compareTo(new Date()) < 0) {
            //reload options from WS
            loadRefinementOptions();
        }
        mRefineBar = (RefineBar) findViewById(R.id.refine_bar);
        mRefineBar.setDelegate(this);
        // The selection is the tag list for the logged user's gender; the options follow on the
        // next call.
        mRefineBar.setSelectedOptions(mUserRefinementModel.getGenderSpecificTags(mApplication.getLoggedUser()));
        mRefineBar.setOptions(mRefinementOptions);

        // load data from db
        new LoadDataTask(true).execute();

        //Load refinements
        loadRefinements(true);
    }

    /**
     * Turns a JSON array string into a list of its strings. Null or empty input gives an empty
     * list, and on a parse error the strings read before it are kept. For example ["a","b"] yields
     * a and b.
     */
    private ArrayList<String> getRefinementOptions(String optionsJson) {
        ArrayList<String> refinementOptions = new ArrayList<>();
        if (!TextUtils.isEmpty(optionsJson)) {
            try {
                JSONArray jsonArray = new JSONArray(optionsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    refinementOptions.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return refinementOptions;
    }

    /**
     * Visibility decides the direction, so the title-bar action and the back key share this
     * toggle.
     */
    private void toggleRefineBar() {
        if (mRefineBar.getVisibility() == View.VISIBLE) {
            mRefineBar.hide();
        } else {
            mRefineBar.show();
        }
    }

    /**
     * Sets the thread delegate and skips JSON callbacks, so the raw response bytes go to
     * onThreadDataReceived for streamed parsing instead of to onJSONReceived.
     */
    private void loadRecommendations() {
        NetworkHelper nh = new NetworkHelper(this);
        nh.setThreadDelegate(this);
        nh.setSkipJSONReceived(true);
        final HttpRequest request = new HttpRequest(StyliticsCommon.Services.RECOMMENDATIONS.url).setParameter("auth_token", mApplication.getLoginData().getToken());
        try {
            nh.loadURLString(request, StyliticsCommon.Services.RECOMMENDATIONS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * With damping, a request goes out only if at least 120,000 ms have passed since the last one
     * from any instance. A call 90 seconds after the previous one is dropped, while the first call
     * in the process always passes because the stored time starts at zero. Pull-to-refresh passes
     * false to skip the check.
     */
    private void loadRefinements(boolean useDamping) {
        if (!useDamping || (System.currentTimeMillis() - sLastRefinementsRequestTime) >= (60 * 2 * 1000)) {
            // The timestamp is taken before the request is sent, so even a failed request holds
            // off the next damped one.
            sLastRefinementsRequestTime = System.currentTimeMillis();
            final HttpRequest request = new HttpRequest(StyliticsCommon.Services.REFINEMENT.url).setParameter("auth_token", mApplication.getLoginData().getToken());
            try {
                new NetworkHelper(this).loadURLString(request, StyliticsCommon.Services.REFINEMENT.id);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply lands in onJSONReceived, which replaces the bar's options and caches the raw array
     * string.
     */
    private void loadRefinementOptions() {
        final HttpRequest request = new HttpRequest(StyliticsCommon.Services.REFINEMENT_OPTIONS.url).setParameter("auth_token", mApplication.getLoginData().getToken());
        try {
            new NetworkHelper(this).loadURLString(request, StyliticsCommon.Services.REFINEMENT_OPTIONS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the given model's tags as repeated form fields, with one setParameter call per tag. A
     * gender whose list is null is left out. An empty list sends a single empty value so the
     * request still carries that field.
     */
    private void sendRefinements(UserRefinementModel refinementModel) {
        final HttpRequest request = new HttpRequest(StyliticsCommon.Services.REFINEMENT.url).setParameter("auth_token", mApplication.getLoginData().getToken());
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);

        if (refinementModel.getFemaleRefinementTags() != null) {
            if (refinementModel.getFemaleRefinementTags().size() > 0) {
                for (String femaleTag : refinementModel.getFemaleRefinementTags()) {
                    request.setParameter("female_refinement_tags[]", femaleTag);
                }
            } else {
                request.setParameter("female_refinement_tags[]", "");
            }
        }
        if (refinementModel.getMaleRefinementTags() != null) {
            if (refinementModel.getMaleRefinementTags().size() > 0) {
                for (String maleTag : refinementModel.getMaleRefinementTags()) {
                    request.setParameter("male_refinement_tags[]", maleTag);
                }
            } else {
                request.setParameter("male_refinement_tags[]", "");
            }
        }

        try {
            // Uses the local REQUEST_SEND_REFINEMENT id, so the reply goes to its own branch in
            // onJSONReceived rather than to the fetch branch.
            new NetworkHelper(this).loadURLString(request, REQUEST_SEND_REFINEMENT);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
        if (serviceId == StyliticsCommon.Services.REFINEMENT.id) {
            UserRefinementModel oldUserRefinement = mUserRefinementModel;
            mUserRefinementModel = UserRefinementModel.fromJson(object);
            mRefineBar.setSelectedOptions(mUserRefinementModel.getGenderSpecificTags(mApplication.getLoggedUser()));
            // Recommendations are reloaded only when the update time differs and the previous
            // model had a positive id, so a fetch that replaces a blank model does not trigger a
            // download.
            if (!mUserRefinementModel.getUpdatedAt().equals(oldUserRefinement.getUpdatedAt()) && oldUserRefinement.getId() > 0) {
                //refinements changed
                loadRecommendations();
            }
            GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_refinement", object.toString());
        } else if (serviceId == REQUEST_SEND_REFINEMENT) {
            // After a successful post, the returned model is adopted and recommendations are
            // reloaded unconditionally.
            mUserRefinementModel = UserRefinementModel.fromJson(object);
            mRefineBar.setSelectedOptions(mUserRefinementModel.getGenderSpecificTags(mApplication.getLoggedUser()));
            loadRecommendations();
            GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_refinement", object.toString());
        } else if (serviceId == StyliticsCommon.Services.REFINEMENT_OPTIONS.id) {
            try {
                // The options arrive as a string under data, which getRefinementOptions parses and
                // the cache stores unchanged. A missing key throws JSONException and leaves the
                // current options in place.
                String strRefinementOptions = object.getString("data");
                mRefinementOptions = getRefinementOptions(strRefinementOptions);
                mRefineBar.setOptions(mRefinementOptions);
                // The selection is reapplied after the options are replaced.
                mRefineBar.setSelectedOptions(mUserRefinementModel.getGenderSpecificTags(mApplication.getLoggedUser()));
                GeneralCacheModel.saveCache(mDbHelper, mApplication.getLoginData().getUserId(), "key_user_refinement_options", strRefinementOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionFailed(final AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
        if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
            if (serviceId == StyliticsCommon.Services.RECOMMENDATIONS.id) {
                mRefreshLayout.setRefreshing(false);
                emptyCheck();
            } else if (serviceId == REQUEST_SEND_REFINEMENT) {
                mRefreshLayout.setRefreshing(false);
                emptyCheck();
            } else if (serviceId == StyliticsCommon.Services.REFINEMENT_OPTIONS.id) {
                Toast.makeText(getApplicationContext(), "Error getting Refinement Options", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onThreadDataReceived(ByteArrayBuffer byteBuffer, Integer serviceId, final Object tag) {
        if (serviceId == StyliticsCommon.Services.RECOMMENDATIONS.id) {
            boolean loaded = false;
            try {
                mDbHelper.getDb().beginTransaction();
                mDbHelper.deleteRecommendations(mApplication.getLoginData().getUserId());

                ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
                JsonFactory factory = JacksonHelper.getMappingFactory();
                JsonParser jp = factory.createParser(byteBuffer.toByteArray());

                JsonToken current;

                current = jp.nextToken();
                // A root that is not an array returns early; the finally block still ends the
                // transaction and, with loaded false, clears the spinner.
                if (current != JsonToken.START_ARRAY) {
                    System.out.println("Error: root should be array: quiting.");
                    return;
                }

                ArrayList<RecommendationModel> recommendations = new ArrayList<>();

                // Each call to nextToken moves the parser to the next element's start, and
                // readValue consumes that one object. Elements are read one at a time instead of
                // the whole response being parsed as a single tree.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    JSONObject obj = mapper.readValue(jp, JSONObject.class);
                    recommendations.add(RecommendationModel.fromJson(obj, false));
                    // Each element is kept both as a model and as a stored row for this user.
                    mDbHelper.saveRecommendation(obj, mApplication.getLoginData().getUserId(), false);
                }
                jp.close(); // ensure resources get cleaned up timely and properly
                System.out.println("------- received recommendations size: " + recommendations.size());
                // The reload runs on the main thread through mHandler. LoadDataTask(false) shows
                // whatever the database now holds and never starts another download.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new LoadDataTask(false).execute();
                        mRefreshLayout.setRefreshing(false);
                    }
                });

                mDbHelper.getDb().setTransactionSuccessful();
                loaded = true;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            } finally {
                mDbHelper.getDb().endTransaction();
                // Every failure path leaves loaded false, so the spinner is stopped and the empty
                // state shown on the main thread.
                if (!loaded) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.setRefreshing(false);
                            emptyCheck();
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps only the recommendations that match the filter bar's current selection, wraps each in
     * a RecommendationItem and refreshes the adapter; mRecommendations itself is not changed.
     */
    protected void populateData() {
        mComplexItems.clear();
        ArrayList<RecommendationModel> recomendations = new ArrayList<>();
        for (RecommendationModel recommendation : mRecommendations) {
            if (OutfitFilterBar.matchOutfitFilter(mFilterBar, recommendation)) {
                recomendations.add(recommendation);
            }
        }

        for (RecommendationModel model : recomendations) {
            final RecommendationItem tmpItem = new RecommendationItem(VIEW_TYPE_RECOMMENDATION, model, mImageOptions, this, false);
            mComplexItems.add(tmpItem);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Counts adapter rows, not mRecommendations, to decide visibility. When no rows show, the text
     * reads "No recommendations" if none were loaded at all, or the no-results string if the
     * filter removed them all.
     */
    protected void emptyCheck() {
        int listSize = 0;
        // A missing list or adapter counts as zero rows.
        if (mListView != null && mListView.getAdapter() != null) {
            listSize = mListView.getAdapter().getCount();
        }

        if (listSize == 0) {
            String emptyText = (mRecommendations.size() == 0) ? "No recommendations" : getString(R.string.no_results);
            mTvEmpty.setText(emptyText);
            mTvEmpty.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mTvEmpty.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports to analytics which of the three filters are active: each sends 0 when its first
     * selected value is "all" in any case, and 1 otherwise. Each selected list must hold at least
     * one entry, since get(0) is read without a check.
     */
    private void checkIfFilterIsApplied() {
        String filterEvents = (String) (mFilterBar.getSelectedEvent().get(0)).getValue();
        String filterTemp = (String) (mFilterBar.getSelectedTemp().get(0)).getValue();
        String filterWeather = (String) (mFilterBar.getSelectedWeather().get(0)).getValue();

        ArrayList<NameValuePair> mixPanelProps = new ArrayList<>();

        mixPanelProps.add(new BasicNameValuePair("Occasion", filterEvents.equalsIgnoreCase("all") ? "0" : "1"));
        mixPanelProps.add(new BasicNameValuePair("Temperature", filterTemp.equalsIgnoreCase("all") ? "0" : "1"));
        mixPanelProps.add(new BasicNameValuePair("Weather", filterWeather.equalsIgnoreCase("all") ? "0" : "1"));

        MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Recommendations applied filter", mixPanelProps);
    }

    /**
     * A manual refresh refetches options, recommendations and refinements, and the refinements
     * fetch bypasses the two-minute damping.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadRefinementOptions();
            loadRecommendations();
            loadRefinements(false);
        }
    };

    private View.OnClickListener refineButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRefineBar();
        }
    };


    @Override
    public void onComplexListItemClick(View v, IComplexListItem complexListItem) {
        if (complexListItem instanceof RecommendationItem) {
            RecommendationModel recommendationModel = ((RecommendationItem) complexListItem).getRecommendation();
            switch (v.getId()) {
                case R.id.image:
                    Intent intent = new Intent(RecommendationsActivity.this, RecommendationDetailsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("outfit_id", recommendationModel.getId());
                    startActivity(intent);
                    break;
                case R.id.text1:
                case R.id.image_profile:
                    Intent intentU = new Intent(RecommendationsActivity.this, PublicClosetItemsActivity2.class);
                    intentU.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentU.putExtra("user_id", recommendationModel.getUserId());
                    RecommendationsActivity.this.startActivity(intentU);
                    break;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DbChangeMessage && mApplication.getLoginData().getUserId() > 0) {
            DbChangeMessage dbMessage = (DbChangeMessage) data;
            if (dbMessage.getTableName().equals("recommendation")) {
                setForceRefreshData(true);
            } else if (dbMessage.getTableName().equals(ProfileBasicActivity.class.getSimpleName())) {
                setForceRefreshData(true);
                // reload refinement options
                loadRefinementOptions();
            }
        }
    }

    @Override
    public void refreshData() {
        if (mApplication.isLoggedIn()) {
            new LoadDataTask(false).execute();
        }
    }


    /**
     * Applies the spinner state after 600 ms. Every call uses the same delay, so a later call
     * still lands after an earlier one and a true from onPreExecute cannot overwrite the false
     * that follows it.
     */
    private void setRefreshingIndicator(final boolean refreshing) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(refreshing);
            }
        }, 600);
    }


    /**
     * Reads this user's recommendations on a background thread and hands them to the main thread
     * through mHandler.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * When true and the database has no rows, a download starts instead of an empty list being
         * shown. Reloads after a download pass false, so an empty result cannot start another
         * download.
         */
        private boolean mLoadFromWsIfEmpty = true;

        public LoadDataTask(boolean loadFromWsIfEmpty) {
            mLoadFromWsIfEmpty = loadFromWsIfEmpty;
        }

        protected void onPreExecute() {
            setRefreshingIndicator(true);
        }

        protected Void doInBackground(Void... params) {
            // Rows are filtered by for_user_id and ordered by DATETIME(created_at), newest first.
            final ArrayList<RecommendationModel> recommendations = mDbHelper.selectRecommendations(new String[]{"*"}, "for_user_id = ? ", new String[]{mApplication.getLoginData().getUserId() + ""}, null, null, "DATETIME(created_at) DESC", null, false);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // In the download case the spinner stays on until onThreadDataReceived or
                    // onConnectionFailed clears it.
                    if (recommendations.size() == 0 && mLoadFromWsIfEmpty) {
                        mRecommendations.clear();
                        loadRecommendations();
                    } else {
                        mRecommendations.clear();
                        mRecommendations.addAll(recommendations);
                        populateData();
                        emptyCheck();
                        setRefreshingIndicator(false);
                    }
                }
            });
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        if (mRefineBar.getVisibility() == View.VISIBLE) {
            toggleRefineBar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveClick(ArrayList<String> selectedOccasions, boolean changed) {
        if (changed) {
            UserRefinementModel refinement = new UserRefinementModel();
            refinement.getGenderSpecificTags(mApplication.getLoggedUser()).addAll(selectedOccasions);

            mRefreshLayout.setRefreshing(true);
            sendRefinements(refinement);
        }
        mRefineBar.hide();
    }


    /**
     * Posted through mHandler so the pending push notification is processed after the current
     * lifecycle call returns. Clearing it afterwards keeps onCreate and onNewIntent from handling
     * the same notification twice.
     */
    private void checkAndRedirectToActivity() {
        if (mApplication.getNotificationToProcess() != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationsActivity.processNotification(RecommendationsActivity.this, mApplication.getNotificationToProcess(), mApplication);
                    mApplication.setNotificationToProcess(null);
                }
            });
        }
    }

    /**
     * The Mixpanel instance is created once per activity and flushed in onDestroy. GCM
     * registration runs on every logged-in onCreate with the current auth token.
     */
    private void initGCMAndMixpanel() {
        if (mMixpanel == null) {
            mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        }

        GCMHelper gcmHelper = new GCMHelper(this);
        gcmHelper.register(mApplication.getLoginData().getToken());
    }

    /**
     * Reached when a new intent is delivered to this existing instance instead of creating another
     * one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // check if we have pending notifications from the GCM
        checkAndRedirectToActivity();
    }


    /**
     * Lets other code check whether a logged-in instance has loaded and has not yet finished.
     */
    public static boolean getHomeLoaded() {
        return mHomeLoaded;
    }

    /**
     * Connects the location client each time the activity becomes visible. onStop removes updates
     * and disconnects, so connect and disconnect stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * A user who is no longer logged in goes to the login screen if no token is stored, or to the
     * splash screen if one is, and this activity finishes. Otherwise announcements are loaded, the
     * first time only after a three-second delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
        if (!mApplication.isLoggedIn()) {
            LoginStorageManager loginStorage = new LoginStorageManager(getApplicationContext());
            if (loginStorage.getToken() == null) {
                startActivity(new Intent(this, mApplication.getLoginClass()));
            } else {
                startActivity(new Intent(this, SplashActivity.class));
            }
            finish();
        } else {
            if (mAnnouncementRefreshTime != 0) {
                loadAnnouncement();
            } else {
                //don't show dialog now. loadAnnouncement will be called 3 seconds later
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAnnouncement();
                    }
                }, 3 * 1000);
            }
        }
    }

    /**
     * mHomeLoaded is cleared only when the activity is finishing, not when it is merely covered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mInForeground = false;
        if (isFinishing()) {
            mHomeLoaded = false;
        }
    }

    /**
     * Updates can only be removed while the client is connected, so that call is skipped
     * otherwise; disconnect runs either way.
     */
    @Override
    protected void onStop() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
            }
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Flushes queued analytics events and drops any pending avatar reminder, so that reminder
     * cannot show a dialog after destruction.
     */
    @Override
    protected void onDestroy() {
        if (mMixpanel != null) {
            mMixpanel.flush();
        }
        super.onDestroy();
        stopAvatarReminderDelayedDialog();
    }

    /**
     * Request code Constants.LOCATION_PERMISSION is matched in onRequestPermissionsResult. When the permission is already
     * held, location updates start directly.
     */
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder dialog =  new AlertDialog.Builder(this)
                        .setMessage("Permission to access location is required")
                        .setTitle("Permission required");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(RecommendationsActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                Constants.LOCATION_PERMISSION);
                    }
                });
                AlertDialog dialog1 = dialog.create();
                dialog1.show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        Constants.LOCATION_PERMISSION);
            }
        } else {
            requestLocation();
        }
    }

    /**
     * On a grant for the location request code, requestPermissions runs again; the permission now
     * checks as granted, so control goes straight to requestLocation. A denial or an empty result
     * array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.LOCATION_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
            }
        }
    }

    /**
     * Starts fused location updates only when the client is connected and both the request and the
     * listener exist; otherwise it does nothing.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
    private void requestLocation() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationRequest != null && locationListener != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
        }
    }

    /**
     * Records the location and starts ForecastService with it and a Messenger over
     * handlerForecast, through which the service can send back a message carrying its result code
     * in arg1.
     */
    private void startForecastService(Location location) {
        mLastLocation = location;
        final Intent forecastIntent = new Intent(this, ForecastService.class);
        forecastIntent.putExtra("location", location);
        Messenger messenger = new  Messenger(handlerForecast);
        forecastIntent.putExtra("messenger", messenger);
        startService(forecastIntent);
    }

    /**
     * Posts the latitude and longitude with the auth token. Its own callbacks object keeps the
     * reply out of this activity's onJSONReceived routing.
     */
    private void sendUserLocation(Location location) {
        final HttpRequest request = new HttpRequest(StyliticsCommon.Services.POSITIONS.url)
                .setParameter("auth_token", mApplication.getLoginData().getToken())
                .setParameter("position[latitude]", location.getLatitude())
                .setParameter("position[longitude]", location.getLongitude());
        request.setMethod(HttpRequest.REQUEST_METHOD.POST);
        try {
            NetworkHelper networkHelper = new NetworkHelper(mSendLocationCallbacks);
            networkHelper.loadURLString(request, StyliticsCommon.Services.POSITIONS.id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each new fix both refreshes the forecast and reports the position to the server.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            System.out.println("======= onLocationChanged");
            startForecastService(location);
            sendUserLocation(location);
        }
    };

    GoogleApiClient.ConnectionCallbacks gacConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            System.out.println("======= onConnected");
            if (mLocationRequest == null || mApplication.getForecasts().size() == 0) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                // Low-power updates every 1,800,000 ms (30 minutes), no faster than every 60
                // seconds, and only after the device has moved at least 1000 metres.
                mLocationRequest.setInterval(1800000L);
                mLocationRequest.setFastestInterval(60 * 1000);
                mLocationRequest.setSmallestDisplacement(1000);
                requestPermissions();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    GoogleApiClient.OnConnectionFailedListener gacConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            System.out.println("======= onConnectionFailed");
        }
    };

    private Handler handlerForecast = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The forecast service's result code arrives in arg1.
            int resultCode = msg.arg1;
            if (resultCode == Activity.RESULT_OK) {
                if (mApplication.getForecasts() != null && mApplication.getForecasts().size() > 0) {

                }
            }
        }
    };

    private NetworkHelper.NetworkHelperCallbacks mSendLocationCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        @Override
        public void onJSONReceived(JSONObject jsonObj, Integer serviceId, Object tag) {

        }

        @Override
        public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {

        }
    };


    /**
     * Shows the avatar reminder dialog when the app is in the foreground, the user is logged in
     * and the avatar is still missing; errors while showing the fragment are caught and logged.
     * When the app is in the background or logged out, it calls showAvatarReminderDelayedDialog
     * again, which only reschedules while the stored flag still reads isNotShown.
     */
    Runnable mAvatarReminderRunnable = new Runnable() {
        public void run() {
            if (!isOnBackground && mApplication.isLoggedIn()) {
                try {
                    if (HelperProfilebar.isMissingAvatar(mApplication.getLoggedUser().getAvatarUrl())) {
                        DialogAvatarRemainderFragment newFragment = DialogAvatarRemainderFragment.newInstance(mApplication.getLoggedUser().getGender());
                        newFragment.show(getSupportFragmentManager(), "dialog_avatar_reminder");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showAvatarReminderDelayedDialog();
            }
        }
    };

    /**
     * Tracks the reminder with a per-user setting. The first call for a user without an avatar
     * stores isNotShown. Later calls, once more than one hour has passed since that setting's
     * update date, schedule the dialog 15 seconds later and store isShown, so it is offered once.
     * For example, 90 minutes gives 5,400,000 ms, which divided by 3,600,000 is 1.5, above the 1.0
     * threshold.
     */
    private void showAvatarReminderDelayedDialog() {
        boolean showAvatarReminder = false;

        if (mApplication.isLoggedIn()) {
            showAvatarReminder = HelperProfilebar.isMissingAvatar(mApplication.getLoggedUser().getAvatarUrl());
            if (showAvatarReminder) {
                GeneralSettingsModel firstLoginDateSettingsModel = new GeneralSettingsModel();
                firstLoginDateSettingsModel = GeneralSettingsModel.selectSetting(mDbHelper, mApplication.getLoggedUser().getId(), "key_first_login_no_profile_picture");
                if (firstLoginDateSettingsModel.getId() > 0) {
                    Date firstLoginDate = firstLoginDateSettingsModel.getUpdateDate();
                    if (firstLoginDate != null) {
                        long differenceInMiliseconds = new Date().getTime() - firstLoginDate.getTime();
                        // A clock set back gives a non-positive difference, which is skipped.
                        if (differenceInMiliseconds > 0 && (differenceInMiliseconds) / (1000.0 * 60 * 60) > 1.0 && firstLoginDateSettingsModel.getValue().equalsIgnoreCase("isNotShown")) {
                            // show alert once, more than 1h after first login, if user did not upload a profile picture
                            mHandler.postDelayed(mAvatarReminderRunnable, 15 * 1000);
                            GeneralSettingsModel.saveSetting(mDbHelper, mApplication.getLoggedUser().getId(), "key_first_login_no_profile_picture", "isShown");
                        }
                    }
                } else {
                    GeneralSettingsModel.saveSetting(mDbHelper, mApplication.getLoggedUser().getId(), "key_first_login_no_profile_picture", "isNotShown");
                }
            }
        }
    }

    /**
     * Cancels a reminder still waiting in mHandler.
     */
    private void stopAvatarReminderDelayedDialog() {
        mHandler.removeCallbacks(mAvatarReminderRunnable);
    }


    /**
     * Shows the announcement in a dialog fragment under a fixed tag. Dismissing or cancelling it
     * records its id as the last one shown for this user, and checkAndShowAnnouncmentDialog uses
     * that id to skip it later. Errors while showing are caught and logged.
     */
    private void showAnnouncementDialog(AnnouncementModel ann) {
        try {
            final DialogAnnouncementFragment announcementDialog = DialogAnnouncementFragment.newInstance(ann);
            announcementDialog.setDelegate(new DialogInterface() {

                @Override
                public void dismiss() {
                    AnnouncementModel.setLastShowId(mDbHelper, mApplication.getLoggedUser().getId(), announcementDialog.getAnnouncement().getId());
                }

                @Override
                public void cancel() {
                    AnnouncementModel.setLastShowId(mDbHelper, mApplication.getLoggedUser().getId(), announcementDialog.getAnnouncement().getId());
                }
            });
            announcementDialog.show(getSupportFragmentManager(), TAG_DIALOG_ANNOUNCEMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks mAnnouncementsAll in sorted order, removing entries whose id is not above the last
     * shown id, then shows and removes the first newer one and stops. With last shown id 5 and ids
     * 3, 5, 7, 9 in that order, 3 and 5 are dropped, 7 is shown and 9 stays for a later call.
     */
    private void checkAndShowAnnouncmentDialog() {
        if (mInForeground) {
            //get last show id
            long lastAnnouncementIdShow = AnnouncementModel.getLastShowId(mDbHelper, mApplication.getLoginData().getUserId());
            for (Iterator<AnnouncementModel> itr = mAnnouncementsAll.iterator(); itr.hasNext(); ) {
                AnnouncementModel announcement = itr.next();
                if (announcement.getId() > lastAnnouncementIdShow) {
                    showAnnouncementDialog(announcement);
                    itr.remove();
                    break;
                } else {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Does nothing while an announcement dialog is attached. With no pending announcements it
     * fetches at most once per 180,000 ms (three minutes); with some left over from an earlier
     * fetch, it shows the next one instead.
     */
    public void loadAnnouncement() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_ANNOUNCEMENT);
        if (frag == null) {
            // check announcement
            if (mAnnouncementsAll.size() == 0 && System.currentTimeMillis() - mAnnouncementRefreshTime > 180000) {
                mAnnouncementRefreshTime = System.currentTimeMillis();
                //Invoke WS call to get AnnouncementInfo
                NetworkHelper networkHelper = new NetworkHelper(mAnnouncmentNetworkCallbacks);
                String URL = StyliticsCommon.Services.ANNOUNCEMENTS.url;
                HttpRequest request = new HttpRequest(URL).setParameter("auth_token", mApplication.getLoginData().getToken());
                request.setMethod(HttpRequest.REQUEST_METHOD.GET);
                try {
                    networkHelper.loadURLString(request, StyliticsCommon.Services.ANNOUNCEMENTS.id);
                } catch (java.net.MalformedURLException e) {
                    e.printStackTrace();
                }
            } else if (mAnnouncementsAll.size() > 0 && mInForeground) {
                checkAndShowAnnouncmentDialog();
            }
        }
    }


    /**
     * Replaces the pending list only when the response holds at least one item. It keeps items
     * with a positive id, sorts them with AnnouncementComparator and shows the next unseen one.
     * Any error, including a missing data array, is caught and logged.
     */
    private NetworkHelper.NetworkHelperCallbacks mAnnouncmentNetworkCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
        public void onJSONReceived(JSONObject jsonObj, Integer serviceId, Object tag) {
            // Parsing is skipped when the database helper or login data is null.
            if (mDbHelper != null && mApplication.getLoginData() != null) {
                try {
                    JSONArray items = jsonObj.getJSONArray("data");
                    if (items.length() > 0) {
                        mAnnouncementsAll.clear();
                        for (int i = 0; i < items.length(); i++) {
                            AnnouncementModel announcement = AnnouncementModel.fromJson(items.getJSONObject(i));
                            if (announcement.getId() > 0) {
                                mAnnouncementsAll.add(announcement);
                            }
                        }
                        Collections.sort(mAnnouncementsAll, new AnnouncementModel.AnnouncementComparator());
                        checkAndShowAnnouncmentDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
            if (!processGeneralNetworkError(resultObj, serviceId, tag)) {
            }
        }
    };
}
