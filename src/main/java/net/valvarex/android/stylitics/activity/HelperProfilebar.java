/*
 * Helpers shared by screens with a profile bar: send a follow or unfollow request for a user, keep
 * a UserModel's followed flag in step with database change messages, broadcast a user update, and
 * detect default avatar URLs. notifyObserversForUser and updateUserFromObservable are the two ends
 * of one message. The first posts a "user" DbChangeMessage, and the second applies it to another
 * holder's copy of that user.
 */
package net.valvarex.android.stylitics.activity;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.data.DbChangeMessage;
import net.valvarex.android.stylitics.data.DbDataHelper;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

public class HelperProfilebar {
	
	public static void sendFollowingRequest(long userToFollowId, long userCurrentId, 
			boolean follow, StyliticsApplication mApplication, NetworkHelper mNetworkHelper, NetworkHelper.NetworkHelperCallbacks networkCallbacks) {
		HttpRequest request;
		 if (follow) { //Add user to Following (POST)
			// USER_FOLLOWING.url is a format pattern filled with the current user's id; a follow
			// POSTs to it with the target id as a parameter.
			request = new HttpRequest(String.format(StyliticsCommon.Services.USER_FOLLOWING.url, userCurrentId));
			request.setMethod(HttpRequest.REQUEST_METHOD.POST);
			request.setParameter("id", userToFollowId);
			request.setParameter("auth_token", mApplication.getUserToken());
			try {
				mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_FOLLOWING.id);
			} catch (MalformedURLException e) {
				// A malformed URL is reported as a failure under the same USER_FOLLOWING id the
				// success path uses, so the caller handles both outcomes in one place.
				networkCallbacks.onConnectionFailed(null, StyliticsCommon.Services.USER_FOLLOWING.id, null);
			}
		} else { //Delete user from Following (DELETE)
			// An unfollow appends "/" and the target id to the same collection URL, so target 42
			// gives ".../42"; the id is also sent as a parameter.
			request = new HttpRequest(String.format(StyliticsCommon.Services.USER_FOLLOWING.url, userCurrentId) + "/" + userToFollowId);
			request.setMethod(HttpRequest.REQUEST_METHOD.DELETE);
			request.setParameter("id", userToFollowId);
			request.setParameter("auth_token", mApplication.getUserToken());
			try {
				mNetworkHelper.loadURLString(request, StyliticsCommon.Services.USER_FOLLOWING.id);
			} catch (MalformedURLException e) {
				networkCallbacks.onConnectionFailed(null, StyliticsCommon.Services.USER_FOLLOWING.id, null);
			}
		}
	}
	
	/**
	 * The observable argument is the notified data object. Only the followed flag is copied, and
	 * only when the message is for table "user" and carries a user with the same id.
	 */
	public static void updateUserFromObservable(Object observable, UserModel mCurrentUser) {
		if (observable instanceof DbChangeMessage) {
			DbChangeMessage msg = (DbChangeMessage) observable;
			if(msg.getTableName().equals("user")){
				try {
					// If getWhat is not a UserModel the cast throws; the exception is caught and
					// logged, and mCurrentUser stays unchanged.
					UserModel u = (UserModel)msg.getWhat();									
					if(u != null && u.getId() == mCurrentUser.getId())
						mCurrentUser.setFollowed(u.isFollowed());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void notifyObserversForUser(DbDataHelper mDbHelper, UserModel mCurrentUser) {
		// setChanged must come first, because java.util.Observable.notifyObservers does nothing
		// unless the changed flag is set.
		mDbHelper.getObservable().setChanged();
		mDbHelper.getObservable().notifyObservers(new DbChangeMessage("user", DbChangeMessage.ACTION.Update, mCurrentUser));
		
	}
	
	public static boolean isMissingAvatar(String url) {
		// A null or empty URL, or a default female or male avatar path, means the user has no
		// avatar of their own.
		return (url == null || "".equals(url) 
				|| url.contains("profile_defaults/female_avatar")
				|| url.contains("profile_defaults/male_avatar"));
	}
	
	
}
