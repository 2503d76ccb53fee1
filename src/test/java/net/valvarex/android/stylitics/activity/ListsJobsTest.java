/*
 * Tests the lists screen, packing lists, the wishlist and list sharing end to end. Data is created
 * through the backend by the signed-in user and copied into the local database the screens read.
 * The screens are then driven by clicks, long presses and results fed back to them, and changes
 * are confirmed by polling the backend until they arrive. The helpers read the token at call time,
 * so each backend call acts as whoever signed in last; tests that need two users sign in one after
 * the other.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.MyLoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Lists, packing lists, the wishlist and sharing them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

	private static StyliticsApplication app() {
		return (StyliticsApplication) RuntimeEnvironment.getApplication();
	}

	private static String auth() {
		// Read on each call, so after another signIn the form acts for the new user.
		return "auth_token=" + app().getUserToken();
	}

	/** An item of the signed-in user made on the backend and synced into the app's database. */
	private static long item(UserModel user, String style) throws Exception {
		// The item is posted with only its style and saved locally, so screens and pickers can
		// find it.
		JSONObject item = TestApp.call("POST", "/users/" + user.getId() + "/items", auth() + "&item[item_style]=" + style);
		app().getDbHelper().saveClosetItem(false, item, new Date());
		return item.getLong("id");
	}

	private static long outfit(UserModel user, long... itemIds) throws Exception {
		// Each id becomes its own outfit[item_ids][] field, so two ids give two fields after the
		// token.
		StringBuilder form = new StringBuilder(auth());
		for (long id : itemIds) {
			form.append("&outfit[item_ids][]=").append(id);
		}
		JSONObject outfit = TestApp.call("POST", "/users/" + user.getId() + "/outfits", form.toString());
		app().getDbHelper().saveOutfit(false, outfit, new Date());
		return outfit.getLong("id");
	}

	private static JSONArray lists() throws Exception {
		// The lists are under "data", and the tests take entry 0 as the first list created.
		return TestApp.call("GET", "/lists?" + auth(), null).getJSONArray("data");
	}

	/** Waits until the check holds, as TestApp.waitFor, for checks that ask the backend. */
	static void waitFor(Check check) {
		// Checked exceptions from backend calls are rethrown as AssertionError so the check fits
		// TestApp.waitFor.
		TestApp.waitFor(() -> {
			try {
				return check.holds();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** The dialog the app just showed. */
	static AlertDialog dialog() {
		// The app posts its dialog to the main looper, so the dialog is showing only after the
		// looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Says yes to the dialog the app just showed; its answer arrives through the main looper. */
	static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a header row of the list (Add Item, Add Outfit), as the user taps it. */
	private static void header(ListView list, int position) {
		// The header view is built from the adapter with no convertView and clicked, which runs
		// its click listener.
		list.getAdapter().getView(position, null, list).performClick();
	}

	@Test
	public void listsScreenCountsTheWishlistOpensListsAndRenamesAndDeletesThem() throws Exception {
		// The count is static, so it starts at 0 and the wait below sees the value this load sets.
		StyliticsApplication.wishWishlistItemsCount = 0;
		TestApp.signIn("Ann", "female");
		long annItem = item(app().getLoggedUser(), "Blouse");
		// Bea signs in after Ann, so the wishlist entry, the item and both lists below are Bea's,
		// and the wishlisted item is Ann's.
		UserModel bea = TestApp.signIn("Bea", "female");
		TestApp.call("POST", "/wishlist", auth() + "&item_id=" + annItem);
		long own = item(bea, "Jeans");
		// Trip holds one of Bea's items; Gym is empty.
		TestApp.call("POST", "/lists", auth() + "&name=Trip&item_ids[]=" + own);
		TestApp.call("POST", "/lists", auth() + "&name=Gym");

		ListsActivity activity = Robolectric.buildActivity(ListsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// header, the wishlist row with the count CLOSET_STATS gives, then the lists
		TestApp.waitFor(() -> list.getAdapter().getCount() == 4 && StyliticsApplication.wishWishlistItemsCount == 1);
		// Row 1 is the wishlist, row 2 Trip and row 3 Gym.
		View wishlistRow = list.getAdapter().getView(1, null, list);
		assertEquals("1", ((TextView) wishlistRow.findViewById(R.id.list_items_count)).getText().toString());
		View tripRow = list.getAdapter().getView(2, null, list);
		assertEquals("Trip", ((TextView) tripRow.findViewById(R.id.ptv_list_name)).getText().toString());

		list.performItemClick(wishlistRow, 1, 0);
		assertEquals(WishlistedItemsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(tripRow, 2, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListPackingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Trip", open.getStringExtra("name"));
		// The list row opens the packing screen with its name and backend id; entry 0 of lists()
		// is Trip, the first created.
		assertEquals(lists().getJSONObject(0).getLong("id"), open.getLongExtra("id", 0));

		// a long press on a list opens the options; the wishlist row has none
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, wishlistRow, 1, 0));
		list.getOnItemLongClickListener().onItemLongClick(list, tripRow, 2, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container_options).getVisibility());
		activity.findViewById(R.id.dlg_rename_list).performClick();
		AlertDialog rename = dialog();
		((EditText) rename.findViewById(R.id.text1)).setText("Beach");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename is sent in the background; poll until the backend has the new name.
		waitFor(() -> "Beach".equals(lists().getJSONObject(0).getString("name")));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(3, null, list), 3, 0);
		activity.findViewById(R.id.dlg_delete_list).performClick();
		// The deleted row, Gym, leaves the adapter at once, before the backend's lists drop to
		// one.
		assertEquals(3, list.getAdapter().getCount());
		waitFor(() -> lists().length() == 1);
	}

	@Test
	public void aListLoadThatFailedOfflineLeavesTheNextLoadFree() throws Exception {
		TestApp.signIn("Ann", "female");
		TestApp.call("POST", "/lists", auth() + "&name=Trip");
		// The signed-in data and the current network are kept so both can be restored.
		MyLoginManager.LoginData signedIn = app().getLoginData();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// offline, a load the backend refuses is taken by the general handler, which tells the user
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// An unknown token makes the backend refuse the load while the device reports no network.
		app().setLoginData(new MyLoginManager.LoginData("expired", signedIn.getUserId(), "female"));
		ListsActivity activity = Robolectric.buildActivity(ListsActivity.class).setup().get();
		// The wait needs the spinner hidden and at least two toasts shown, so it passes only once
		// the refused load has been reported.
		TestApp.waitFor(() -> activity.findViewById(R.id.progress_loading).getVisibility() == View.GONE
				&& ShadowToast.shownToastCount() >= 2);

		// back online, the next load runs
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app().setLoginData(signedIn);
		// With network and login restored, an explicit refresh must load the header, the wishlist
		// and Trip: three rows.
		activity.refreshData();
		ListView list = activity.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void theRenameDialogOpenWhenTheListsAreRotatedLeavesThemRunning() throws Exception {
		TestApp.signIn("Ann", "female");
		TestApp.call("POST", "/lists", auth() + "&name=Trip");
		ActivityController<ListsActivity> screen = Robolectric.buildActivity(ListsActivity.class).setup();
		ListView list = screen.get().findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
		// A long press on Trip, row 2, then rename opens the dialog; recreating the activity with
		// it open acts as a rotation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, 0);
		screen.get().findViewById(R.id.dlg_rename_list).performClick();
		assertTrue(dialog().isShowing());

		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ListView again = screen.get().findViewById(android.R.id.list);
		// The new instance loads its lists again, to the same three rows.
		TestApp.waitFor(() -> again.getAdapter().getCount() == 3);
	}

	@Test
	public void newListTakesThePickedItemsAndAnOutfitAndIsSavedOnBack() throws Exception {
		UserModel user = TestApp.signIn("Cleo", "female");
		long top = item(user, "Blouse");
		long jeans = item(user, "Jeans");
		long outfit = outfit(user, top, jeans);

		// With no id extra, the packing screen starts a new list named Weekend.
		Intent intent = new Intent(app(), ListPackingActivity.class).putExtra("name", "Weekend");
		ListPackingActivity activity = Robolectric.buildActivity(ListPackingActivity.class, intent).setup().get();
		ExpandableListView list = activity.findViewById(android.R.id.list);
		// headers: the spacer, Add Item, Add Outfit
		header(list, 1);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChooseClosetItemsActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(ChooseClosetItemsActivity.MODE_PICK_LIST_ITEMS, picker.intent.getIntExtra("mode", 0));
		// The picker returns both ids as selected_item_ids in a single result.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("selected_item_ids", new ArrayList<Long>(Arrays.asList(top, jeans))));
		header(list, 2);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChooseOutfitsActivity.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected_outfit_id", outfit));
		// There are three groups: the two items and the outfit. The outfit, group 2, shows its two
		// items as children.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(2));

		activity.onBackPressed();
		TestApp.waitFor(activity::isFinishing);
		// Back saves the new list and finishes with RESULT_OK, and the backend has one list with
		// three members: two items and one outfit.
		assertEquals("List saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject saved = lists().getJSONObject(0);
		assertEquals("Weekend", saved.getString("name"));
		assertEquals(3, saved.getInt("member_count"));
	}

	@Test
	public void newListLeftEmptyIsNotCreated() throws Exception {
		TestApp.signIn("Dee", "female");
		ListPackingActivity activity = Robolectric.buildActivity(ListPackingActivity.class,
				new Intent(app(), ListPackingActivity.class).putExtra("name", "Empty")).setup().get();
		// Nothing was added, so back finishes at once and no list exists on the backend.
		activity.onBackPressed();
		assertEquals("List not created", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(0, lists().length());
	}

	@Test
	public void newListDropsAnOutfitWithoutTheServerAndTakesItAgain() throws Exception {
		UserModel user = TestApp.signIn("Kim", "female");
		// The outfit holds two new items.
		long outfit = outfit(user, item(user, "Blouse"), item(user, "Jeans"));
		ListPackingActivity activity = Robolectric.buildActivity(ListPackingActivity.class,
				new Intent(app(), ListPackingActivity.class).putExtra("name", "Weekend")).setup().get();
		ExpandableListView list = activity.findViewById(android.R.id.list);
		header(list, 2);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		Intent chosen = new Intent().putExtra("selected_outfit_id", outfit);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);

		// removed (the only group, after three headers), then picked again
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, list.getItemIdAtPosition(3));
		// Removal asks first, and the confirmation removes the outfit from the screen, since the
		// list is not saved yet.
		confirm();
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
		// Removal also forgets the outfit, so picking it again is not refused as already in the
		// list.
		assertFalse(activity.getString(R.string.already_in_list).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		activity.onBackPressed();
		TestApp.waitFor(activity::isFinishing);
		// The list is saved with the outfit as its only member.
		assertEquals(1, lists().getJSONObject(0).getInt("member_count"));
	}

	@Test
	public void existingListAddsAnItemAtOnceRefusesItTwiceAndRemovesAnOutfit() throws Exception {
		UserModel user = TestApp.signIn("Eve", "female");
		long top = item(user, "Blouse");
		long jeans = item(user, "Jeans");
		long outfit = outfit(user, top, jeans);
		// The list starts with one item and one outfit.
		long listId = TestApp.call("POST", "/lists", auth() + "&name=Trip&item_ids[]=" + top + "&outfit_ids[]=" + outfit)
				.getLong("id");

		ListPackingActivity activity = Robolectric.buildActivity(ListPackingActivity.class,
				new Intent(app(), ListPackingActivity.class).putExtra("id", listId).putExtra("name", "Trip")).setup().get();
		ExpandableListView list = activity.findViewById(android.R.id.list);
		// Waits until both groups have loaded from the backend.
		TestApp.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);

		// an item row made from a reused outfit row opens no outfit from its icon
		int outfitGroup = list.getExpandableListAdapter().getChildrenCount(0) > 0 ? 0 : 1;
		View row = list.getExpandableListAdapter().getGroupView(outfitGroup, false, null, list);
		// The outfit's row view is passed as convertView for the item group; a click on its image
		// must start nothing.
		list.getExpandableListAdapter().getGroupView(1 - outfitGroup, false, row, list).findViewById(R.id.item_image).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the picker in single choice mode (5) hands back one item, which is added at once
		header(list, 1);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ChooseClosetItemsActivity.MODE_SINGLE_CHOICE, picker.intent.getIntExtra("mode", 0));
		Intent chosen = new Intent().putExtra("selected_item_id", jeans);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
		// The single chosen item is sent at once, and the backend's list then holds two items.
		waitFor(() -> TestApp.call("GET", "/lists/" + listId + "?" + auth(), null).getJSONArray("items").length() == 2);
		// The same item a second time is refused with a toast and no new group, so three groups
		// stay.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
		assertEquals(activity.getString(R.string.already_in_list), ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());

		// a long press on the outfit (the last group, after three headers) asks, then removes it
		int outfitRow = 3 + 2;
		list.getOnItemLongClickListener().onItemLongClick(list, null, outfitRow, list.getItemIdAtPosition(outfitRow));
		confirm();
		// The outfit leaves the screen at once; the backend's outfits empty later, and the screen
		// still holds two groups after that.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		waitFor(() -> TestApp.call("GET", "/lists/" + listId + "?" + auth(), null).getJSONArray("outfits").length() == 0);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aSingleChoiceMadeInAShelfOfAShelfReachesThePicker() throws Exception {
		UserModel user = TestApp.signIn("Ida", "female");
		long top = item(user, "Blouse");
		// The shelf screen opens in single choice mode on a Tops shelf holding one item.
		ChooseShelveItemsActivity shelf = Robolectric.buildActivity(ChooseShelveItemsActivity.class,
				new Intent(app(), ChooseShelveItemsActivity.class).putExtra("mode", ChooseClosetItemsActivity.MODE_SINGLE_CHOICE)
						.putExtra("shelve_name", "Tops").putExtra("item_ids", new ArrayList<Long>(Arrays.asList(top)))).setup().get();

		// sorted by type, the shelf shows its shelves; one opens a nested picker, where the item is tapped
		shelf.onSortItemClick(shelf.findViewById(R.id.sort_type));
		ListView shelves = shelf.findViewById(android.R.id.list);
		TestApp.waitFor(() -> shelves.getAdapter().getCount() > 0);
		// Tapping the first shelf starts a nested picker for a result.
		shelves.performItemClick(null, 0, 0);
		IntentForResult nested = shadowOf(shelf).getNextStartedActivityForResult();
		// The nested picker's choice is passed on: the shelf screen finishes with the same
		// selected_item_id.
		shadowOf(shelf).receiveResult(nested.intent, Activity.RESULT_OK, new Intent().putExtra("selected_item_id", top));
		assertTrue(shelf.isFinishing());
		assertEquals(top, shadowOf(shelf).getResultIntent().getLongExtra("selected_item_id", 0));
	}

	@Test
	public void wishlistShowsAnotherUsersItemOpensItAndRemovesIt() throws Exception {
		// The static count starts from 0, so the check below sees what this load sets.
		StyliticsApplication.wishWishlistItemsCount = 0;
		TestApp.signIn("Fay", "female");
		long fayItem = item(app().getLoggedUser(), "Coat");
		// Gus signs in after Fay, so Gus wishlists Fay's item.
		TestApp.signIn("Gus", "female");
		TestApp.call("POST", "/wishlist", auth() + "&item_id=" + fayItem);

		WishlistedItemsActivity activity = Robolectric.buildActivity(WishlistedItemsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
		// Loading the wishlist sets the static count to its size, 1.
		assertEquals(1, StyliticsApplication.wishWishlistItemsCount);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicItemActivity2.class.getName(), open.getComponent().getClassName());
		assertEquals(fayItem, open.getLongExtra("item_id", 0));

		activity.findViewById(R.id.titlebar_btn1).performClick();
		// The title bar button starts an activity flagged with wishlist set to true.
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("wishlist", false));

		row.findViewById(R.id.close).performClick();
		confirm();
		// After the confirmation the row leaves at once; the backend entry and the static count
		// reach 0 later.
		assertEquals(0, list.getAdapter().getCount());
		waitFor(() -> TestApp.call("GET", "/wishlist?" + auth(), null).getJSONArray("data").length() == 0
				&& StyliticsApplication.wishWishlistItemsCount == 0);
	}

	private static ListShareActivity share(Intent intent, String emails, String message) {
		// Fills both fields and presses send, then returns the activity so callers can wait for it
		// or check that it stayed open.
		ListShareActivity activity = Robolectric.buildActivity(ListShareActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.petEmails)).setText(emails);
		((EditText) activity.findViewById(R.id.petMessage)).setText(message);
		activity.findViewById(R.id.button_block_add).performClick();
		return activity;
	}

	@Test
	public void shareSendsAListOrTheWishlistByEmail() throws Exception {
		TestApp.signIn("Hal", "female");
		long listId = TestApp.call("POST", "/lists", auth() + "&name=Trip").getLong("id");
		Intent list = new Intent(app(), ListShareActivity.class).putExtra("id", listId);

		// Two addresses separated by a comma and a space are accepted.
		ListShareActivity activity = share(list, "ann@example.org, bo@example.org", "Packing for the beach");
		TestApp.waitFor(activity::isFinishing);
		assertEquals("List is shared", ShadowToast.getTextOfLatestToast());

		// The wishlist is shared through the wishlist flag instead of a list id.
		activity = share(new Intent(app(), ListShareActivity.class).putExtra("wishlist", true), "ann@example.org", "Gifts");
		TestApp.waitFor(activity::isFinishing);
		assertEquals("List is shared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFormRefusesMissingFieldsBadAddressesAndAListIdOfZero() throws Exception {
		TestApp.signIn("Ida", "female");
		long listId = TestApp.call("POST", "/lists", auth() + "&name=Trip").getLong("id");
		Intent list = new Intent(app(), ListShareActivity.class).putExtra("id", listId);

		// Either field left empty gives the same toast.
		assertEquals("All fields are required", toastOf(share(list, "ann@example.org", "")));
		assertEquals("All fields are required", toastOf(share(list, "", "Hello")));
		// One bad address among good ones refuses the whole form, and input made only of
		// separators is refused too.
		assertEquals("There are invalid emails", toastOf(share(list, "ann@example.org, nope", "Hello")));
		assertEquals("There are invalid emails", toastOf(share(list, " , ", "Hello")));

		// With no id extra, the screen tells the user and finishes at once.
		ListShareActivity noList = Robolectric.buildActivity(ListShareActivity.class,
				new Intent(app(), ListShareActivity.class)).setup().get();
		assertEquals(noList.getString(R.string.list_id_is_incorrect), ShadowToast.getTextOfLatestToast());
		assertTrue(noList.isFinishing());
	}

	private static String toastOf(Activity activity) {
		// A refused form keeps the screen open and starts nothing; only then is its latest toast
		// returned.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		return ShadowToast.getTextOfLatestToast();
	}
}
