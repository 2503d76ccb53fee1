/*
 * Downloads reference data and user data from a chain of web services into the local database, one
 * page at a time. Each load method builds an HttpRequest for one service and hands it to
 * NetworkHelper. The response bytes come back through onThreadDataReceived, which parses them
 * inside a database transaction and then posts a step to the handler. That step either requests
 * the next page of the same service or starts the next service. The order is styles, colors,
 * brands, retailers, fabrics, patterns, placements, street styles, community outfits, saved looks,
 * closet items, outfits and events, after which finishSync reports completion; mCurPage,
 * mNumPages, mState and mGoToNextWs carry state from one step to the next.
 */
package net.valvarex.android.stylitics.network;

import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.OutfitModel;
import net.valvarex.android.stylitics.util.Utils;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both NetworkHelper callback interfaces, so the single NetworkHelper created in the
 * constructor reports every response and failure back to this instance.
 */
@Deprecated
public class SyncManager implements NetworkHelper.NetworkHelperCallbacks, NetworkHelper.NetworkHelperThreadCallbacks {
	
	/**
	 * onSyncProgress receives the fixed value that onThreadDataReceived picks when a service
	 * finishes (100 to 600, not rising steadily along the chain). onSyncFinished is called after
	 * events, on a failure that stops the sync, or at once when fullSynchronize finds the device
	 * offline.
	 */
	public interface SyncManagerCallbacks {
		void onSyncProgress(int progress);
		void onSyncFinished();
	}
	
	private Context mCtx;
	private NetworkHelper mNetworkHelper;
	protected MyLoginManager.LoginData mLoginData;
	private String mAuthToken;
	protected DbDataHelper mDbHelper;
	private SyncManagerCallbacks mDelegate;
	/**
	 * Set by stop() and by a stopping failure. The data callback and every posted step check it,
	 * so no further request starts once it is true; nothing in this class clears it.
	 */
	private volatile boolean mStopSync = false;
	
	/**
	 * Sent as page_size and used as the divisor when a pagination block is turned into a page
	 * count.
	 */
	protected Integer mPageSize = 1000;
	/**
	 * 1-based page number shared by all services; every switch to another service resets it to 1
	 * before the next loader runs.
	 */
	protected Integer mCurPage = 1;
	/**
	 * Each loader resets this to 0, and only the object-shaped closet item and outfit responses
	 * set it again. For every other service, mCurPage < mNumPages is false, so they never go past
	 * page 1.
	 */
	private Integer mNumPages = 0;
	/**
	 * Set only by finishSync; a failure that stops the sync leaves it false.
	 */
	private volatile boolean mFinished = false;
	/**
	 * The service whose request is in flight; each loader sets it before building its request, and
	 * the constructor starts it at STYLES.
	 */
	private StyliticsCommon.ServiceData mState;
	/**
	 * Created when SyncManager is constructed, so posted steps run on that thread's Looper rather
	 * than on the thread that delivered the response.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set by onConnectionFailed in continue-on-fail mode. The next data callback then skips
	 * parsing, and its posted step jumps to the next service instead of the next page; it is
	 * cleared at each service switch.
	 */
	private volatile boolean mGoToNextWs = false;
	/**
	 * Failure count per service id; onThreadDataReceived compares it before and after parsing to
	 * learn whether the parser reported a failure.
	 */
	protected Map<Integer, Integer> mFailedWsMap = new HashMap<Integer, Integer>();
	private StyliticsApplication mApplication;
	/**
	 * Sync date given to every closet item saved during one closet item load, across all pages.
	 */
	private Date mClosetSyncDate;
	
	/**
	 * When true, the parsers call the replacing save overloads; the value is passed to
	 * DbDataHelper and the parsers read it on every item.
	 */
	private boolean mReplaceMode = false;
	/**
	 * Chooses what onConnectionFailed does: skip to the next service when true, stop the whole
	 * sync when false.
	 */
	private boolean mContinueOnFail = false;
	/**
	 * When true, the first closet item or outfit page sends a since parameter derived from stored
	 * sync dates.
	 */
	private boolean mUseSince = false;
	
	public boolean isFinished() {
		return mFinished;
	}
	
	public StyliticsCommon.ServiceData getState() {
		return mState;
	}
	
	/**
	 * Resets paging and starts the loader whose service id matches; the services after it in the
	 * chain follow through onThreadDataReceived. An id with no match starts nothing and no
	 * callback follows.
	 */
	public void synchronize(int serviceId) {
		try {
			mCurPage = 1;
			if(StyliticsCommon.Services.STYLES.id == serviceId) {
				loadStylesUrl();
			}else if(StyliticsCommon.Services.COLORS.id == serviceId) {
				loadColorsUrl();
			}else if(StyliticsCommon.Services.BRANDS.id == serviceId) {
				loadBrandsUrl();
			}else if(StyliticsCommon.Services.RETAILERS.id == serviceId) {
				loadRetailersUrl();
			}
			
			if(StyliticsCommon.Services.FABRICS.id == serviceId) {
				loadFabricsUrl();
			}else if(StyliticsCommon.Services.PATTERNS.id == serviceId) {
				loadPatternsUrl();
			}else if(StyliticsCommon.Services.PLACEMENTS.id == serviceId) {
				loadPlacementsUrl();
			}else if(StyliticsCommon.Services.STREETSTYLES.id == serviceId) {
				loadStreetStylesUrl();
			}else if(StyliticsCommon.Services.COMMUNITY_OUTFITS.id == serviceId) {
				loadCommunityOutfitsUrl();
			}else if(StyliticsCommon.Services.SAVED_LOOKS.id == serviceId) {
				loadMySavedLooksUrl();
			}
			
			else if(StyliticsCommon.Services.USER_ITEMS.id == serviceId) {
				loadClosetItemsUrl();
			}else if(StyliticsCommon.Services.USER_OUTFITS.id == serviceId) {
				loadUserOutfitsUrl();
			}else if(StyliticsCommon.Services.USER_OUTINGS.id == serviceId) {
				loadEventsUrl();
			}
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the chain at fabrics, so styles, colors, brands and retailers are not loaded.
	 */
	private void synchronize() {
		try {
			mCurPage = 1;
			loadFabricsUrl();
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When online, wipes the user tables first and then starts the chain at startServiceId. When
	 * offline, nothing is cleared and onSyncFinished is called directly on the caller's thread.
	 */
	public void fullSynchronize(int startServiceId) {
		if(NetworkHelper.isOnline(mCtx)) {
			clearDatabaseUserSpecific();
			synchronize(startServiceId);
		}else {
			mDelegate.onSyncFinished();
		}
	}
	
	/**
	 * Paged loader: sends the token, the current page and the page size. Resetting mNumPages keeps
	 * a page count left from the previous service from driving this one.
	 */
	protected void loadFabricsUrl() {
		mState = StyliticsCommon.Services.FABRICS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as loadFabricsUrl; each of the paged reference loaders below differs only in the
	 * service it sets.
	 */
	protected void loadPatternsUrl() {
		mState = StyliticsCommon.Services.PATTERNS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected void loadStylesUrl() {
		mState = StyliticsCommon.Services.STYLES;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected void loadColorsUrl() {
		mState = StyliticsCommon.Services.COLORS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadBrandsUrl() {
		mState = StyliticsCommon.Services.BRANDS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadRetailersUrl() {
		mState = StyliticsCommon.Services.RETAILERS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken)
		.setParameter("page", mCurPage)
		.setParameter("page_size", mPageSize);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only the token, with no page parameters, so the posted step for placements always
	 * moves on after one response.
	 */
	protected void loadPlacementsUrl() {
		mState = StyliticsCommon.Services.PLACEMENTS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadStreetStylesUrl() {
		mState = StyliticsCommon.Services.STREETSTYLES;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadCommunityOutfitsUrl() {
		mState = StyliticsCommon.Services.COMMUNITY_OUTFITS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadMySavedLooksUrl() {
		mState = StyliticsCommon.Services.SAVED_LOOKS;
		mNumPages = 0;
		HttpRequest request = new HttpRequest(mState.url)
		.setParameter("auth_token", mAuthToken);
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The service URL is a format string that takes the user id. Paging and the optional since
	 * filter are added on top.
	 */
	protected void loadClosetItemsUrl() {
		mState = StyliticsCommon.Services.USER_ITEMS;
		mNumPages = 0;
		// Captured only on page 1, so every page of one closet load stores the same sync date
		// through processJSONItem.
		if(mCurPage == 1) mClosetSyncDate = new Date();
		String oldestSyncDate = null;
		// The since value is worked out only on the first page. Later pages send no since
		// parameter, because oldestSyncDate stays null for them.
		if(mUseSince && mCurPage == 1) {
			ArrayList<ClosetItemModel> closetItems = mDbHelper.selectOldestUserClosetItems(mLoginData.getUserId());
			// An empty result falls back to a new model. When the chosen entry has no sync date,
			// no since parameter is sent.
			ClosetItemModel entry = (closetItems.size() > 0) ? closetItems.get(0) : new ClosetItemModel();
			if(entry.getSyncDate() != null) {
				// The stored sync date is shifted by getOldestDateFallbackDays days with
				// Utils.addDays and then formatted by dateToLongString.
				oldestSyncDate = Utils.dateToLongString(Utils.addDays(entry.getSyncDate(), mApplication.getOldestDateFallbackDays()));
			}else {
				oldestSyncDate = null;
			}
		}
		HttpRequest request = new HttpRequest(String.format(mState.url, mLoginData.getUserId()))
			.setParameter("auth_token", mAuthToken)
			.setParameter("page", mCurPage)
			.setParameter("page_size", mPageSize);
		if(oldestSyncDate != null) {
			request.setParameter("since", oldestSyncDate);
		}
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same since logic as closet items, built from the first outfit returned by
	 * selectOldestUserOutfits. No shared sync date is kept, because processJSONOutfit stamps each
	 * outfit with its own new Date().
	 */
	protected void loadUserOutfitsUrl() {
		mState = StyliticsCommon.Services.USER_OUTFITS;
		mNumPages = 0;
		String oldestSyncDate = null;
		if(mUseSince && mCurPage == 1) {
			ArrayList<OutfitModel> outfits = mDbHelper.selectOldestUserOutfits(mLoginData.getUserId());
			OutfitModel entry = (outfits.size() > 0) ? outfits.get(0) : new OutfitModel();
			if(entry.getSyncDate() != null) {
				oldestSyncDate = Utils.dateToLongString(Utils.addDays(entry.getSyncDate(), mApplication.getOldestDateFallbackDays()));
			}else {
				oldestSyncDate = null;
			}
		}
		HttpRequest request = new HttpRequest(String.format(mState.url, mLoginData.getUserId()))
			.setParameter("auth_token", mAuthToken)
			.setParameter("page", mCurPage)
			.setParameter("page_size", mPageSize);
		if(oldestSyncDate != null) {
			request.setParameter("since", oldestSyncDate);
		}
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadEventsUrl() {
		mState = StyliticsCommon.Services.USER_OUTINGS;
		mNumPages = 0;
		// Adds today's date, formatted by Utils.dateToSqlDate, as the date parameter next to the
		// paging parameters.
		HttpRequest request = new HttpRequest(mState.url)
			.setParameter("auth_token", mAuthToken)
			.setParameter("page", mCurPage)
			.setParameter("page_size", mPageSize)
			.setParameter("date", Utils.dateToSqlDate(new Date()));
		
		try {
			mNetworkHelper.loadURLString(request, mState.id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Called with the raw response for serviceId. It parses the bytes into the database unless a
	 * skip is pending, then posts one step to the handler that requests the next page or the next
	 * service. Failures during parsing go through onConnectionFailed, which either re-enters this
	 * method to skip ahead or stops the sync, so the step is posted only when the failure count
	 * did not change.
	 */
	@Override
	public void onThreadDataReceived(ByteArrayBuffer bab, Integer serviceId,
	        Object tag) {
		
		// After stop() or a stopping failure, late responses are dropped without parsing or
		// posting.
		if(mStopSync == true) return;
		// Taken before parsing: the parsers report errors only by calling onConnectionFailed,
		// which raises this count.
		int failsBefore = failCount(serviceId);
		
		try {
			
			if(StyliticsCommon.Services.STYLES.id == serviceId) {
				if(mGoToNextWs == false) jsonStyles(bab);
				// A changed count means onConnectionFailed already handled this response. In
				// continue-on-fail mode, its nested call to this method has already posted the
				// skip step, so posting again here would advance the chain twice.
				if(failCount(serviceId) != failsBefore) return;
				// The next request is issued from the handler thread rather than from this
				// callback.
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						// Example: if a parse set mNumPages to 3, pages 1 and 2 each lead to
						// another request. Page 3 resets mCurPage and starts colors; with
						// mNumPages at 0 only the else branch runs.
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadStylesUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(200);
							mGoToNextWs = false;
							loadColorsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.COLORS.id == serviceId) {
				if(mGoToNextWs == false) jsonColors(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadColorsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(200);
							mGoToNextWs = false;
							loadBrandsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.BRANDS.id == serviceId) {
				if(mGoToNextWs == false) jsonBrands(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadBrandsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(300);
							mGoToNextWs = false;
							loadRetailersUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.RETAILERS.id == serviceId) {
				if(mGoToNextWs == false) jsonRetailers(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadRetailersUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(300);
							mGoToNextWs = false;
							loadFabricsUrl();
						}
					}
				});
			}
			
			if(StyliticsCommon.Services.FABRICS.id == serviceId) {
				if(mGoToNextWs == false) jsonFabrics(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadFabricsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(100);
							mGoToNextWs = false;
							loadPatternsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.PATTERNS.id == serviceId) {
				if(mGoToNextWs == false) jsonPatterns(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadPatternsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(100);
							mGoToNextWs = false;
							loadPlacementsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.PLACEMENTS.id == serviceId) {
				// Placements, street styles, community outfits and saved looks are not paged, so
				// their steps always reset the page and move on.
				if(mGoToNextWs == false) jsonPlacements(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						mCurPage = 1;
						mDelegate.onSyncProgress(300);
						mGoToNextWs = false;
						loadStreetStylesUrl();
					}
				});
			}else
			if(StyliticsCommon.Services.STREETSTYLES.id == serviceId) {
				if(mGoToNextWs == false) jsonStreetStyles(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						mCurPage = 1;
						mDelegate.onSyncProgress(400);
						mGoToNextWs = false;
						loadCommunityOutfitsUrl();
					}
				});
			}else
			if(StyliticsCommon.Services.COMMUNITY_OUTFITS.id == serviceId) {
				if(mGoToNextWs == false) jsonCommunityOutfits(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						mCurPage = 1;
						mDelegate.onSyncProgress(400);
						mGoToNextWs = false;
						loadMySavedLooksUrl();
					}
				});
			}else
			if(StyliticsCommon.Services.SAVED_LOOKS.id == serviceId) {
				if(mGoToNextWs == false) jsonMySavedLooks(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						mCurPage = 1;
						mDelegate.onSyncProgress(400);
						mGoToNextWs = false;
						loadClosetItemsUrl();
					}
				});
			}else
			
			if(StyliticsCommon.Services.USER_ITEMS.id == serviceId) {
				// Closet item and outfit pages can set mNumPages from a pagination block, so these
				// branches actually walk several pages.
				if(mGoToNextWs == false) jsonClosetItems(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadClosetItemsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(500);
							mGoToNextWs = false;
							loadUserOutfitsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.USER_OUTFITS.id == serviceId) {
				if(mGoToNextWs == false) jsonUserOutfits(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadUserOutfitsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(600);
							mGoToNextWs = false;
							loadEventsUrl();
						}
					}
				});
			}else
			if(StyliticsCommon.Services.USER_OUTINGS.id == serviceId) {
				if(mGoToNextWs == false) jsonEvents(bab);
				if(failCount(serviceId) != failsBefore) return;
				mHandler.post(new Runnable() {
					public void run() {
						if(mStopSync) return;
						if(mCurPage < mNumPages && mGoToNextWs == false) {
							mCurPage++;
							loadEventsUrl();
						}else {
							mCurPage = 1;
							mDelegate.onSyncProgress(600);
							mGoToNextWs = false;
							// Events are the last service; finishing them marks the sync finished
							// and notifies the delegate.
							finishSync();
						}
					}
				});
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			onConnectionFailed(null, serviceId, null);
		}
	}

	/**
	 * Does nothing; this class handles every response as raw bytes in onThreadDataReceived.
	 */
	@Override
	public void onJSONReceived(JSONObject jsonObject, Integer serviceId,
			Object tag) {
	}
	
	
	/**
	 * Besides setting the flag, cancels the request in flight; already posted steps return early
	 * because they check mStopSync.
	 */
	public void stop() {
		mStopSync = true;
		mNetworkHelper.cancel();
	}
	
	/**
	 * Called both by NetworkHelper and by the parsers on a parse error. It records the failure,
	 * then either skips this service or ends the sync.
	 */
	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		// Increments the per-service count, starting from 1 when the service has no entry yet.
		mFailedWsMap.put(serviceId, (mFailedWsMap.get(serviceId) != null ? mFailedWsMap.get(serviceId) + 1 : 1));
		
		if(mContinueOnFail) {
			mGoToNextWs = true;
			// Re-enters the data callback with mGoToNextWs set, so parsing is skipped and the
			// posted step jumps to the next service. A null result becomes an empty buffer, since
			// the bytes are not read in this case.
			onThreadDataReceived((resultObj != null ? resultObj.getByteArrayBuffer() : new ByteArrayBuffer(0)), serviceId, tag);
		}else {
			// Stopping the sync makes later callbacks and posted steps return early; mFinished
			// stays false, so isFinished tells this end apart from a completed chain.
			mStopSync = true;
			mHandler.post(new Runnable() {
				public void run() {
					mDelegate.onSyncFinished();
				}
			});
		}
	}

	/**
	 * Returns 0 for a service that has never failed.
	 */
	private int failCount(Integer serviceId) {
		Integer count = mFailedWsMap.get(serviceId);
		return count != null ? count : 0;
	}

	/**
	 * Streams a root JSON array, turns each element into a JSONObject and saves it as a style, all
	 * inside one transaction per page.
	 */
	private void jsonStyles(ByteArrayBuffer bab) {
		try {
			// The transaction is committed only when setTransactionSuccessful is reached. Any
			// early return or exception leaves it unmarked, so endTransaction in finally rolls
			// back the whole page.
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			// A non-array root rolls the page back, but no failure is recorded, so
			// onThreadDataReceived still advances the chain normally.
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonStyles Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				// readValue consumes the whole element, leaving the parser on its closing token,
				// so the next nextToken lands on the following element or on END_ARRAY.
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveStyle(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.STYLES.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Same flow as jsonStyles, saving each element with saveBrand.
	 */
	private void jsonBrands(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonBrands Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveBrand(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.BRANDS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Same flow as jsonStyles, saving each element with saveColor.
	 */
	private void jsonColors(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonColors Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveColor(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.COLORS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Same flow as jsonStyles, saving each element with saveFabric.
	 */
	private void jsonFabrics(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonFabrics Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveFabric(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.FABRICS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Same flow as jsonStyles, saving each element with savePattern.
	 */
	private void jsonPatterns(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonPatterns Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.savePattern(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.PATTERNS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Same flow as jsonStyles, saving each element with saveRetailer.
	 */
	private void jsonRetailers(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonRetailers Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveRetailer(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.RETAILERS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	
	/**
	 * Same flow as jsonStyles, saving each element with savePlacement.
	 */
	private void jsonPlacements(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonPlacements Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.savePlacement(item, mReplaceMode);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.PLACEMENTS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}		
	
	
	/**
	 * Saves each element as a look of type Streetstyle with 0L, ignoring mReplaceMode.
	 */
	private void jsonStreetStyles(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonStreetStyles Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveLook(item, "Streetstyle", 0L, false);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.STREETSTYLES.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}	
	
	
	/**
	 * Saves each element as a look of type Outfit with 0L, ignoring mReplaceMode.
	 */
	private void jsonCommunityOutfits(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonCommunityOutfits Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				mDbHelper.saveLook(item, "Outfit", 0L, false);
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.COMMUNITY_OUTFITS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}	
	
	
	/**
	 * Each element wraps a look: the nested savable object is saved with its savable_type, passing
	 * the logged-in user id where the other look parsers pass 0L.
	 */
	private void jsonMySavedLooks(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonStreetStyles Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				JSONObject savable = item.has("savable") ? item.getJSONObject("savable") : null;
				String savable_type = item.has("savable_type") ? item.getString("savable_type") : null;
				// Elements missing either savable or savable_type are skipped without counting as
				// a failure.
				if(savable != null && savable_type != null) {
					mDbHelper.saveLook(savable, savable_type, mLoginData.getUserId(), false);
				}
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.SAVED_LOOKS.id, null);
			return;
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}	

	
	private void processJSONItem(JSONObject itemObj, boolean partialSync) throws JSONException {
		// Deletion by id happens only in partial sync, when the helper reports the item as
		// removed. Otherwise the item is saved with the time its load began as its sync date, and
		// mReplaceMode chooses which save overload is used.
		if(partialSync && mDbHelper.isRemovedItem(itemObj)) {
			// getLong throws JSONException when the item has no id; this reaches the catch in
			// jsonClosetItems, counts as a failure and rolls back the page.
			mDbHelper.deleteClosetItem(itemObj.getLong("id"));
		}else {
			
			if(mReplaceMode) {
				mDbHelper.saveClosetItem(false, itemObj, mClosetSyncDate);
			}else {
				mDbHelper.saveClosetItem(itemObj, false, false, mClosetSyncDate);
			}
		}
	}
	
	/**
	 * Accepts two response shapes. A bare array is a partial sync, where removed items are
	 * deleted. An object holds an items array plus a pagination block that sets mNumPages; other
	 * root types roll back silently without recording a failure.
	 */
	private void jsonClosetItems(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());

			// first check root-level
			JsonToken current = jp.nextToken();
			boolean partialSync = false;
			// partialSync is decided only by the root token: an array sets it, and an object
			// leaves it false.
			if (current != JsonToken.START_ARRAY) {
				if (current != JsonToken.START_OBJECT) {
					System.out.println("jsonClosetItems Error: root should be array or object: quiting.");
					return;
				}
			}else {
				partialSync = true;
			}
			
			JSONObject item = null;
			int itemsCount = 0;
			if(!partialSync) {
				// Walks the root object field by field. Other fields are logged and skipped, so
				// field order in the response does not matter.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					// After this call, current is the value's first token, which the items branch
					// checks before reading records.
					current = jp.nextToken(); // move from field name to field value
					
					if("items".equals(fieldName)) {
						if (current == JsonToken.START_ARRAY) {
							// For each of the records in the array
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// read the record, this moves the parsing position to the end of it
								item = mapper.readValue(jp, JSONObject.class);
								itemsCount++;
								processJSONItem(item, partialSync);
							}
						} else {
							System.out.println("Error: records should be an array: skipping.");
							// skipChildren jumps past a nested array or object; for a scalar value
							// it does nothing, and the loop continues with the next field.
							jp.skipChildren();
						}
					}else
					if("pagination".equals(fieldName)) {
						JSONObject pagination = mapper.readValue(jp, JSONObject.class);
						// Example: total_count 2500 with page size 1000 gives 2.5, which rounds up
						// to 3 pages. Inside this object branch partialSync is false, so the
						// ceiling result is always used. A missing total_count throws
						// JSONException and fails the page.
						mNumPages = partialSync ? 1 : (int) Math.ceil((float)pagination.getInt("total_count") / (float)mPageSize);
					}else {
						System.out.println("Unprocessed property: " + fieldName);
						jp.skipChildren();
					}
				}
			}else {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					item = mapper.readValue(jp, JSONObject.class);
					itemsCount++;
					processJSONItem(item, partialSync);
				}
			}
			
			jp.close();
			
			// Only array responses update sync dates: every closet item of the user gets the
			// current time, inside the same transaction as the saves.
			if(partialSync) {
				//PERFORM DATE UPDATE
				mDbHelper.updateClosetItemsSyncDate(new Date(), mLoginData.getUserId(), null);
			}
			
			mDbHelper.getDb().setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.USER_ITEMS.id, null);
			return;
		} finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	
	/**
	 * Mirrors processJSONItem for outfits, except that each saved outfit gets its own new Date()
	 * instead of one date for the whole load.
	 */
	private void processJSONOutfit(JSONObject itemObj, boolean partialSync) throws JSONException {
		if(partialSync && mDbHelper.isRemovedOutfit(itemObj)) {
			mDbHelper.deleteOutfit(itemObj.getLong("id"));
		}else {
			if(mReplaceMode) {
				mDbHelper.saveOutfit(false, itemObj, new Date());
			}else {
				mDbHelper.saveOutfit(itemObj, false, false, new Date());
			}
		}
	}
	
	/**
	 * Same two-shape parsing as jsonClosetItems, with the records under outfits. In partial mode
	 * it calls updateOutfitsSyncDate.
	 */
	private void jsonUserOutfits(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			JSONObject item = null;
			// first check root-level
			JsonToken current = jp.nextToken();
			boolean partialSync = false;
			if (current != JsonToken.START_ARRAY) {
				if (current != JsonToken.START_OBJECT) {
					System.out.println("jsonUserOutfits Error: root should be array or object: quiting.");
					return;
				}
			}else {
				partialSync = true;
			}

			int itemsCount = 0;
			
			if(!partialSync) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					current = jp.nextToken(); // move from field name to field value

					if ("outfits".equals(fieldName)) {
						if (current == JsonToken.START_ARRAY) {
							// For each of the records in the array
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// read the record, this moves the parsing position to the end of it
								item = mapper.readValue(jp, JSONObject.class);
								itemsCount++;
								processJSONOutfit(item, partialSync);
							}
						} else {
							System.out.println("Error: records should be an array: skipping.");
							jp.skipChildren();
						}
					}else
					if("pagination".equals(fieldName)) {
						JSONObject pagination = mapper.readValue(jp, JSONObject.class);
						// Same page count rule as closet items: ceil(total_count / mPageSize).
						mNumPages = partialSync ? 1 : (int) Math.ceil((float)pagination.getInt("total_count") / (float)mPageSize);
					}else {
						System.out.println("Unprocessed property: " + fieldName);
						jp.skipChildren();
					}
				}
			}
			else {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					item = mapper.readValue(jp, JSONObject.class);
					itemsCount++;
					processJSONOutfit(item, partialSync);
				}
			}
			jp.close();
			
			if(partialSync) {
				//PERFORM DATE UPDATE
				mDbHelper.updateOutfitsSyncDate(new Date(), mLoginData.getUserId(), null);
			}

			mDbHelper.getDb().setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.USER_OUTFITS.id, null);
			return;
		} finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Expects a root array of events, saved within one transaction per page.
	 */
	private void jsonEvents(ByteArrayBuffer bab) {
		try {
			mDbHelper.getDb().beginTransaction();
			ObjectMapper mapper = JacksonHelper.getObjectMapperJsonOrg();
			JsonFactory f = JacksonHelper.getMappingFactory();
			JsonParser jp = f.createParser(bab.toByteArray());
			
			// first check root-level
			JsonToken current = jp.nextToken();
			if (current != JsonToken.START_ARRAY) {
			    System.out.println("jsonEvents Error: root should be array: quiting.");
			    return;
			}
			
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject item = mapper.readValue(jp, JSONObject.class);
				if(item.has("id")) {
					mDbHelper.saveEvent(item, false);
				}
				// mReplaceMode picks the one-argument saveEvent over the overload called with
				// false.
				if(mReplaceMode) {
					mDbHelper.saveEvent(item);
				}else {
					mDbHelper.saveEvent(item, false);
				}
			}
			jp.close();
			mDbHelper.getDb().setTransactionSuccessful();
		} catch(Exception ex) {
			ex.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.USER_OUTINGS.id, null);
		}finally {
			mDbHelper.getDb().endTransaction();
		}
	}
	
	/**
	 * Removes user-related rows and shared tables such as brand, retailer and placement, but keeps
	 * fabric, pattern, style and color. The statements run one by one outside a transaction, so a
	 * SQLException stops the rest while the earlier deletes stay done.
	 */
	private void clearDatabaseUserSpecific() {
		try {
			// Turns on SQLite foreign key enforcement for this connection before the deletes, so
			// any foreign key actions declared in the schema apply to them.
			mDbHelper.getDb().execSQL("PRAGMA foreign_keys = ON;");
			mDbHelper.getDb().execSQL("DELETE FROM brand");
			mDbHelper.getDb().execSQL("DELETE FROM retailer");
			mDbHelper.getDb().execSQL("DELETE FROM placement");
			mDbHelper.getDb().execSQL("DELETE FROM look");
			mDbHelper.getDb().execSQL("DELETE FROM recommendation");
			mDbHelper.getDb().execSQL("DELETE FROM user");
			mDbHelper.getDb().execSQL("DELETE FROM closet_item");
			mDbHelper.getDb().execSQL("DELETE FROM outfit");
			mDbHelper.getDb().execSQL("DELETE FROM event");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as clearDatabaseUserSpecific, but also empties fabric, pattern, style and color.
	 */
	private void clearDatabase() {
		try {
			mDbHelper.getDb().execSQL("PRAGMA foreign_keys = ON;");
			mDbHelper.getDb().execSQL("DELETE FROM fabric");
			mDbHelper.getDb().execSQL("DELETE FROM pattern");
			mDbHelper.getDb().execSQL("DELETE FROM style");
			mDbHelper.getDb().execSQL("DELETE FROM color");
			mDbHelper.getDb().execSQL("DELETE FROM brand");
			mDbHelper.getDb().execSQL("DELETE FROM retailer");
			mDbHelper.getDb().execSQL("DELETE FROM placement");
			mDbHelper.getDb().execSQL("DELETE FROM look");
			mDbHelper.getDb().execSQL("DELETE FROM recommendation");
			mDbHelper.getDb().execSQL("DELETE FROM user");
			mDbHelper.getDb().execSQL("DELETE FROM closet_item");
			mDbHelper.getDb().execSQL("DELETE FROM outfit");
			mDbHelper.getDb().execSQL("DELETE FROM event");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The only place mFinished becomes true.
	 */
	protected void finishSync() {
		mFinished = true;
		mDelegate.onSyncFinished();
	}
	
	/**
	 * Takes effect at the next failure, since onConnectionFailed reads it each time.
	 */
	public void setContinueOnFail(boolean continueOnFail) {
		mContinueOnFail = continueOnFail;
	}
	
	/**
	 * Read by each parser for every item, so changing it mid-sync affects the pages that follow.
	 */
	public void setReplaceMode(boolean replaceMode) {
		mReplaceMode = replaceMode;
	}
	
	/**
	 * Read only when the first closet item or outfit page is requested.
	 */
	public void setUseSince(boolean useSince) {
		mUseSince = useSince;
	}
	
	/**
	 * Must be constructed on a thread with a Looper, because the field initializer creates a
	 * Handler bound to the current thread.
	 */
	public SyncManager(Context context, DbDataHelper dbHelper, SyncManagerCallbacks delegate, StyliticsApplication application) {
		mDelegate = delegate;
		mCtx = context;
		// The same instance is registered for both result callbacks, so responses and failures all
		// reach onThreadDataReceived and onConnectionFailed.
		mNetworkHelper = new NetworkHelper(this);
		mNetworkHelper.setThreadDelegate(this);
		mNetworkHelper.setSkipJSONReceived(true);
		mDbHelper = dbHelper;
		mApplication = application;
		// Login data and token are read once here; every later request uses this token and user
		// id.
		mLoginData = mApplication.getLoginData();
		mAuthToken = mLoginData.getToken();
		mState = StyliticsCommon.Services.STYLES;
	}
	
}
