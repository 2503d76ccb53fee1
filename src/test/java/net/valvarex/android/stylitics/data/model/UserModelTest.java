/*
 * Checks that a server user object read by UserModel.fromJson gives back the same value for every
 * key through UserModel.toJson, and that this still holds after a Parcel round trip. It also
 * checks that a reply whose id can't be read gives id 0 and gender Female.
 */
package net.valvarex.android.stylitics.data.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserModelTest {

	private static final String SERVER_USER = "{\"id\":42,\"user_name\":\"ann\",\"email\":\"ann@example.com\","
			+ "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"full_name\":\"Ann Lee\",\"gender\":\"male\","
			+ "\"birthday\":\"03-15-1995\",\"country\":\"US\",\"zip_code\":\"10001\","
			+ "\"avatar_image_url\":\"http://localhost:8080/avatars/42.jpg\",\"public_closet\":true,"
			+ "\"receives_outfit_email\":true,\"isFollowed\":true,\"followers_count\":5,\"following_count\":6,"
			+ "\"items_count\":7,\"outfits_count\":8,\"syncing_calendar\":true}";

	@Test
	public void readsTheServerUserAndWritesItBackThroughJsonAndParcel() throws Exception {
		JSONObject server = new JSONObject(SERVER_USER);
		UserModel user = UserModel.fromJson(server);
		assertEquals(42, user.getId());
		assertEquals(UserModel.Gender.Male, user.getGender());
		// Date.getYear counts from 1900, so the birthday "03-15-1995" gives 1995 - 1900 = 95.
		assertEquals(1995 - 1900, user.getDob().getYear());

		// the "user_data" cache keeps every key with the server's value
		JSONObject cached = UserModel.toJson(user);
		for (Iterator<String> keys = server.keys(); keys.hasNext();) {
			String key = keys.next();
			// Both sides are compared as text, so numbers and booleans match whatever JSON type
			// each side holds. The key is the failure message, which names the field that differs.
			assertEquals(key, String.valueOf(server.get(key)), String.valueOf(cached.get(key)));
		}

		// the "user" extra
		Parcel parcel = Parcel.obtain();
		user.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start reading at
		// the end of what was written.
		parcel.setDataPosition(0);
		// Comparing toJson output checks every field that toJson writes, without one assertion per
		// getter.
		assertEquals(cached.toString(), UserModel.toJson(UserModel.CREATOR.createFromParcel(parcel)).toString());
		parcel.recycle();
	}

	@Test
	public void anUnreadableReplyGivesTheNoUserId() throws Exception {
		// USER_INFO callers treat id 0 as a failed login
		UserModel user = UserModel.fromJson(new JSONObject("{\"id\":\"none\"}"));
		assertEquals(0, user.getId());
		// The reply has no gender key, so Female is the value this case yields.
		assertEquals(UserModel.Gender.Female, user.getGender());
	}
}
