/*
 * Checks that each of ten screens, when handed a second intent while running, reports that exact
 * second intent from getIntent. The test first seeds the backend so that every id in the intents
 * exists. Two other users are created with an outfit each. The signed-in user gets three closet
 * items, saved into the local database, and two outfits built from those items. keepsTheNewIntent
 * then builds and sets up the screen with the first intent and delivers the second through the
 * controller. Finally it asserts identity, not equality, against the screen's current intent.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A screen on top that is opened again (SINGLE_TOP) keeps the new intent as its own: after a
 * rotation the platform makes the screen again from that intent, so it shows what was opened last.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensOpenedAgainTest {

	/**
	 * The cast is needed because the helpers below call getUserToken and getDbHelper, which exist
	 * only on this application class.
	 */
	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/**
	 * Callers pass bare intents holding only extras, because the component is set to the screen
	 * here for both intents. assertSame compares object identity, so a screen that copied the new
	 * extras into its old intent would still fail. The simple name is the failure message and
	 * names the screen that broke.
	 */
	private static void keepsTheNewIntent(Class<? extends Activity> screen, Intent first, Intent next) {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, first.setClass(context, screen)).setup();
		controller.newIntent(next.setClass(context, screen));
		assertSame(screen.getSimpleName(), next, controller.get().getIntent());
	}

	/** An item of the signed-in user, made on the backend and synced into the app's database. */
	private long item(UserModel user, String style) throws Exception {
		// The form carries the user's token and the item style. The backend's JSON reply is both
		// saved locally and the source of the returned id, so the local row and the backend agree
		// on that id.
		JSONObject item = TestApp.call("POST", "/users/" + user.getId() + "/items", "auth_token=" + app.getUserToken()
				+ "&item[item_style]=" + style);
		app.getDbHelper().saveClosetItem(false, item, new Date());
		return item.getLong("id");
	}

	/**
	 * Each id is appended as a repeated outfit[item_ids][] field. For example, outfit(bea, blouse,
	 * jeans) sends the token followed by two such fields. With no ids, only the token is sent.
	 */
	private long outfit(UserModel user, long... itemIds) throws Exception {
		StringBuilder form = new StringBuilder("auth_token=" + app.getUserToken());
		for (long id : itemIds) {
			form.append("&outfit[item_ids][]=").append(id);
		}
		JSONObject outfit = TestApp.call("POST", "/users/" + user.getId() + "/outfits", form.toString());
		app.getDbHelper().saveOutfit(false, outfit, new Date());
		return outfit.getLong("id");
	}

	@Test
	public void eachScreenOpenedAgainKeepsTheNewIntentForARecreation() throws Exception {
		// Two distinct other users give the public screens a first and a next intent that name
		// different users and items.
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser cid = OtherUser.signUp("Cid").withOutfit();
		UserModel bea = TestApp.signIn("Bea", "female");
		long blouse = item(bea, "Blouse");
		long jeans = item(bea, "Jeans");
		long skirt = item(bea, "Skirt");
		long first = outfit(bea, blouse, jeans);
		long second = outfit(bea, blouse, skirt);

		// Plain ids 1 and 2 are used here rather than ids made by the helpers above.
		keepsTheNewIntent(StreetStyleDetailActivity.class, new Intent().putExtra("item_id", 1L), new Intent().putExtra("item_id", 2L));
		keepsTheNewIntent(PublicItemActivity2.class, new Intent().putExtra("item_id", ann.jeans).putExtra("user_id", ann.user.getId()),
				new Intent().putExtra("item_id", cid.jeans).putExtra("user_id", cid.user.getId()));
		keepsTheNewIntent(PublicClosetItemsActivity2.class, new Intent().putExtra("user_id", ann.user.getId()),
				new Intent().putExtra("user_id", cid.user.getId()));
		keepsTheNewIntent(PublicClosetOutfitsActivity2.class, new Intent().putExtra("user_id", ann.user.getId()),
				new Intent().putExtra("user_id", cid.user.getId()));
		keepsTheNewIntent(ItemActivity2.class, new Intent().putExtra("item_id", blouse), new Intent().putExtra("item_id", jeans));
		keepsTheNewIntent(OutfitActivity2.class, new Intent().putExtra("outfit_id", first), new Intent().putExtra("outfit_id", second));
		// The item lists share the blouse and differ only in their second id, so the two intents
		// carry different lists.
		keepsTheNewIntent(OutfitCreate_EditActivity.class,
				new Intent().putExtra("outfit_items_ids", new ArrayList<>(Arrays.asList(blouse, jeans))),
				new Intent().putExtra("outfit_items_ids", new ArrayList<>(Arrays.asList(blouse, skirt))));
		keepsTheNewIntent(ChooseClosetItemsActivity.class,
				new Intent().putExtra(ChooseClosetItemsActivity.EXTRA_MODE, ChooseClosetItemsActivity.MODE_OUTFIT_CREATE),
				new Intent().putExtra(ChooseClosetItemsActivity.EXTRA_MODE, ChooseClosetItemsActivity.MODE_PICK_LIST_ITEMS));
		// The first intent has no extras at all. The check still holds because it compares
		// identity with the second intent.
		keepsTheNewIntent(CalendarActivity2.class, new Intent(), new Intent().putExtra("date", new Date(0)));
		keepsTheNewIntent(ItemAddActivity.class, new Intent(),
				new Intent().putExtra("redirect_to_activity", ClosetItemsActivity2.class));
	}
}
