package net.valvarex.android.stylitics.activity;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A user of the backend replacement besides the one the app runs for, acting as another phone
 * would: their public items (jeans and a blouse) and an outfit of both for cloudy, mild workdays,
 * their likes, saves and closet setting. Sign the other user up before the app's own user, since
 * TestApp.signIn stores each new login as the app's.
 */
final class OtherUser {

	final UserModel user;
	final String token;
	long jeans;
	long blouse;
	long outfit;

	private OtherUser(UserModel user, String token) {
		this.user = user;
		this.token = token;
	}

	static OtherUser signUp(String firstName) throws Exception {
		UserModel user = TestApp.signIn(firstName, "female");
		return new OtherUser(user, ((StyliticsApplication) RuntimeEnvironment.getApplication()).getLoginData().getToken());
	}

	/** Their two items and the outfit of both, named after them so that a search finds it alone. */
	OtherUser withOutfit() throws Exception {
		String items = "/users/" + user.getId() + "/items";
		jeans = call("POST", items, "item[name]=Jeans&item[item_style]=Jeans&item[brand_name]=Lumen Denim").getLong("id");
		blouse = call("POST", items, "item[name]=Blouse&item[item_style]=Blouse&item[brand_name]=Northline").getLong("id");
		outfit = call("POST", "/users/" + user.getId() + "/outfits", "outfit[name]=" + user.getUserName()
				+ "&outfit[item_ids][]=" + jeans + "&outfit[item_ids][]="
				+ blouse + "&outfit[tags][weather_tags][]=cloudy&outfit[tags][temperature_tags][]=mild"
				+ "&outfit[tags][occasion_tags][]=work").getLong("id");
		return this;
	}

	/** A request of this user's. */
	JSONObject call(String method, String path, String form) throws Exception {
		return TestApp.call(method, path + (path.contains("?") ? "&" : "?") + "auth_token=" + token, form);
	}

	/** The texts of this user's unread notifications, newest first. */
	String notifications() throws Exception {
		JSONArray list = call("GET", "/notifications", null).getJSONArray("data");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			texts.append(list.getJSONObject(i).getString("text")).append('\n');
		}
		return texts.toString();
	}
}
