/*
 * Robolectric tests that drive the screens for another user's closet, item and outfit, and for the
 * people who liked an item, against a live backend. Each test signs up users through OtherUser,
 * and the assertions expect the app to act as whoever signed up last (Bea in most tests), while
 * the others call the backend directly to set up data or read their notifications. Activities are
 * built and set up with start, and every backend or UI effect is polled through TestApp.waitFor
 * until it shows.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

/** Another user's closet, their item, their outfit, the likers of an item. */
@RunWith(RobolectricTestRunner.class)
public class PublicClosetJobsTest {

	/**
	 * Returns "" rather than failing while the view is not inflated yet, so waits can poll before
	 * a screen has loaded; a view that exists but is not a TextView throws ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent extras) {
		// setClass writes the component into the caller's Intent, so extras built inline need no
		// class of their own; setup() takes the activity through create, start and resume before
		// it is returned.
		return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** Waits for what the backend tells another user. */
	private static void waitFor(Callable<Boolean> done) {
		// Any exception from done, such as a JSONException from a backend call, becomes an
		// AssertionError so the lambda handed to TestApp.waitFor throws no checked exception and
		// the test fails at once.
		TestApp.waitFor(() -> {
			try {
				return done.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Follows Ann from one of her item pages, then unfollows from her closet, checking that the
	 * two screens show the same follow state and that the backend adds and removes the
	 * notification; then checks the share text and the outfits tab.
	 */
	@Test
	public void publicClosetIsFollowedUnfollowedAndShared() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser.signUp("Bea");
		PublicClosetItemsActivity2 activity = start(PublicClosetItemsActivity2.class, new Intent().putExtra("user_id", ann.user.getId()));
		// "+ FOLLOW" appears only once the follow state has come back, so the closet has loaded
		// before its title is read.
		TestApp.waitFor(() -> text(activity, R.id.button_block_add).equals("+ FOLLOW"));
		assertEquals("Ann Tester", text(activity, android.R.id.title));
		ListView shelves = (ListView) activity.findViewById(android.R.id.list);
		// the header, a shelf of tops and one of bottoms, the footer
		TestApp.waitFor(() -> shelves.getAdapter().getCount() == 4);

		// followed from the profile bar of one of Ann's items, the closet's button turns too
		PublicItemActivity2 item = start(PublicItemActivity2.class,
				new Intent().putExtra("item_id", ann.jeans).putExtra("user_id", ann.user.getId()));
		// The profile bar is built after the item loads, so the button is looked up only once it
		// exists.
		TestApp.waitFor(() -> item.findViewById(R.id.follow_profile) != null);
		item.findViewById(R.id.follow_profile).performClick();
		// Asserted without waiting: the closet's button has already flipped when the click on the
		// other screen returns.
		assertEquals("- UNFOLLOW", text(activity, R.id.button_block_add));
		waitFor(() -> ann.notifications().equals("Bea Tester started following you\n"));
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals("+ FOLLOW", text(activity, R.id.button_block_add));
		waitFor(() -> ann.notifications().isEmpty());

		activity.findViewById(R.id.titlebar_btn1).performClick();
		// Sharing starts a chooser, and the intent that carries the text sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.wardrobe.example/" + ann.user.getUserName(), share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.tb_menu_text2).performClick();
		Intent outfits = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicClosetOutfitsActivity2.class.getName(), outfits.getComponent().getClassName());
	}

	/** The pickers that nothing in the app starts yet, started as a caller would. */
	@Test
	public void publicClosetPickersHandBackAnItemOrAnOutfit() throws Exception {
		// Opens the item picker on Ann, passed as a whole user object, and picks the first photo
		// of the first shelf; then opens the outfit picker from a second item picker and relays
		// its result back to it.
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser.signUp("Bea");
		ChoosePublicClosetItemsActivity items = start(ChoosePublicClosetItemsActivity.class, new Intent().putExtra("user", ann.user));
		ListView shelves = (ListView) items.findViewById(android.R.id.list);
		TestApp.waitFor(() -> shelves.getAdapter().getCount() == 4);
		// Position 1 is the first shelf after the header; the row is built fresh by the adapter,
		// and its photo strip takes the click.
		AdapterView<?> photos = (AdapterView<?>) shelves.getAdapter().getView(1, null, shelves).findViewById(R.id.shelve_list_photos);
		photos.performItemClick(null, 0, photos.getItemIdAtPosition(0));
		assertTrue(items.isFinishing());
		long item = shadowOf(items).getResultIntent().getLongExtra("selected_item_id", 0);
		// Either of Ann's two items is accepted, since the test does not fix which shelf comes
		// first.
		assertTrue(item == ann.jeans || item == ann.blouse);

		ChoosePublicClosetItemsActivity caller = start(ChoosePublicClosetItemsActivity.class, new Intent().putExtra("user", ann.user));
		caller.findViewById(R.id.tb_menu_text2).performClick();
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The outfit picker is built from the intent the caller started for result, so it gets the
		// same extras the caller gave it.
		ChoosePublicOutfitsActivity outfits = Robolectric.buildActivity(ChoosePublicOutfitsActivity.class, started.intent).setup().get();
		ListView list = (ListView) outfits.findViewById(android.R.id.list);
		// A one-element array, because the lambda below cannot assign a local variable.
		View[] outfit = new View[1];
		TestApp.waitFor(() -> {
			// Rows are scanned until one holds a collage, because not every row of the list is an
			// outfit.
			for (int i = 0; i < list.getAdapter().getCount() && outfit[0] == null; i++) {
				outfit[0] = list.getAdapter().getView(i, null, list).findViewById(R.id.collage_view_mask);
			}
			return outfit[0] != null;
		});
		outfit[0].performClick();
		assertTrue(outfits.isFinishing());
		// The outfit picker's result is handed to the caller, which must then finish with the
		// outfit id as its own result.
		shadowOf(caller).receiveResult(started.intent, shadowOf(outfits).getResultCode(), shadowOf(outfits).getResultIntent());
		assertTrue(caller.isFinishing());
		assertEquals(ann.outfit, shadowOf(caller).getResultIntent().getLongExtra("selected_outfit_id", 0));
	}

	/**
	 * Carl closes his closet before Bea signs up; opening it by user name alone must show the
	 * private-closet text, hide the title bar buttons and load no shelves.
	 */
	@Test
	public void privateClosetShowsAsPrivateAndLoadsNothing() throws Exception {
		OtherUser carl = OtherUser.signUp("Carl").withOutfit();
		carl.call("PUT", "/users/" + carl.user.getId(), "user[public_closet]=false");
		OtherUser.signUp("Bea");
		PublicClosetItemsActivity2 activity = start(PublicClosetItemsActivity2.class,
				new Intent().putExtra("user_name", carl.user.getUserName()));
		TestApp.waitFor(() -> text(activity, android.R.id.empty).equals(activity.getString(R.string.private_closet)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.titlebar_button_container).getVisibility());
		// the header and the footer alone
		assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	/**
	 * The same closet activity first shows Ann's public closet, then receives Carl's private one
	 * through onNewIntent; Ann's four rows must not remain.
	 */
	@Test
	public void privateClosetOpenedOverAPublicOneShowsNoneOfItsItems() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser carl = OtherUser.signUp("Carl");
		carl.call("PUT", "/users/" + carl.user.getId(), "user[public_closet]=false");
		OtherUser.signUp("Bea");
		ActivityController<PublicClosetItemsActivity2> closet = Robolectric.buildActivity(PublicClosetItemsActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), PublicClosetItemsActivity2.class).putExtra("user_id", ann.user.getId())).setup();
		PublicClosetItemsActivity2 activity = closet.get();
		TestApp.waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() == 4);

		// newIntent delivers to the running activity rather than building a new one, so this
		// checks that the screen resets its list.
		closet.newIntent(new Intent().putExtra("user_name", carl.user.getUserName()));
		TestApp.waitFor(() -> text(activity, android.R.id.empty).equals(activity.getString(R.string.private_closet)));
		// the header and the footer alone
		assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	/**
	 * Likes Ann's jeans and toggles them in Bea's wishlist, checking the backend each time; the
	 * last toggle fails because the item is gone.
	 */
	@Test
	public void publicItemIsLikedAndWishlistedAndAFailedWishRollsBack() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser bea = OtherUser.signUp("Bea");
		PublicItemActivity2 activity = start(PublicItemActivity2.class,
				new Intent().putExtra("item_id", ann.jeans).putExtra("user_id", ann.user.getId()));
		TestApp.waitFor(() -> activity.findViewById(R.id.action_like) != null
				&& text(activity, R.id.button_block_add).equals("Add Item To My Wishlist"));

		activity.findViewById(R.id.action_like).performClick();
		// A like is checked through Ann's notifications, as the backend records it for the owner.
		waitFor(() -> ann.notifications().equals("Bea Tester liked your item Jeans\n"));

		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals("Remove From Wishlist", text(activity, R.id.button_block_add));
		waitFor(() -> bea.call("GET", "/wishlist", null).getJSONArray("data").length() == 1);
		activity.findViewById(R.id.button_block_add).performClick();
		waitFor(() -> bea.call("GET", "/wishlist", null).getJSONArray("data").length() == 0);

		// Ann has since removed the jeans: the wish fails and the button turns back
		try {
			ann.call("DELETE", "/users/" + ann.user.getId() + "/items/" + ann.jeans, null);
		} catch (JSONException bareOk) {
			// the reply is a bare OK
		}
		// The button flips to "Remove From Wishlist" as soon as it is clicked, before the backend
		// answers, then turns back once the request fails.
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals("Remove From Wishlist", text(activity, R.id.button_block_add));
		TestApp.waitFor(() -> text(activity, R.id.button_block_add).equals("Add Item To My Wishlist"));
	}

	/**
	 * Opens Ann's outfit from its id with no user id, saves it to Bea's saved looks, then hides
	 * it; a hidden outfit closes its screen with a toast.
	 */
	@Test
	public void publicOutfitIsFoundByItsIdAloneAndAPrivateOneSaysSo() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser bea = OtherUser.signUp("Bea");
		PublicOutfitActivity2 activity = start(PublicOutfitActivity2.class, new Intent().putExtra("outfit_id", ann.outfit));
		TestApp.waitFor(() -> text(activity, R.id.text1).equals("Ann Tester"));
		activity.findViewById(R.id.button_block_add).performClick();
		// The label turns to "Saved" only after the save, so the saved looks are counted after it.
		TestApp.waitFor(() -> text(activity, R.id.button_block_add).equals("Saved"));
		assertEquals(1, bea.call("GET", "/saved_looks", null).getJSONArray("data").length());

		ann.call("PUT", "/users/" + ann.user.getId() + "/outfits/" + ann.outfit, "outfit[public]=false");
		PublicOutfitActivity2 hidden = start(PublicOutfitActivity2.class, new Intent().putExtra("outfit_id", ann.outfit));
		TestApp.waitFor(hidden::isFinishing);
		assertEquals("Private Outfit!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stores Ann's jeans in the local cache as they were while public, then makes them private on
	 * the backend; the item page must end with the empty view and only the profile bar as a row.
	 */
	@Test
	public void anItemShownFromTheCacheThatTurnedPrivateShowsOnlyTheProfileBar() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		JSONObject jeans = ann.call("GET", "/users/" + ann.user.getId() + "/items/" + ann.jeans, null);
		ann.call("PUT", "/users/" + ann.user.getId() + "/items/" + ann.jeans, "item[public]=false");
		OtherUser.signUp("Bea");
		((StyliticsApplication) RuntimeEnvironment.getApplication()).getDbHelper().saveClosetItem(true, jeans, new Date());
		PublicItemActivity2 activity = start(PublicItemActivity2.class,
				new Intent().putExtra("item_id", ann.jeans).putExtra("user_id", ann.user.getId()));
		View page = activity.mCurrentFragment.getView();
		TestApp.waitFor(() -> page.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		// the profile bar alone, besides the list's footer
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// Footers are counted by the adapter, so they are taken off to leave the rows themselves.
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	/**
	 * Bea signs up first, so the app acts as Ann; Bea likes Ann's jeans, and Ann's list of likers
	 * must show Bea with a follow button that follows her and a name that opens her closet.
	 */
	@Test
	public void likersOfAnItemAreFollowedFromTheListAndOpenTheirClosets() throws Exception {
		OtherUser bea = OtherUser.signUp("Bea");
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		bea.call("POST", "/item_likes", "item_id=" + ann.jeans);
		// what shows Ann the likes on her own item, and opens this list from there
		assertEquals(1, ann.call("GET", "/items/" + ann.jeans, null).getInt("like_count"));
		ListPeopleActivity activity = start(ListPeopleActivity.class,
				new Intent().putExtra("id", ann.jeans).putExtra("item_mode", 1));
		TestApp.waitFor(() -> text(activity, R.id.text1).equals("Bea"));
		assertEquals("+ FOLLOW", text(activity, R.id.follow));

		activity.findViewById(R.id.follow).performClick();
		// Following is checked through Bea's notifications.
		waitFor(() -> bea.notifications().equals("Ann Tester started following you\n"));
		activity.findViewById(R.id.text1).performClick();
		Intent closet = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicClosetItemsActivity2.class.getName(), closet.getComponent().getClassName());
		assertEquals(bea.user.getId(), closet.getLongExtra("user_id", 0));
		// The follow button changes to an unfollow label once the follow goes through.
		assertTrue(text(activity, R.id.follow).startsWith("- "));
	}
}
