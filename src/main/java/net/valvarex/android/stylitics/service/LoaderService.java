/*
 * Downloads data from the server into the local SQLite database as an IntentService: catalogue
 * tables (placements, styles, colors, brands, retailers, fabrics, patterns), the logged-in user's
 * closet items, outfits, recommendations and saved looks, plus street style and community outfit
 * looks. onHandleIntent copies the intent's flags into instance fields, then runs one or more load
 * methods chosen by the load id. When mSkipIfNotOld is set, a load method may skip the download
 * because the stored data is recent; otherwise it builds an HttpRequest carrying the auth token,
 * runs it blocking, and passes the response to a matching json parser. Each parser streams the
 * JSON with Jackson and saves every element inside one database transaction, returning a
 * LoaderResult. After a successful parse, all loaders except recommendations call clearOldEntries
 * to delete rows whose sync date lags the newest one. Observers hear of results through
 * notifyChange, which posts to the Handler created with the service.
 */
package net.valvarex.android.stylitics.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.BrandModel;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.ColorModel;
import net.valvarex.android.stylitics.data.model.FabricModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.data.model.PatternModel;
import net.valvarex.android.stylitics.data.model.PlacementModel;
import net.valvarex.android.stylitics.data.model.RecommendationModel;
import net.valvarex.android.stylitics.data.model.RetailerModel;
import net.valvarex.android.stylitics.data.model.StyleModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.JacksonHelper;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.network.NetworkHelper;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service provides functions to get data from server to local storage
 */
public class LoaderService extends IntentService {

    // Intent extras
    public static final String EXTRA_REPLACE_MODE = "replace_mode";
    /**
     * Integer extra naming which LOAD_ID_* branch onHandleIntent runs; when it is absent the
     * default 0 matches no case and the intent does nothing.
     */
    public static final String EXTRA_LOAD_WHAT = "load_what";
    public static final String EXTRA_USE_SINCE = "use_since";
    public static final String EXTRA_CONTINUE_ON_FAIL = "stop_on_fail";
    /**
     * When true, every load method first checks the stored sync dates and returns a skipped,
     * successful result instead of downloading if the data is newer than that table's cutoff.
     */
    public static final String EXTRA_SKIP_IF_NOT_OLD = "skip_if_not_old";

    /**
     * Load ids dispatched by onHandleIntent. LOAD_ID_OUTINGS has no case in the switch, so an
     * intent carrying it falls to default and loads nothing.
     */
    public static final int LOAD_ID_PLACEMENTS = 32;
    public static final int LOAD_ID_STYLES = 33;
    public static final int LOAD_ID_COLORS = 34;
    public static final int LOAD_ID_BRANDS = 35;
    public static final int LOAD_ID_RETAILERS = 36;
    public static final int LOAD_ID_FABRICS = 37;
    public static final int LOAD_ID_PATTERNS = 38;
    public static final int LOAD_ID_CLOSET_ITEMS = 39;
    public static final int LOAD_ID_OUTFITS = 40;
    public static final int LOAD_ID_OUTINGS = 41;
    public static final int LOAD_ID_RECOMMENDATIONS = 42;
    public static final int LOAD_ID_SAVED_LOOKS = 43;
    public static final int LOAD_ID_STREET_STYLES = 44;
    public static final int LOAD_ID_COMMUNITY_OUTFITS = 45;
    /**
     * The two composite ids: SYNC_SCREEN runs placements, closet items and outfits with progress
     * and finish notices, SYNC_BG runs every loader in turn without notifying anyone.
     */
    public static final int LOAD_ID_SYNC_SCREEN = 31;
    public static final int LOAD_ID_SYNC_BG = 30;

    /**
     * Negative offsets applied to a reference time. The minutes value is placed into SQLite date
     * modifiers in clearOldEntries, so -2 becomes '-2 minute', meaning rows more than two minutes
     * behind the newest sync date are deleted.
     */
    private static final int MAX_MINS_OLD_TO_DELETE_SHORT = -2;
    /**
     * Freshness cutoff for closet items and outfits: data is reused when the oldest stored row was
     * synced no earlier than this many hours before now.
     */
    private static final int MAX_HOURS_OLD_TO_SYNC_SHORT = -4;
    /**
     * Freshness cutoff for recommendations, saved looks, street styles and community outfits.
     */
    private static final int MAX_HOURS_OLD_TO_SYNC_LONG = -8;
    /**
     * Freshness cutoff for the seven catalogue tables; -10*8 evaluates to -80, so a catalogue
     * synced within the last 80 hours is not downloaded again when skipping is enabled.
     */
    private static final int MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG = -10*8;

    /**
     * Names passed to notifyChange for progress and end-of-sync messages, so observers can tell
     * them apart from the table names used by single loads.
     */
    public static final String NOTIFY_SYNC_FINISH = "sync_finish";
    public static final String NOTIFY_PROGRESS = "progress";

    /**
     * Per-intent state filled at the top of onHandleIntent. IntentService handles intents one at a
     * time on a single worker thread, so these fields are not shared between two loads running at
     * once.
     */
    private StyliticsApplication mApplication;
    private DbDataHelper mDbHelper;
    private MyLoginManager.LoginData mLoginData;
    /**
     * Passed to every save call of the parsers and decides whether SYNC_SCREEN wipes user tables
     * first; it defaults to false when the extra is missing.
     */
    private boolean mReplaceMode;
    /**
     * Only consulted by SYNC_SCREEN; when false, the first failing step ends the sequence with
     * notifyFinish(false).
     */
    private boolean mContinueOnFail;
    /**
     * When true, closet item and outfit loads send a since parameter derived from the oldest
     * stored sync date, which can make the server answer with the partial array form.
     */
    private boolean mUseSince;
    /**
     * Read by every load method; SYNC_BG temporarily forces it false around closet items and
     * outfits.
     */
    private boolean mSkipIfNotOld = false;
    /**
     * Used both as the page_size request parameter and as the divisor that turns total_count into
     * a page count, so the two always agree. Example: total_count 2500 with 1000 per page gives
     * ceil(2.5) = 3 pages.
     */
    private int mPageSize = 1000;
    /**
     * Created when the service object is built, which Android does on the main thread, so
     * runnables posted by notifyChange run on that thread while the loads themselves run on the
     * IntentService worker.
     */
    private Handler mHandler = new Handler();
    /**
     * Sync date given to every closet item saved during one closet item load, across all pages.
     */
    private Date mClosetSyncDate;

    /**
     * Outcome of one load step, posted to observers as the extra of a DbChangeMessage. The
     * constructor sets only success; the other fields are filled by whichever code knows them.
     */
    public static class LoaderResult {
        public int loadId = 0;
        public String message = "";
        public boolean success = false;
        public boolean skipped = false;
        public int progress = 0;
        /**
         * Set by the closet item and outfit parsers from the pagination object; stays 0 for every
         * other parser and for the partial array form, which ends the paging loop after one
         * request.
         */
        public int numPages = 0;
        public LoaderResult(boolean result) {
            success = result;
        }
    }

    /**
     * Call this method to get service Intent to load background data sync
     */
    public static Intent getBgSyncServiceIntent(Context ctx) {
        // Background sync configuration: all loaders, since-based partial requests, saving through
        // the replace path, no early stop, and freshness skipping for everything but closet items
        // and outfits.
        final Intent res = new Intent(ctx, LoaderService.class);
        res.putExtra(EXTRA_LOAD_WHAT, LOAD_ID_SYNC_BG);
        res.putExtra(EXTRA_USE_SINCE, true);
        res.putExtra(EXTRA_REPLACE_MODE, true);
        res.putExtra(EXTRA_CONTINUE_ON_FAIL, true);
        res.putExtra(EXTRA_SKIP_IF_NOT_OLD, true);
        return res;
    }

    /**
     * IntentService needs a name for its worker thread; the no-argument constructor lets Android
     * instantiate the service from the manifest.
     */
    public LoaderService() {
        super("LoaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application, database helper and login data are fetched again for each intent, so a
        // login change between intents is picked up by the next load.
        mApplication = (StyliticsApplication) getApplication();
        mDbHelper = mApplication.getDbHelper();
        mLoginData = mApplication.getLoginData();
        mReplaceMode = intent.getBooleanExtra(EXTRA_REPLACE_MODE, false);
        mUseSince = intent.getBooleanExtra(EXTRA_USE_SINCE, false);
        mContinueOnFail = intent.getBooleanExtra(EXTRA_CONTINUE_ON_FAIL, false);
        mSkipIfNotOld = intent.getBooleanExtra(EXTRA_SKIP_IF_NOT_OLD, false);
        // Branch selection; each case sets loadId on its own result so observers can match the
        // result to the request that caused it.
        final int loadId = intent.getIntExtra(EXTRA_LOAD_WHAT, 0);
        switch (loadId) {
            default:
                break;
            case LOAD_ID_SYNC_SCREEN: {
                // With replace mode off, the screen sync starts from empty user tables and then
                // repopulates them, so a failure part way leaves those tables only partly filled.
                if (!mReplaceMode) {
                    Log.v("----------", "Clear user specific tables!!!");
                    clearDatabaseUserSpecific();
                }
                LoaderResult lr;
                // Progress advances 200, 400, 600 after each step whether or not the step
                // succeeded; only the success check that follows decides whether to continue.
                lr = loadPlacements();
                notifyProgress(200);
                // With mContinueOnFail false a failed step sends notifyFinish(false) and breaks
                // out of the switch, so later steps never run; with it true all three run and the
                // finish notice always reports true.
                if (!lr.success && !mContinueOnFail) {
                    notifyFinish(false);
                    break;
                }
                lr = loadClosetItems();
                notifyProgress(400);
                if (!lr.success && !mContinueOnFail) {
                    notifyFinish(false);
                    break;
                }
                lr = loadOutfits();
                notifyProgress(600);
                if (!lr.success && !mContinueOnFail) {
                    notifyFinish(false);
                    break;
                }
                // Reached only when no step stopped the sequence; observers receive a LoaderResult
                // with success true and no other fields set.
                notifyFinish(true);
                break;
            }
            // Single-table loads: the result goes out under the table name as an Update action,
            // including when the load failed or was skipped, so observers must check success and
            // skipped.
            case LOAD_ID_PLACEMENTS: {
                LoaderResult lr = loadPlacements();
                lr.loadId = loadId;
                notifyChange("placement", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_STYLES: {
                LoaderResult lr = loadStyles();
                lr.loadId = loadId;
                notifyChange("style", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_COLORS: {
                LoaderResult lr = loadColors();
                lr.loadId = loadId;
                notifyChange("color", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_BRANDS: {
                LoaderResult lr = loadBrands();
                lr.loadId = loadId;
                notifyChange("brand", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_RETAILERS: {
                LoaderResult lr = loadRetailers();
                lr.loadId = loadId;
                notifyChange("retailer", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_FABRICS: {
                LoaderResult lr = loadFabrics();
                lr.loadId = loadId;
                notifyChange("fabric", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_PATTERNS: {
                LoaderResult lr = loadPatterns();
                lr.loadId = loadId;
                notifyChange("pattern", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_CLOSET_ITEMS: {
                LoaderResult lr = loadClosetItems();
                lr.loadId = loadId;
                notifyChange("closet_item", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_OUTFITS: {
                LoaderResult lr = loadOutfits();
                lr.loadId = loadId;
                notifyChange("outfit", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_RECOMMENDATIONS: {
                LoaderResult lr = loadRecommendations();
                lr.loadId = loadId;
                notifyChange("recommendation", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_SAVED_LOOKS: {
                LoaderResult lr = loadSavedLooks();
                lr.loadId = loadId;
                notifyChange("look", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            // Street styles, community outfits and saved looks all report under "look" because
            // they share that table; loadId is what tells them apart.
            case LOAD_ID_STREET_STYLES: {
                LoaderResult lr = loadStreetStyles();
                lr.loadId = loadId;
                notifyChange("look", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            case LOAD_ID_COMMUNITY_OUTFITS: {
                LoaderResult lr = loadCommunityOutfits();
                lr.loadId = loadId;
                notifyChange("look", DbChangeMessage.ACTION.Update, lr);
                break;
            }
            // Runs every loader in a fixed order and discards each result, so one failure does not
            // stop the rest and nothing is notified when it ends.
            case LOAD_ID_SYNC_BG: {
                LoaderResult lr;
                lr = loadStreetStyles();
                lr = loadCommunityOutfits();
                lr = loadSavedLooks();
                lr = loadRecommendations();
                lr = loadPlacements();
                lr = loadStyles();
                lr = loadColors();
                lr = loadBrands();
                lr = loadRetailers();
                lr = loadFabrics();
                lr = loadPatterns();
                // These are always synced, regardless of their last sync date
                boolean oldSkipIfOld = mSkipIfNotOld;
                // Closet items and outfits are downloaded even if recent; the caller's value is
                // restored afterwards so the flag is unchanged when the next intent's fields are
                // set.
                mSkipIfNotOld = false;
                lr = loadClosetItems();
                lr = loadOutfits();
                mSkipIfNotOld = oldSkipIfOld;
            }
        }
    }

    /**
     * Check if there is a database, a logged in user and network connection
     */
    public boolean canProcess() {
        // Checked by each parser after the response arrives, so a lost login or network connection
        // makes the parse return a failed result without touching the database.
        return  mApplication.getDbHelper()!=null &&
                mApplication.isLoggedIn() &&
                NetworkHelper.isOnline(this);
    }

    /***
     * Check if request status is ok
     * @param result Result object
     */
    public static boolean isResultOk(AsyncURLConnectionResult result) {
        // A null result, as well as any status other than 200, counts as failure and makes the
        // parsers return an unsuccessful LoaderResult.
        return (result!=null && isResponseOk(result.getResponseCode()));
    }

    /***
     * Check if request response is considered as 'ok'
     * @param responseCode Response code of request
     */
    public static boolean isResponseOk(int responseCode) {
        boolean result;
        // Only HttpURLConnection.HTTP_OK (200) is accepted; 201, 204 and redirect codes are all
        // treated as failures.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /***
     * This is called when new data is loaded to check need to delete old info
     * that was not updated
     */
    public void clearOldEntries(int serviceId) {
        // Remove all entries whose sync date is at least MAX_MINS_OLD_TO_DELETE_SHORT minutes
        // earlier than the latest sync date
        if (serviceId== StyliticsCommon.Services.PLACEMENTS.id) {
            // Catalogue tables go through deleteNomenclatures with the two-minute offset; each
            // branch is selected by the service id the caller just loaded.
            mDbHelper.deleteNomenclatures("placement", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.STYLES.id) {
            mDbHelper.deleteNomenclatures("style", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.COLORS.id) {
            mDbHelper.deleteNomenclatures("color", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.BRANDS.id) {
            mDbHelper.deleteNomenclatures("brand", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.RETAILERS.id) {
            mDbHelper.deleteNomenclatures("retailer", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.FABRICS.id) {
            mDbHelper.deleteNomenclatures("fabric", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.PATTERNS.id) {
            mDbHelper.deleteNomenclatures("pattern", MAX_MINS_OLD_TO_DELETE_SHORT); // arg is delta mins from max date
        }
        else if (serviceId== StyliticsCommon.Services.USER_ITEMS.id) {
            // The subquery takes the newest sync_date in the whole table, shifted back two
            // minutes, as epoch seconds; rows of this user at or before that are deleted. Example:
            // newest row 10:00:00 gives a cutoff of 09:58:00, so a row stamped 09:57 goes and one
            // stamped 09:59 stays.
            mDbHelper.getDb().delete("closet_item",
                    "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM closet_item ) AND user_id=?",
                    new String[]{"" + mLoginData.getUserId()});
        }
        else if (serviceId== StyliticsCommon.Services.USER_OUTFITS.id) {
            mDbHelper.getDb().delete("outfit",
                    "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM outfit ) AND user_id=?",
                    new String[]{"" + mLoginData.getUserId()});
        }
        else if (serviceId== StyliticsCommon.Services.RECOMMENDATIONS.id) {
            // Same cutoff rule as closet items; no loader in this class calls it with the
            // recommendations id, because jsonRecommendations deletes the user's rows itself.
            mDbHelper.getDb().delete("recommendation",
                    "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM recommendation ) AND user_id=?",
                    new String[]{"" + mLoginData.getUserId()});
        }
        else if (serviceId== StyliticsCommon.Services.SAVED_LOOKS.id) {
            // Saved looks are matched by the logged-in user's id, while the MAX in the subquery
            // spans every look row, including street styles and community outfits.
            mDbHelper.getDb().delete("look",
                    "STRFTIME('%s', sync_date) <= ( SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM look ) AND user_id=?",
                    new String[]{"" + mLoginData.getUserId()});
        }
        else if (serviceId== StyliticsCommon.Services.STREETSTYLES.id) {
            // Street styles are stored with user_id 0 and type Streetstyle, compared
            // case-insensitively; the newest-date subquery still covers all looks, so a more
            // recent community outfit load can move the cutoff for these rows.
            mDbHelper.getDb().delete("look",
                    "STRFTIME('%s', sync_date) <= (" +
                            " SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM look )" +
                            " AND user_id=? " +
                            " AND LOWER(type) = LOWER(?)",
                    new String[]{"" + 0, "Streetstyle"});
        }
        else if (serviceId== StyliticsCommon.Services.COMMUNITY_OUTFITS.id) {
            // Community outfits use the same shape as street styles with type Outfit; both are
            // bound as parameters, with user_id passed as the string 0.
            mDbHelper.getDb().delete("look",
                    "STRFTIME('%s', sync_date) <= (" +
                            " SELECT MAX(STRFTIME('%s', sync_date, '"+MAX_MINS_OLD_TO_DELETE_SHORT+" minute')) FROM look )" +
                            " AND user_id=? " +
                            " AND LOWER(type) = LOWER(?)",
                    new String[]{"" + 0, "Outfit"});
        }
    }

    /***
     * Notify observers about sync progress
     */
    public void notifyProgress(final int progress) {
        // Progress messages always report success; the value is a progress number on the scale
        // used by onHandleIntent's steps.
        LoaderResult lr = new LoaderResult(true);
        lr.progress = progress;
        this.notifyChange(NOTIFY_PROGRESS, DbChangeMessage.ACTION.Update, lr);
    }

    /***
     * Notify observers that sync is finished
     */
    public void notifyFinish(boolean success) {
        // Carries only the overall success flag; no loadId, progress or page count is set.
        LoaderResult lr = new LoaderResult(success);
        this.notifyChange(NOTIFY_SYNC_FINISH,
                DbChangeMessage.ACTION.Update, lr);
    }

    /***
     * Notify database observers on the handler thread
     */
    public void notifyChange(final String name, final DbChangeMessage.ACTION action, final Object extra) {
        // Posting moves observer callbacks off the worker thread onto the Handler's thread; the
        // runnable captures the arguments, so the LoaderResult is read later, after the load
        // method has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // setChanged comes first on every post; with Observable-style semantics
                // notifyObservers skips observers when the changed flag is not set.
                mDbHelper.getObservable().setChanged();
                mDbHelper.getObservable().notifyObservers(new DbChangeMessage(name, action, extra));
            }
        });
    }

    /***
     * Execute request in blocking mode
     * @param request Request Object
     */
    private AsyncURLConnectionResult executeRequest(HttpRequest request) {
        // Blocks the IntentService worker thread until the response arrives; a new NetworkHelper
        // is created for each request.
        return new NetworkHelper().loadUrlStringBlocking(request);
    }

    // ---------- Functions that implement services ---------

    /***
     * Load placements from server by making request to web server
     */
    private LoaderResult loadPlacements() {
        LoaderResult res;
        // With skipping enabled the oldest placement row decides: if even that row was synced
        // after the 80-hour cutoff, the whole table is treated as fresh.
        if (mSkipIfNotOld) {
            // Ordering by sync_date ascending with limit 1 returns the oldest row; SQLite puts
            // NULL sync dates first, which then forces a download because the check below needs a
            // non-null date.
            Cursor c = mDbHelper.getDb().query("placement", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            PlacementModel entry = new PlacementModel();
            // On an empty table isAfterLast is true at once and the newly constructed model stays
            // in place for the freshness check.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = PlacementModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            // The cutoff is Utils.addHours applied to now with -80. Example, taking the offset as
            // hours: at noon the cutoff is 04:00 three days earlier; a row synced yesterday
            // compares >= 0 and the load is skipped with success and skipped both true.
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP placements");
            } else {
                Log.v("------", "placements");
                // Catalogue requests carry only the auth token; there is no paging or since
                // parameter for these tables.
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.PLACEMENTS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonPlacements(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.PLACEMENTS.id);
                }
            }
        } else {
            // Without skipping, the same download path runs unconditionally; both branches must
            // stay in step if the request changes.
            Log.v("------", "placements");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.PLACEMENTS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonPlacements(result);
            // Stale-row cleanup runs only after a committed parse; a failed download or parse
            // leaves existing placements untouched.
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.PLACEMENTS.id);
            }
        }
        return res;
    }

    /***
     * Load styles from server by making request to web server
     */
    private LoaderResult loadStyles() {
        // Same skip-then-download pattern as loadPlacements, on the style table with the 80-hour
        // cutoff and jsonStyles as parser.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("style", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            StyleModel entry = new StyleModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = StyleModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP styles");
            } else {
                Log.v("------", "styles");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.STYLES.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonStyles(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.STYLES.id);
                }
            }
        } else {
            Log.v("------", "styles");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.STYLES.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonStyles(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.STYLES.id);
            }
        }
        return res;
    }

    /***
     * Load colors from server by making request to web server
     */
    private LoaderResult loadColors() {
        // Color variant of the catalogue loader; cleanup with the COLORS id follows only a
        // successful jsonColors.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("color", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            ColorModel entry = new ColorModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = ColorModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP colors");
            } else {
                Log.v("------", "colors");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.COLORS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonColors(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.COLORS.id);
                }
            }
        } else {
            Log.v("------", "colors");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.COLORS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonColors(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.COLORS.id);
            }
        }
        return res;
    }

    /***
     * Load brands from server by making request to web server
     */
    private LoaderResult loadBrands() {
        // Brand variant of the catalogue loader; skipped when the oldest brand row is newer than
        // the 80-hour cutoff.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("brand", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            BrandModel entry = new BrandModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = BrandModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP brands");
            } else {
                Log.v("------", "brands");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.BRANDS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonBrands(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.BRANDS.id);
                }
            }
        } else {
            Log.v("------", "brands");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.BRANDS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonBrands(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.BRANDS.id);
            }
        }
        return res;
    }

    /***
     * Load retailers from server by making request to web server
     */
    private LoaderResult loadRetailers() {
        // Retailer variant of the catalogue loader, parsed by jsonRetailers and cleaned with the
        // RETAILERS id.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("retailer", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            RetailerModel entry = new RetailerModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = RetailerModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP retailers");
            } else {
                Log.v("------", "retailers");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.RETAILERS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonRetailers(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.RETAILERS.id);
                }
            }
        } else {
            Log.v("------", "retailers");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.RETAILERS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonRetailers(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.RETAILERS.id);
            }
        }
        return res;
    }

    /***
     * Load fabrics from server by making request to web server
     */
    private LoaderResult loadFabrics() {
        // Fabric variant of the catalogue loader, parsed by jsonFabrics and cleaned with the
        // FABRICS id.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("fabric", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            FabricModel entry = new FabricModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = FabricModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP fabrics");
            } else {
                Log.v("------", "fabrics");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.FABRICS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonFabrics(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.FABRICS.id);
                }
            }
        } else {
            Log.v("------", "fabrics");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.FABRICS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonFabrics(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.FABRICS.id);
            }
        }
        return res;
    }

    /***
     * Load patterns from server by making request to web server
     */
    private LoaderResult loadPatterns() {
        // Pattern variant of the catalogue loader, parsed by jsonPatterns and cleaned with the
        // PATTERNS id.
        LoaderResult res;
        if (mSkipIfNotOld) {
            Cursor c = mDbHelper.getDb().query("pattern", new String[]{"*"},
                    null, new String[]{}, null, null, "sync_date", "1");
            PatternModel entry = new PatternModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = PatternModel.fromCursor(c);
            }
            c.close();
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_EXTRA_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP patterns");
            } else {
                Log.v("------", "patterns");
                HttpRequest request = new HttpRequest(StyliticsCommon.Services.PATTERNS.url)
                        .setParameter("auth_token", mLoginData.getToken());
                AsyncURLConnectionResult result = executeRequest(request);
                res = jsonPatterns(result);
                if (res.success) {
                    clearOldEntries(StyliticsCommon.Services.PATTERNS.id);
                }
            }
        } else {
            Log.v("------", "patterns");
            HttpRequest request = new HttpRequest(StyliticsCommon.Services.PATTERNS.url)
                    .setParameter("auth_token", mLoginData.getToken());
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonPatterns(result);
            if (res.success) {
                clearOldEntries(StyliticsCommon.Services.PATTERNS.id);
            }
        }
        return res;
    }

    /***
     * Load user(s) closet_item(s) from server by making request to web server
     */
    private LoaderResult loadClosetItems() {
        // Downloads the user's closet items page by page, then deletes rows left behind by the
        // load. The freshness check uses the 4-hour cutoff and returns at once when skipping
        // applies.
        LoaderResult res;
        if (mSkipIfNotOld) {
            // Only the first element of the returned list is used, as the oldest of the user's
            // items; an empty list leaves a new ClosetItemModel, which still has to pass the id
            // and date checks.
            ArrayList<ClosetItemModel> closetItems = mDbHelper.selectOldestUserClosetItems(mLoginData.getUserId());
            ClosetItemModel entry;
            if (closetItems.size()>0) {
                entry = closetItems.get(0);
            } else {
                entry = new ClosetItemModel();
            }
            Date now = new Date();
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_SHORT)) >= 0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP closet items");
                return res;
            }
        }
        // numPages starts at 0 and hasMorePages at true, so at least one request is always made.
        int curPage = 0;
        int numPages = 0;
        boolean hasMorePages = true;
        String oldestSyncDate = null;
        // The since value is the oldest sync date moved by the application's fallback day count
        // through Utils.addDays, then formatted by Utils.dateToLongString; with no dated row no
        // since parameter is sent.
        if (mUseSince) {
            ArrayList<ClosetItemModel> closetItems = mDbHelper.selectOldestUserClosetItems(mLoginData.getUserId());
            ClosetItemModel entry;
            if (closetItems.size() > 0) {
                entry = closetItems.get(0);
            } else {
                entry = new ClosetItemModel();
            }
            if (entry.getSyncDate()!=null) {
                oldestSyncDate = Utils.dateToLongString(Utils.addDays(entry.getSyncDate(),
                        mApplication.getOldestDateFallbackDays()));
            }
        }

        Log.v("------", "closet items");
        // One timestamp for the whole load: processJSONItem saves every item of every page with
        // it, so items from page 1 are not older than items from page 3 when clearOldEntries
        // compares them against the newest date within two minutes.
        mClosetSyncDate = new Date();
        // The service URL is a format string that takes the user id; the same request object is
        // reused for every page.
        HttpRequest request = new HttpRequest( String.format(StyliticsCommon.Services.USER_ITEMS.url, mLoginData.getUserId()) )
                .setParameter("auth_token",mLoginData.getToken())
                .setParameter("page_size", mPageSize);
        if (oldestSyncDate!=null) {
            request.setParameter("since", oldestSyncDate);
        }
        // Starts as a failure so a load that somehow made no request would not report success.
        res = new LoaderResult(false);
        while (hasMorePages) {
            curPage += 1;
            // The page number is set on the reused request before each call, counting from 1.
            request.setParameterOnce("page", curPage);
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonClosetItems(result);
            numPages = res.numPages;
            // Paging stops on the first failed page or once the page count is reached. Example: 3
            // pages means requests for pages 1, 2 and 3; after page 3, 3 < 3 is false. A partial
            // array response leaves numPages 0 and stops after page 1.
            hasMorePages = (res.success && curPage < numPages);
        }
        // Cleanup runs only when the last page parsed; a failure on any page ends the loop with a
        // failed result, and nothing is deleted.
        if (res.success)
            clearOldEntries(StyliticsCommon.Services.USER_ITEMS.id);
        return res;
    }

    /***
     * Load some user(s) outfit(s) from server by making request to web server
     */
    private LoaderResult loadOutfits() {
        // Same flow as loadClosetItems for the user's outfits, with the 4-hour freshness cutoff,
        // paging and optional since parameter.
        LoaderResult res;
        if (mSkipIfNotOld) {
            ArrayList<OutfitModel> outfits = mDbHelper.selectOldestUserOutfits(mLoginData.getUserId());
            OutfitModel entry;
            if (outfits.size()>0) {
                entry = outfits.get(0);
            } else {
                entry = new OutfitModel();
            }
            Date now = new Date();
            // The oldest outfit from selectOldestUserOutfits decides freshness; with no outfits a
            // new OutfitModel is checked instead.
            if (entry.getId()!=0 && entry.getSyncDate()!=null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_SHORT))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP outfits");
                return res;
            }
        }

        int curPage = 0;
        int numPages = 0;
        boolean hasMorePages = true;
        String oldestSyncDate = null;
        if (mUseSince) {
            ArrayList<OutfitModel> outfits = mDbHelper.selectOldestUserOutfits(mLoginData.getUserId());
            OutfitModel entry;
            if (outfits.size()>0) {
                entry = outfits.get(0);
            } else {
                entry = new OutfitModel();
            }
            if (entry.getSyncDate() != null) {
                oldestSyncDate = Utils.dateToLongString(Utils.addDays(entry.getSyncDate(),
                        mApplication.getOldestDateFallbackDays()));
            }
        }

        Log.v("------", "outfits");
        // Unlike closet items there is no shared sync date here; processJSONOutfit stamps each
        // outfit with the time it is processed.
        HttpRequest request = new HttpRequest( String.format(StyliticsCommon.Services.USER_OUTFITS.url, mLoginData.getUserId()) )
                .setParameter("auth_token",mLoginData.getToken())
                .setParameter("page_size", mPageSize);
        if (oldestSyncDate!=null) {
            request.setParameter("since", oldestSyncDate);
        }
        res = new LoaderResult(false);
        // Paging follows the closet item rule: continue while the page succeeded and fewer than
        // numPages pages have been fetched.
        while (hasMorePages) {
            curPage += 1;
            request.setParameterOnce("page", curPage);
            AsyncURLConnectionResult result = executeRequest(request);
            res = jsonOutfits(result);
            numPages = res.numPages;
            hasMorePages = (res.success && curPage < numPages);
        }
        if (res.success)
            clearOldEntries(StyliticsCommon.Services.USER_OUTFITS.id);
        return res;
    }

    /***
     * Load recommendations for given user  from server by making request to web server
     */
    private LoaderResult loadRecommendations() {
        // Recommendations are loaded in one request with no paging and no since parameter, using
        // the 8-hour freshness cutoff.
        LoaderResult res;
        if (mSkipIfNotOld) {
            // The freshness query filters on for_user_id, so only the logged-in user's
            // recommendations decide whether to skip.
            Cursor c = mDbHelper.getDb().query("recommendation", new String[]{"*"},
                    "for_user_id=? ", new String[]{"" + mLoginData.getUserId()}, null, null, "sync_date", "1");
            RecommendationModel entry = new RecommendationModel();
            c.moveToFirst();
            if (!c.isAfterLast()) {
                entry = RecommendationModel.fromCursor(c, false);
            }
            c.close();
            Date now = new Date();
            // Example, taking the offset as hours: at 20:00 the cutoff is 12:00; an oldest
            // recommendation synced at 13:00 is fresh enough and the download is skipped.
            if (entry.getId() != 0 && entry.getSyncDate() != null &&
                    entry.getSyncDate().compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_LONG)) >= 0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP recommendations");
                return res;
            }
        }
        Log.v("------", "recommendations");
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.RECOMMENDATIONS.url)
                .setParameter("auth_token", mLoginData.getToken());
        AsyncURLConnectionResult result = executeRequest(request);
        // No clearOldEntries call follows because jsonRecommendations deletes the user's
        // recommendations inside its own transaction before saving the new ones.
        res = jsonRecommendations(result);
        return res;
    }

    /***
     * Load user saved looks from server by making request to web server
     */
    private LoaderResult loadSavedLooks() {
        // Saved looks use the 8-hour cutoff, reading entry_id and sync_date straight from the
        // cursor rather than through a model class.
        LoaderResult res;
        if (mSkipIfNotOld) {
            // Only the user's own looks are checked; street styles and community outfits are
            // stored with user_id 0 and do not affect this decision.
            Cursor c = mDbHelper.getDb().query("look",
                    new String[]{"*"},
                    "user_id=?",
                    new String[]{""+mLoginData.getUserId()},
                    null, null, "sync_date", "1");
            String syncDateString;
            long id = 0;
            Date syncDate = null;
            c.moveToFirst();
            if (!c.isAfterLast()) {
                // getColumnIndex returns -1 for a column the table lacks, so a missing column
                // leaves id at 0 or syncDate null and the load proceeds with a download.
                if (c.getColumnIndex("entry_id")>=0)
                    id = c.getLong(c.getColumnIndex("entry_id"));
                if (c.getColumnIndex("sync_date")>=0) {
                    syncDateString = c.getString( c.getColumnIndex("sync_date") );
                    syncDate = Utils.dateFromSqlDateTime(syncDateString);
                }
            }
            c.close();
            Date now = new Date();
            // Skip needs a non-zero entry_id and a parsed sync date at or after the cutoff; an
            // empty result, a zero id or an unparsable date all lead to a download.
            if (id!=0 && syncDate!=null &&
                    syncDate.compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP saved looks");
                return res;
            }
        }
        Log.v("------", "saved looks");
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.SAVED_LOOKS.url)
                .setParameter("auth_token", mLoginData.getToken());
        AsyncURLConnectionResult result = executeRequest(request);
        res = jsonSavedLooks(result);
        if (res.success) {
            clearOldEntries(StyliticsCommon.Services.SAVED_LOOKS.id);
        }
        return res;
    }

    /***
     * Load street styles from server by making request to web server
     */
    private LoaderResult loadStreetStyles() {
        LoaderResult res;
        if (mSkipIfNotOld) {
            // Freshness is judged only over street style rows, those with user_id 0 and a type
            // equal to Streetstyle in any letter case.
            Cursor c = mDbHelper.getDb().query("look",
                    new String[]{"*"},
                    "user_id=? " +
                            " AND LOWER(type) = LOWER(?)",
                    new String[]{"" + 0, "Streetstyle"},
                    null, null, "sync_date", "1");
            String syncDateString;
            long id = 0;
            Date syncDate = null;
            c.moveToFirst();
            if (!c.isAfterLast()) {
                if (c.getColumnIndex("entry_id")>=0)
                    id = c.getLong(c.getColumnIndex("entry_id"));
                if (c.getColumnIndex("sync_date")>=0) {
                    syncDateString = c.getString( c.getColumnIndex("sync_date") );
                    syncDate = Utils.dateFromSqlDateTime(syncDateString);
                }
            }
            c.close();
            Date now = new Date();
            if (id!=0 && syncDate!=null &&
                    syncDate.compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP street styles");
                return res;
            }
        }

        // The street style endpoint takes only the auth token; successful parses are followed by
        // cleanup of street style rows.
        Log.v("------", "street styles");
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.STREETSTYLES.url)
                .setParameter("auth_token", mLoginData.getToken());
        AsyncURLConnectionResult result = executeRequest(request);
        res = jsonStreetStyles(result);
        if (res.success) {
            clearOldEntries(StyliticsCommon.Services.STREETSTYLES.id);
        }
        return res;
    }

    /***
     * Load community outfits from server by making request to web server
     */
    private LoaderResult loadCommunityOutfits() {
        LoaderResult res;
        if (mSkipIfNotOld) {
            // Same check as street styles, restricted to rows of type Outfit with user_id 0.
            Cursor c = mDbHelper.getDb().query("look",
                    new String[]{"*"},
                    "user_id=? " +
                            " AND LOWER(type) = LOWER(?)",
                    new String[]{"" + 0, "Outfit"},
                    null, null, "sync_date", "1");
            String syncDateString;
            long id = 0;
            Date syncDate = null;
            c.moveToFirst();
            if (!c.isAfterLast()) {
                if (c.getColumnIndex("entry_id")>=0)
                    id = c.getLong(c.getColumnIndex("entry_id"));
                if (c.getColumnIndex("sync_date")>=0) {
                    syncDateString = c.getString( c.getColumnIndex("sync_date") );
                    syncDate = Utils.dateFromSqlDateTime(syncDateString);
                }
            }
            c.close();
            Date now = new Date();
            if (id!=0 && syncDate!=null &&
                    syncDate.compareTo(Utils.addHours(now, MAX_HOURS_OLD_TO_SYNC_LONG))>=0) {
                res = new LoaderResult(true);
                res.skipped = true;
                Log.v("------", "SKIP community outfits");
                return res;
            }
        }
        // Community outfits are saved by jsonCommunityOutfits as looks of type Outfit, then stale
        // ones removed with the COMMUNITY_OUTFITS id.
        Log.v("------", "community outfits");
        HttpRequest request = new HttpRequest(StyliticsCommon.Services.COMMUNITY_OUTFITS.url)
                .setParameter("auth_token", mLoginData.getToken());
        AsyncURLConnectionResult result = executeRequest(request);
        res = jsonCommunityOutfits(result);
        if (res.success) {
            clearOldEntries(StyliticsCommon.Services.COMMUNITY_OUTFITS.id);
        }
        return res;
    }

    // ---------- Parsers that do actual data processing and saving to DB ---------

    /***
     * Process placements
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonPlacements(AsyncURLConnectionResult inResult) {
        // Returns a failed result before opening a transaction when the response is not 200 or
        // canProcess fails, so nothing is written in those cases.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            // The transaction opens before parsing, so any return or exception below goes through
            // endTransaction; without setTransactionSuccessful, Android rolls back every placement
            // saved in this call.
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            // The whole response body is already in memory; the parser reads from its byte array
            // copy.
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            // A root that is not an array, including an empty body, returns the failed result and
            // rolls back.
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonPlacements Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                // readValue consumes one complete array element, leaving the parser on its closing
                // token so the next nextToken moves to the following element or to END_ARRAY. An
                // empty array saves nothing and still commits.
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.savePlacement(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            // Marked successful only after every element is saved, so the commit is all or nothing
            // for the response.
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            // Any exception, from Jackson, JSON access or a database save, is printed and leaves
            // lr.success false; the finally block then rolls the transaction back.
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process styles
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonStyles(AsyncURLConnectionResult inResult) {
        // Style parser: same array-of-objects contract as jsonPlacements, saving each element with
        // saveStyle.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonStyles Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveStyle(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process colors
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonColors(AsyncURLConnectionResult inResult) {
        // Color parser: one transaction around all saveColor calls; a bad element rolls back every
        // color from this response.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonColors Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveColor(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process brands
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonBrands(AsyncURLConnectionResult inResult) {
        // Brand parser following the jsonPlacements contract, saving through saveBrand.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonBrands Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveBrand(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process retailers
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonRetailers(AsyncURLConnectionResult inResult) {
        // Retailer parser following the jsonPlacements contract, saving through saveRetailer.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonRetailers Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveRetailer(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process fabrics
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonFabrics(AsyncURLConnectionResult inResult) {
        // Fabric parser following the jsonPlacements contract, saving through saveFabric.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonFabrics Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveFabric(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process patterns
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonPatterns(AsyncURLConnectionResult inResult) {
        // Pattern parser following the jsonPlacements contract, saving through savePattern.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonPatterns Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.savePattern(itemObj, mReplaceMode);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process single closet_item
     * @param itemObj Closet item object
     * @param partialSync Delete the local record if the server marks it as removed
     */
    private void processJSONItem(JSONObject itemObj, boolean partialSync) throws JSONException {
        // Removal is honoured only in the partial array form; in the paged form every item is
        // saved whatever isRemovedItem would report. A JSONException from reading id propagates
        // and fails the whole page.
        if (partialSync && mDbHelper.isRemovedItem(itemObj)) {
            mDbHelper.deleteClosetItem(itemObj.getLong("id"));
        } else if (mReplaceMode) {
            // Both save paths receive mClosetSyncDate, so it must be set by loadClosetItems before
            // any page is parsed.
            mDbHelper.saveClosetItem(false, itemObj, mClosetSyncDate);
        } else {
            mDbHelper.saveClosetItem(itemObj, false, false, mClosetSyncDate);
        }
    }

    /***
     * Process user(s) closet_item(s)
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonClosetItems(AsyncURLConnectionResult inResult) {
        // Handles both response shapes for one page of closet items; numPages set here drives the
        // paging loop in loadClosetItems.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            // An array root is a partial sync with only changed or removed items and no pagination;
            // an object root holds a page of items with pagination info
            boolean partialSync;
            // The first token selects the shape; any other root, such as a scalar or an empty
            // body, fails the page.
            if (current == JsonToken.START_ARRAY) {
                partialSync = true;
            } else if (current == JsonToken.START_OBJECT) {
                partialSync = false;
            } else {
                Log.v("", "jsonClosetItems Error: root should be array or object: quiting.");
                return lr;
            }
            int itemsCount = 0;
            if (!partialSync) {
                // Walks the top-level fields of the object in order; items and pagination may come
                // in either order because each is handled when met.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    // Let's move to value
                    current = jp.nextToken();
                    // Each element of items is read whole and handed to processJSONItem with
                    // partialSync false, so it is saved, never deleted.
                    if ("items".equals(fieldName)) {
                        if (current == JsonToken.START_ARRAY) {
                            // For each of the records in the list...
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                itemObj = mapper.readValue(jp, JSONObject.class);
                                itemsCount++;
                                processJSONItem(itemObj, partialSync);
                            }
                        } else {
                            Log.v("", "Error: records should be an array: skipping.");
                            // skipChildren skips a nested object or array value; for a scalar
                            // value it does nothing and the walk continues with the next field.
                            jp.skipChildren();
                        }
                    }
                    else if ("pagination".equals(fieldName)) { // contains an object
                        JSONObject jsonPagination = mapper.readValue(jp, JSONObject.class);
                        // Inside this branch partialSync is always false, so the ceiling formula
                        // applies. Example: total_count 1000 with page size 1000 gives 1 page;
                        // 1001 gives 2. A missing total_count throws JSONException and fails the
                        // page.
                        lr.numPages = (partialSync ? 1 : (int) Math.ceil( jsonPagination.getInt("total_count")/((float)mPageSize) ) );
                    }
                    else {
                        Log.v("", "Unprocessed property: " + fieldName);
                        jp.skipChildren();
                    }
                }
            } else {
                // Sync service variant
                // For each of the records in the list...
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // Partial array elements may be removals or updates; processJSONItem decides
                    // for each one.
                    itemObj = mapper.readValue(jp, JSONObject.class);
                    itemsCount++;
                    processJSONItem(itemObj, partialSync);
                }
            }
            jp.close(); // ensure resources get cleaned up timely and properly

            // Runs inside the same transaction after all items, and only for the array form, so a
            // rollback also undoes the date update.
            if (partialSync) {
                // Update sync date for the items of the user
                mDbHelper.updateClosetItemsSyncDate(new Date(), mLoginData.getUserId(), null);
            }

            // Commits the page; earlier pages were committed by their own calls and stay even if a
            // later page fails.
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process single outfit
     * @param itemObj Outfit object
     * @param partialSync Delete the local record if the server marks it as removed
     */
    private void processJSONOutfit(JSONObject itemObj, boolean partialSync) throws JSONException {
        // Outfit counterpart of processJSONItem: deletion only in the partial form, otherwise one
        // of two saveOutfit overloads depending on mReplaceMode.
        if (partialSync && mDbHelper.isRemovedOutfit(itemObj)) {
            mDbHelper.deleteOutfit(itemObj.getLong("id"));
        } else if (mReplaceMode) {
            // Each outfit gets the time of its own processing rather than a shared load time.
            mDbHelper.saveOutfit(false, itemObj, new Date());
        } else {
            mDbHelper.saveOutfit(itemObj, false, false, new Date());
        }
    }

    /***
     * Process user(s) outfit(s)
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonOutfits(AsyncURLConnectionResult inResult) {
        // Outfit page parser, identical in shape to jsonClosetItems except that the array field is
        // named outfits.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            // An array root is a partial sync with only changed or removed outfits and no pagination;
            // an object root holds a page of outfits with pagination info
            boolean partialSync;
            if (current == JsonToken.START_ARRAY) {
                partialSync = true;
            } else if (current == JsonToken.START_OBJECT) {
                partialSync = false;
            } else {
                Log.v("", "jsonUserOutfits Error: root should be array or object: quiting.");
                return lr;
            }
            int itemsCount = 0;
            if (!partialSync) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    // Let's move to value
                    current = jp.nextToken();
                    if ("outfits".equals(fieldName)) {
                        if (current == JsonToken.START_ARRAY) {
                            // For each of the records in the list...
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                itemObj = mapper.readValue(jp, JSONObject.class);
                                itemsCount++;
                                processJSONOutfit(itemObj, partialSync);
                            }
                        } else {
                            Log.v("", "Error: records should be an array: skipping.");
                            jp.skipChildren();
                        }
                    }
                    else if ("pagination".equals(fieldName)) { // contains an object
                        // Same page count rule as closet items, using the shared mPageSize.
                        JSONObject jsonPagination = mapper.readValue(jp, JSONObject.class);
                        lr.numPages = (partialSync ? 1 : (int) Math.ceil( jsonPagination.getInt("total_count")/((float)mPageSize) ) );
                    }
                    else {
                        Log.v("", "Unprocessed property: " + fieldName);
                        jp.skipChildren();
                    }
                }
            } else {
                // Sync service variant
                // For each of the records in the list...
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    itemObj = mapper.readValue(jp, JSONObject.class);
                    itemsCount++;
                    processJSONOutfit(itemObj, partialSync);
                }
            }
            jp.close(); // ensure resources get cleaned up timely and properly

            // Partial responses end with updateOutfitsSyncDate for the user, in the same
            // transaction as the outfit changes.
            if (partialSync) {
                // Update sync date for the outfits of the user
                mDbHelper.updateOutfitsSyncDate(new Date(), mLoginData.getUserId(), null);
            }

            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process recommendations for given user
     * @param inResult Source data received from server
     * @return True on success
     * NOTE: older entries of the user are deleted and all received ones are saved
     */
    private LoaderResult jsonRecommendations(AsyncURLConnectionResult inResult) {
        // The list only counts the parsed recommendations for the log line; the database save is
        // what persists them.
        ArrayList<RecommendationModel> recommendations;
        RecommendationModel recommendation;
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        ObjectMapper mapper;
        JSONObject obj;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            // The user's old recommendations are deleted inside the transaction, so a failed parse
            // rolls the delete back and the old rows reappear.
            mDbHelper.deleteRecommendations(mLoginData.getUserId());
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            // A non-array root returns after the delete has run, and the rollback in finally
            // restores the deleted rows.
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "Error: root should be array: quiting.");
                return lr;
            }
            recommendations = new ArrayList<>();
            // For each of the records in the array:
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                // Each element is read as a JSONObject, converted once for the list and saved
                // separately from the raw object under the logged-in user's id.
                obj = mapper.readValue(jp, JSONObject.class);
                // Read item into helper object
                recommendation = RecommendationModel.fromJson(obj, false);
                recommendations.add(recommendation);
                // Save item to DB
                mDbHelper.saveRecommendation(obj, mLoginData.getUserId(), false);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            Log.v("", "------- received recommendations size: "+recommendations.size());
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process user saved looks
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonSavedLooks(AsyncURLConnectionResult inResult) {
        // Each saved look wraps its content in a savable object and names its kind in
        // savable_type; both are needed to save it.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj, jsonObject;
        String savedType;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonStreetStyles Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                // has guards only presence; a savable value that is not an object makes
                // getJSONObject throw, failing and rolling back the whole response.
                jsonObject = itemObj.has("savable") ? itemObj.getJSONObject("savable") : null;
                savedType = itemObj.has("savable_type") ? itemObj.getString("savable_type") : null;
                // Elements lacking either field are skipped without failing the load; the others
                // are saved under the logged-in user with the server-given type.
                if (jsonObject!=null && savedType!=null) {
                    mDbHelper.saveLook(jsonObject, savedType, mLoginData.getUserId(), false);
                }
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process street styles
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonStreetStyles(AsyncURLConnectionResult inResult) {
        // Street style parser: every array element is saved as a look of type Streetstyle owned by
        // user 0, matching the rows loadStreetStyles and clearOldEntries query.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonStreetStyles Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveLook(itemObj, "Streetstyle", 0L, false);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Process community outfits
     * @param inResult Source data received from server
     * @return True on success
     */
    private LoaderResult jsonCommunityOutfits(AsyncURLConnectionResult inResult) {
        // Community outfit parser: elements become looks of type Outfit with user 0, the rows that
        // the community freshness check and cleanup select.
        LoaderResult lr = new LoaderResult(false);
        if (!isResultOk(inResult) || !canProcess())
            return lr;

        JsonToken current;
        JsonParser jp;
        JSONObject itemObj;
        ObjectMapper mapper;
        JsonFactory f;
        try {
            mDbHelper.getDb().beginTransaction();
            mapper = JacksonHelper.getObjectMapperJsonOrg();
            f = JacksonHelper.getMappingFactory();
            jp = f.createParser(inResult.getByteArrayBuffer().toByteArray());
            current = jp.nextToken();
            if (current != JsonToken.START_ARRAY) {
                Log.v("", "jsonCommunityOutfits Error: root should be array: quiting.");
                return lr;
            }
            // For each of the records in the list...
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                itemObj = mapper.readValue(jp, JSONObject.class);
                mDbHelper.saveLook(itemObj, "Outfit", 0L, false);
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            mDbHelper.getDb().setTransactionSuccessful();
            lr.success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDbHelper.getDb().endTransaction();
        }
        return lr;
    }

    /***
     * Remove all user specific entities from local storage, using foreign key cascading
     */
    private void clearDatabaseUserSpecific() {
        try{
            mDbHelper.getDb().execSQL("PRAGMA foreign_keys = ON;");
            // Statements run in order; an SQLException stops the remaining deletes and is only
            // printed, leaving later tables unchanged. Style, color, fabric and pattern tables are
            // not cleared.
            mDbHelper.getDb().execSQL("DELETE FROM brand");
            mDbHelper.getDb().execSQL("DELETE FROM retailer");
            mDbHelper.getDb().execSQL("DELETE FROM placement");
            mDbHelper.getDb().execSQL("DELETE FROM look");
            mDbHelper.getDb().execSQL("DELETE FROM recommendation");
            // Deleting user rows comes before closet items, outfits and events, so tables
            // referencing users with cascading keys are already emptied by the time their own
            // DELETE runs.
            mDbHelper.getDb().execSQL("DELETE FROM user");
            mDbHelper.getDb().execSQL("DELETE FROM closet_item");
            mDbHelper.getDb().execSQL("DELETE FROM outfit");
            mDbHelper.getDb().execSQL("DELETE FROM event");
        } catch (SQLException e) { e.printStackTrace(); }
    }

}
