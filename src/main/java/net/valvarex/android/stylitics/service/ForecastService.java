/*
 * Fetches a weather forecast for a location and reports the outcome to a caller's Messenger.
 * onStartCommand reads the optional Messenger and the Location extras, formats "lat,lon" into the
 * FORECAST URL and starts a GET through NetworkHelper. NetworkHelper answers through
 * onJSONReceived or onConnectionFailed. A non-empty result is merged into the application's shared
 * forecast map and reported as RESULT_OK, while a failure sends RESULT_CANCELED. Both callbacks
 * call stopSelf, and onDestroy cancels the helper.
 */
package net.valvarex.android.stylitics.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONObject;

public class ForecastService extends Service implements NetworkHelper.NetworkHelperCallbacks {

	public static final String LOG_TAG = "ForecastService";

	public static final String EXTRA_MESSENGER = "messenger";

	public static final String EXTRA_LOCATION = "location";

	private NetworkHelper mNetworkHelper;
	private StyliticsApplication mApplication;
	/**
	 * Overwritten by each start command, so only the latest caller gets the reply.
	 */
	private Messenger mMessenger;

	@Override
	public void onCreate() {
		super.onCreate();
		mNetworkHelper = new NetworkHelper(this);
		mApplication = (StyliticsApplication) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Null when the extra is absent, in which case every reply is skipped.
			mMessenger = intent.hasExtra(EXTRA_MESSENGER) ? (Messenger) intent.getExtras().get(EXTRA_MESSENGER) : null;
			if (intent.hasExtra(EXTRA_LOCATION)) {
				Location location = (Location) intent.getExtras().get(EXTRA_LOCATION);
				if (location != null) {
					// E.g. latitude 40.4 and longitude -3.7 give "40.4,-3.7", which is substituted
					// into the FORECAST URL format.
					String strLocation = location.getLatitude() + "," + location.getLongitude();
					HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.FORECAST.url, strLocation));
					request.setMethod(HttpRequest.REQUEST_METHOD.GET);
					try {
						mNetworkHelper.loadURLString(request, StyliticsCommon.Services.FORECAST.id);
					} catch (MalformedURLException e) {
						// Every failure path calls onConnectionFailed with a null result, so the
						// caller gets RESULT_CANCELED and the service stops.
						onConnectionFailed(null, StyliticsCommon.Services.FORECAST.id, null);
					}
				} else {
					onConnectionFailed(null, StyliticsCommon.Services.FORECAST.id, null);
				}
			} else {
				onConnectionFailed(null, StyliticsCommon.Services.FORECAST.id, null);
			}
		} catch (Exception e) {
			// Any other error is logged and reported like a connection failure.
			e.printStackTrace();
			onConnectionFailed(null, StyliticsCommon.Services.FORECAST.id, null);
		}
		// After a START_STICKY restart the intent can be null; hasExtra then throws, and the outer
		// catch sends it down the failure path.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNetworkHelper != null) {
			mNetworkHelper.cancel();
		}
	}

	@Override
	public void onJSONReceived(JSONObject response, Integer serviceId, Object tag) {
		final StyliticsApplication application = (StyliticsApplication) getApplication();
		// Units are set from the response before the forecasts are checked, so they update even
		// when no forecast is parsed.
		application.setUnits(ForecastModel.unitsFromJson(response));
		HashMap<String, ForecastModel> forecasts = application.getForecasts();
		HashMap<String, ForecastModel> tmpForecasts = ForecastModel.fromJson(response);
		// The raw response is cached under "key_forecasts" whenever a database helper exists, even
		// if it holds no forecasts.
		if (mApplication != null && mApplication.getDbHelper() != null)
			GeneralCacheModel.saveCache(mApplication.getDbHelper(), 0L, "key_forecasts", response.toString());
		// With an empty parse the caller is sent no message at all; the service just stops.
		if (tmpForecasts.size() > 0) {
			for (Map.Entry<String, ForecastModel> entry : tmpForecasts.entrySet()) {
				String key = entry.getKey();
				ForecastModel value = entry.getValue();
				// Keys from the response overwrite existing entries; keys absent from the response
				// keep their old forecasts.
				forecasts.put(key, value);
			}
			if (mMessenger != null) {
				Message msg = Message.obtain();
				// arg1 carries the result code; the caller reads it to tell success from failure.
				msg.arg1 = Activity.RESULT_OK;
				try {
					mMessenger.send(msg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
		stopSelf();
	}

	@Override
	public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
		if (mMessenger != null) {
			Message msg = Message.obtain();
			msg.arg1 = Activity.RESULT_CANCELED;
			try {
				mMessenger.send(msg);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		stopSelf();
	}

}
