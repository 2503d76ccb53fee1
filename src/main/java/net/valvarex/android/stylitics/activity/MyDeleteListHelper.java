/*
 * Sends an authenticated DELETE for one list and reports the outcome through three abstract hooks
 * that subclasses implement. startListDeleteRequest calls onPreExecute first and then issues the
 * request. The shared callback object maps a JSON reply, a parse error, a connection failure or a
 * malformed URL onto onSuccess or onFail.
 */
package net.valvarex.android.stylitics.activity;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyDeleteListHelper {
	protected abstract void onPreExecute();
	protected abstract void onFail();
	protected abstract void onSuccess();
	
	private NetworkHelper mDeleteListNetworkHelper;
	private NetworkHelper.NetworkHelperCallbacks mDeleteListNetworkHelperCallbacks = new NetworkHelper.NetworkHelperCallbacks() {
		@Override
		public void onJSONReceived(JSONObject object, Integer serviceId, Object tag) {
			try {
				// A reply with no "destroyed" key, or with a non-boolean value, throws
				// JSONException and is treated as a failure below; only true leads to onSuccess.
				boolean isItemDestroyed = object.getBoolean("destroyed");
				if (!isItemDestroyed) {
					MyDeleteListHelper.this.onFail();
				} else {
					MyDeleteListHelper.this.onSuccess();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				MyDeleteListHelper.this.onFail();
			}
		}
		
		@Override
		public void onConnectionFailed(AsyncURLConnectionResult resultObj, Integer serviceId, Object tag) {
			MyDeleteListHelper.this.onFail();
		}
	};
	
	private String mUserToken;
	
	// ****************************************************************************
	// ****************************************** Methods
	// ****************************************************************************
	
	public MyDeleteListHelper(String userToken) {
		mDeleteListNetworkHelper = new NetworkHelper(mDeleteListNetworkHelperCallbacks);
		mUserToken = userToken;
	}
	
	public void startListDeleteRequest(long listId) {
		onPreExecute();
		 
		// The list id fills the placeholder in the service URL pattern, and the service id is
		// passed along so the callbacks can tell which request answered.
		HttpRequest request = new HttpRequest(String.format(StyliticsCommon.Services.LISTS_LIST.url, listId));
		request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
		request.setParameter("auth_token", mUserToken);
		try {
			mDeleteListNetworkHelper.loadURLString(request, StyliticsCommon.Services.LISTS_LIST.id);
		} catch (MalformedURLException e) {
			// A bad URL goes through the same failure callback with a null result, so subclasses
			// still see onFail after onPreExecute.
			mDeleteListNetworkHelperCallbacks.onConnectionFailed(null, StyliticsCommon.Services.LISTS_LIST.id, null);
		}
	}
}
