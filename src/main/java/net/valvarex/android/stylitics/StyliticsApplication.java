/*
 * Process-wide Application that holds the session state: login data, the logged-in user, weather
 * forecasts, notifications, liked and wishlisted ids with their update timestamps, and the
 * measurement units. onCreate fills every field with an empty starting value, publishes the
 * instance and configures the image loader and the Facebook SDK. The getters for user, login data,
 * forecasts and units fall back to persisted storage whenever the in-memory value is empty. That
 * storage is either a GeneralCacheModel row reached through a lazily opened DbDataHelper, or
 * LoginStorageManager. logoutUser clears the stored login and returns the session collections and
 * timestamps to their onCreate values.
 */
package net.valvarex.android.stylitics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.valvarex.android.stylitics.activity.RecommendationsActivity;
import net.valvarex.android.stylitics.activity.ReminderManager;
import net.valvarex.android.stylitics.activity.SignInActivity;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.data.model.WishlistItemModel;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.util.ImageLoaderHelper;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main application instance
 */
public class StyliticsApplication extends Application {

	/**
	 * Keyed by ForecastModel.dateToHashKeyString of a day; onLowMemory relies on that format to
	 * keep only today and tomorrow.
	 */
	private HashMap<String, ForecastModel> mForecasts;
	private Class<?> mAfterLoginClass;
	private Class<?> mLoginClass;
	private UserModel mLoggedUser;
	private MyLoginManager.LoginData mLoginData;
	private DbDataHelper mDbHelper = null;
	/**
	 * Each of these timestamps starts at 0 and drops back to 0 on logout; only callers set them.
	 */
	private long mNotificationsUpdated;
	private ArrayList<NotificationModel> mNotifications;
	private HashSet<Long> mLikedItemIds;
	private HashSet<Long> mLikedOutfitIds;
	private HashSet<Long> mLikedStreetStyleIds;
	private long mLikedItemsUpdated;
	private long mLikedOutfitsUpdated;
	private long mLikedStreetStylesUpdated;
	private long mWishlistedItemsUpdated;
	/**
	 * Becomes true only when setLoggedUser receives a user with a positive id, so a user restored
	 * from cache by getLoggedUser leaves it false; logout resets it.
	 */
	private boolean mManualLogin;
	private HashMap<Long, WishlistItemModel> mWishlistedItems;
	/**
	 * Starts from the PLACEMENTS service id; this class offers no setter, so the getter always
	 * returns that id.
	 */
	private int mPartialSyncStartServiceId = StyliticsCommon.Services.PLACEMENTS.id;
	private NotificationModel mNotificationToProcess;
	public static int wishWishlistItemsCount = 0;
	private UnitLocale.Units mUnits;

	/**
	 * Typed as Application, so callers must cast to reach the methods here; it is null until
	 * onCreate runs.
	 */
	private static Application sInstance;

	@Override
	public void onCreate() {
		super.onCreate();

		mAfterLoginClass = RecommendationsActivity.class;
		mLoginClass = SignInActivity.class;
		sInstance = this;
		mForecasts = new HashMap<>();
		mNotificationsUpdated = 0;
		mNotifications = new ArrayList<>();
		mLikedItemIds = new HashSet<>();
		mLikedOutfitIds = new HashSet<>();
		mLikedStreetStyleIds = new HashSet<>();
		mWishlistedItems = new HashMap<>();
		mLikedItemsUpdated = 0;
		mLikedOutfitsUpdated = 0;
		mLikedStreetStylesUpdated = 0;
		mWishlistedItemsUpdated = 0;
		mLoggedUser = new UserModel();
		// User id 0 counts as "absent" in getLoginData, so the first call reloads the real login
		// from LoginStorageManager.
		mLoginData = new MyLoginManager.LoginData("", 0, "");
		mManualLogin = false;

		// The image loader is configured here, before any activity asks it to load an image.
		initUniversalImageLoader(getApplicationContext());
		// Facebook login (SignInActivity, SignUpActivity) needs the SDK initialised first.
		FacebookSdk.sdkInitialize(getApplicationContext());

		Log.i("STYLITICS", "APP CREATE");
	}

	public static Application getInstance() {
		return sInstance;
	}

	public synchronized UserModel getLoggedUser() {
		// first try to get user info from local cache, if it's available
		if (mLoggedUser == null || mLoggedUser.getId() == 0) {
			if (getDbHelper()!= null) {
				try {
					GeneralCacheModel cachedData = GeneralCacheModel.selectCache(getDbHelper(), 0,
							"user_data");
					// An empty value is what setLoggedUser stores for a logged-out user, so the
					// placeholder stays in place.
					if (cachedData.getValue() != null && !"".equals(cachedData.getValue())) {
						mLoggedUser = UserModel.fromJson(new JSONObject(cachedData.getValue()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return mLoggedUser;
	}

	public synchronized void setLoggedUser(UserModel mLoggedUser) {
		this.mLoggedUser = mLoggedUser;
		if (mLoggedUser != null && mLoggedUser.getId() > 0) {
			mManualLogin = true;
		}

		try {
			if (getDbHelper() != null) {
				// For a null user or an id of 0 or less, the empty string overwrites "user_data",
				// so a later getLoggedUser finds nothing to restore.
				String toSave = "";
				if (this.mLoggedUser != null && this.mLoggedUser.getId() > 0) {
					toSave = UserModel.toJson(this.mLoggedUser).toString();
				}
				GeneralCacheModel.saveCache(getDbHelper(), 0, "user_data", toSave);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("STYLITICS", "SET USER");
	}

	public synchronized void setLoginData(MyLoginManager.LoginData mLoginData) {
		this.mLoginData = mLoginData;
		Log.i("STYLITICS", "SET DATA");
	}

	public synchronized MyLoginManager.LoginData getLoginData() {
		// first try to get login info from local cache, if it's available
		if (mLoginData == null || mLoginData.getUserId() == 0) {
			LoginStorageManager storageManager = new LoginStorageManager(getApplicationContext());
			// Both a non-null token and a positive user id are needed; otherwise the zero-id
			// placeholder is returned.
			if (storageManager.getToken() != null && storageManager.getUserId() > 0) {
				mLoginData = new MyLoginManager.LoginData(storageManager.getToken(),
						storageManager.getUserId(), storageManager.getGender());
			}
		}

		return mLoginData;
	}

	public boolean isLoggedIn() {
		MyLoginManager.LoginData loginData = getLoginData();
		UserModel user = getLoggedUser();
		if (loginData == null || user == null) {
			return false;
		} else {
			// Example: login user id 42 and cached user id 42 give true; a user still at id 0, or
			// ids 42 and 17, give false.
			return loginData.getUserId() > 0 && user.getId() > 0
					&& loginData.getUserId() == user.getId();
		}
	}

	public boolean isLoggedInManual() {
		return isLoggedIn() && mManualLogin;
	}

	public synchronized void logoutUser() {
		// Storage is cleared before the in-memory login data is zeroed, because getLoginData
		// reloads from LoginStorageManager whenever the user id is 0.
		ReminderManager.cancelLocalReminders(getApplicationContext());

		LoginStorageManager storageManager = new LoginStorageManager(getApplicationContext());
		storageManager.logout();
		setLoginData(new MyLoginManager.LoginData("", 0, ""));
		setLoggedUser(new UserModel());
		mForecasts = new HashMap<>();
		mNotificationsUpdated = 0;
		mNotifications = new ArrayList<>();
		mLikedItemIds = new HashSet<>();
		mLikedOutfitIds = new HashSet<>();
		mLikedStreetStyleIds = new HashSet<>();
		mWishlistedItems = new HashMap<>();
		mLikedItemsUpdated = 0;
		mLikedOutfitsUpdated = 0;
		mLikedStreetStylesUpdated = 0;
		mWishlistedItemsUpdated = 0;
		mManualLogin = false;
	}

	public String getUserToken() {
		// The empty string comes back only when getLoginData returns null; a placeholder login
		// yields its own empty token.
		return getLoginData() != null ? getLoginData().getToken() : "";
	}

	public Class<?> getAfterLoginClass() {
		return mAfterLoginClass;
	}

	public Class<?> getLoginClass() {
		return mLoginClass;
	}

	public HashMap<String, ForecastModel> getForecasts() {
		// first try to get forecasts from local cache, if available
		if (mForecasts == null || mForecasts.size() == 0) {
			if (getDbHelper() != null) {
				try {
					GeneralCacheModel cache = GeneralCacheModel.selectCache(getDbHelper(), 0,
							"key_forecasts");
					if (cache != null && cache.getId() > 0) {
						mForecasts = ForecastModel.fromJson(new JSONObject(cache.getValue()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mForecasts;
    }

    /**
     * Changes memory only; nothing is written to the "key_forecasts" row here.
     */
    public void setForecasts(HashMap<String, ForecastModel> forecasts) {
        mForecasts = forecasts;
    }

    public long getNotificationsUpdated() {
        return mNotificationsUpdated;
    }

    public void setNotificationsUpdated(long mNotificationsUpdated) {
        this.mNotificationsUpdated = mNotificationsUpdated;
    }



    public ArrayList<NotificationModel> getNotifications() {
        return mNotifications;
    }

    public void setNotifications(ArrayList<NotificationModel> mNotifications) {
        this.mNotifications = mNotifications;
    }



    /**
     * These synchronized accessors return the live set itself, so the lock covers only swapping
     * the reference; changes a caller makes to the returned set are shared with every other
     * holder.
     */
    public synchronized HashSet<Long> getLikedItemIds() {
        return mLikedItemIds;
    }

    public synchronized void setLikedItemIds(HashSet<Long> mLikedItemIds) {
        this.mLikedItemIds = mLikedItemIds;
    }

    public synchronized HashSet<Long> getLikedOutfitIds() {
        return mLikedOutfitIds;
    }

    public synchronized void setLikedOutfitIds(HashSet<Long> mLikedOutfitIds) {
        this.mLikedOutfitIds = mLikedOutfitIds;
    }

    public synchronized HashSet<Long> getLikedStreetStyleIds() {
        return mLikedStreetStyleIds;
    }

    public synchronized void setLikedStreetStyleIds(HashSet<Long> mLikedStreetStyleIds) {
        this.mLikedStreetStyleIds = mLikedStreetStyleIds;
    }

    /* USE WITH CARE!  returns map containing detailed info for wishlist items */
    public synchronized HashMap<Long, WishlistItemModel> getWishlistedItems() {
        return mWishlistedItems;
    }

    public synchronized void setWishlistedItems(HashMap<Long, WishlistItemModel> mWishlistedItems) {
        this.mWishlistedItems = mWishlistedItems;
    }

    /**
     * Created and opened on the first call and then reused; nothing in this class closes it.
     */
    public DbDataHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DbDataHelper(getApplicationContext());
            mDbHelper.open();
        }
        return mDbHelper;
    }

    public int getPartialSyncStartServiceId() {
        return mPartialSyncStartServiceId;
    }

    public NotificationModel getNotificationToProcess() {
        return mNotificationToProcess;
    }

    public void setNotificationToProcess(NotificationModel mNotificationToProcess) {
        this.mNotificationToProcess = mNotificationToProcess;
    }

    public int getOldestDateFallbackDays() {
        return -2;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // free notifications (Arraylist)
        setNotifications(new ArrayList<NotificationModel>());

        // free all forecast keys except today and tomorrow
        Date today = new Date();
        String todayKey = ForecastModel.dateToHashKeyString(today);
        String tomorrowKey = ForecastModel.dateToHashKeyString(Utils.addDays(today, 1));

        // getForecasts may first reload the map from the cache. Iterator.remove is used because
        // removing through the map inside this loop would throw ConcurrentModificationException.
        // Example: keys for yesterday, today, tomorrow and the day after leave only today and
        // tomorrow.
        Iterator<Map.Entry<String, ForecastModel>> it = getForecasts().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ForecastModel> entry = it.next();
            if (!entry.getKey().equals(todayKey) && !entry.getKey().equals(tomorrowKey)) {
                it.remove();
            }
        }
    }

    public long getLikedItemsUpdated() {
        return mLikedItemsUpdated;
    }

    public void setLikedItemsUpdated(long mLikedItemsUpdated) {
        this.mLikedItemsUpdated = mLikedItemsUpdated;
    }

    public long getLikedOutfitsUpdated() {
        return mLikedOutfitsUpdated;
    }

    public void setLikedOutfitsUpdated(long mLikedOutfitsUpdated) {
        this.mLikedOutfitsUpdated = mLikedOutfitsUpdated;
    }

    public long getLikedStreetStylesUpdated() {
        return mLikedStreetStylesUpdated;
    }

    public void setLikedStreetStylesUpdated(long mLikedStreetStylesUpdated) {
        this.mLikedStreetStylesUpdated = mLikedStreetStylesUpdated;
    }

    public long getWishlistedItemsUpdated() {
        return mWishlistedItemsUpdated;
    }

    public void setWishlistedItemsUpdated(long mWishlistedItemsUpdated) {
        this.mWishlistedItemsUpdated = mWishlistedItemsUpdated;
    }

    public UnitLocale.Units getUnits() {
        // Loaded once and then cached until setUnits; without a helper or a stored row, an empty
        // string goes to UnitLocale.unitsFromString, which picks the result.
        if (mUnits == null) {
            String units = "";
            if (getDbHelper() != null) {
                GeneralCacheModel cache = GeneralCacheModel.selectCache(getDbHelper(), 0, "key_units");
                units = cache != null ? cache.getValue() : "";
            }
            mUnits = UnitLocale.unitsFromString(units);
        }
        return mUnits;
    }

    public void setUnits(UnitLocale.Units mUnits) {
        try {
            // A null value is not saved, but the field is still set to null, so the next getUnits
            // reloads the previously stored name.
            if (getDbHelper() != null && mUnits != null) {
                // Stores the enum name, the same string getUnits later passes to
                // UnitLocale.unitsFromString.
                GeneralCacheModel.saveCache(getDbHelper(), 0, "key_units", mUnits.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mUnits = mUnits;
    }

    /**
     * Static and given the helper, so it can run without this instance; it empties four tables and
     * drops the "key_user_refinement_options" cache row.
     */
    public static void deleteGenderSpecificTables(DbDataHelper db) {
        db.getDb().execSQL("DELETE FROM style");
        db.getDb().execSQL("DELETE FROM placement");
        db.getDb().execSQL("DELETE FROM look");
        db.getDb().execSQL("DELETE FROM recommendation");
        GeneralCacheModel.deleteCache(db, "key_user_refinement_options");
    }

	private void initUniversalImageLoader(Context context) {
		// Custom configuration tuning
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Thread priority is NORM_PRIORITY - 2, that is 3. Files on disk expire after 60*60*24*20
		// = 1,728,000 seconds, and the disk cache holds at most 50*1024*1024 = 52,428,800 bytes.
		// Only one decoded size per image is kept in memory.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new LimitedAgeDiscCache(cacheDir, 60*60*24*20)) // 20 days expire
				.diskCacheSize(50 * 1024 * 1024) // 50 MiB
				.defaultDisplayImageOptions(ImageLoaderHelper.getDisplayOptionsDefault(R.drawable.empty_photo))
				.imageDecoder(new ImageLoaderHelper.CustomImageDecoder(false));

		ImageLoaderConfiguration config = builder.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
