/*
 * Exercises the item screen for its owner against the test backend. Each item is created on the
 * backend and copied into the local database first. The screen opens with an item id and,
 * optionally, the ids of its shelf, and actions on the current page are checked by polling the
 * backend until the change arrives. Dialogs are answered through the main looper. The last test
 * removes an item both from the screen and behind the app's back.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.ItemStatsItem;
import net.valvarex.android.stylitics.adapter.OutfitItem;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One of my items: edits, favourite, extra wears, share, likers, delete, and an item gone elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivity2Test {

	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/** An item on the backend, with the local copy the closet's sync keeps. */
	private long item(UserModel user, String fields) throws Exception {
		// The backend's copy is saved locally as well, so the screen finds the item as it would
		// after a closet sync.
		JSONObject item = ClosetItemsActivity2Test.addItem(user, fields);
		app.getDbHelper().saveClosetItem(true, item, new Date());
		return item.getLong("id");
	}

	private JSONObject onServer(UserModel user, long id) {
		try {
			// The token is read at call time, so after another signIn it belongs to that user.
			return TestApp.call("GET", "/users/" + user.getId() + "/items/" + id + "?auth_token=" + app.getUserToken(), null);
		} catch (Exception e) {
			// Rethrown unchecked, so the call fits inside the waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	private ItemActivity2 open(long id, Long... ids) {
		Intent intent = new Intent(app, ItemActivity2.class).putExtra("item_id", id);
		// Without shelf ids only item_id is sent, and the pager holds just that item.
		if (ids.length > 0) {
			intent.putExtra("item_ids", new ArrayList<Long>(Arrays.asList(ids)));
		}
		return Robolectric.buildActivity(ItemActivity2.class, intent).setup().get();
	}

	/** Types the text into the open text dialog and presses OK, or presses OK of the open confirmation. */
	private static void answer(String text) {
		// The first idle lets a dialog posted to the main looper show before it is looked up; the
		// second lets the handlers posted by the OK click run.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null text means a confirmation with no field to fill.
		if (text != null) {
			((EditText) dialog.findViewById(R.id.text1)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myEditsReachTheServerAndThePagerHoldsTheShelfsItems() throws Exception {
		UserModel user = TestApp.signIn("Ann", "female");
		long jeans = item(user, "item[item_style]=Jeans&item[brand_name]=Bluecove");
		long tee = item(user, "item[item_style]=T-Shirt&item[brand_name]=Kestrel&item[price]=24.5");
		// The shelf ids are jeans then tee, so the pager holds two pages and opens on index 1, the
		// tee.
		ItemActivity2 activity = open(tee, jeans, tee);
		assertEquals(2, activity.mAdapter.getCount());
		assertEquals(1, activity.mPager.getCurrentItem());
		View page = activity.mCurrentFragment.getView();

		// favourite: sent at once
		page.findViewById(R.id.action_favorite).performClick();
		TestApp.waitFor(() -> onServer(user, tee).optBoolean("favorite"));

		// three extra wears, from the stats row further down the list
		ListView list = page.findViewById(android.R.id.list);
		// The stats row is not at a fixed position, so each position is checked. Its view is built
		// from the adapter, so the click and the later text check use the same view.
		View stats = null;
		for (int i = 0; stats == null; i++) {
			stats = list.getAdapter().getItem(i) instanceof ItemStatsItem ? list.getAdapter().getView(i, null, list) : null;
		}
		stats.findViewById(R.id.container_times_worn).performClick();
		answer("3");
		TestApp.waitFor(() -> onServer(user, tee).optInt("extra_wearings_count") == 3);
		// The row shows the three extra wears once the dialog's answer is handled.
		assertEquals("3", ((TextView) stats.findViewById(R.id.stat_times_worn)).getText().toString());

		// shared: the share sheet, and the share is counted
		activity.findViewById(R.id.titlebar_btn1).performClick();
		// The share button starts a chooser, which the shadow records instead of showing; the
		// share count reaches the backend separately.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		TestApp.waitFor(() -> onServer(user, tee).optInt("shares_count") == 1);

		// a new title is sent when the user leaves
		activity.findViewById(android.R.id.title).performClick();
		answer("Red tee");
		assertEquals("Red tee", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		// The title changes on screen at once but reaches the backend only on leaving; the price
		// of 24.5 set at creation must survive that save.
		activity.onBackPressed();
		TestApp.waitFor(activity::isFinishing);
		assertEquals("Red tee", onServer(user, tee).getString("name"));
		assertEquals(24.5, onServer(user, tee).getDouble("price"), 0.001);
	}

	@Test
	public void theWearingHistoryShowsAndAnotherUsersLikeOpensTheLikers() throws Exception {
		UserModel bea = TestApp.signIn("Bea", "female");
		// Ann's sign-in replaces the app's token, so Bea's is kept here to like Ann's item as Bea.
		String beaToken = app.getUserToken();
		UserModel ann = TestApp.signIn("Ann", "female");
		long tee = item(ann, "item[item_style]=T-Shirt&item[brand_name]=Kestrel");
		TestApp.call("POST", "/item_likes", "auth_token=" + beaToken + "&item_id=" + tee);
		// The check-in wears the tee. Its outfit, and the item fetched again from the server with
		// Bea's like, are saved locally as a sync would save them.
		JSONObject worn = TestApp.call("POST", "/checkins", "auth_token=" + app.getUserToken() + "&date=2024-05-01&item_ids[]=" + tee);
		app.getDbHelper().saveOutfit(true, worn.getJSONObject("outfit"), new Date());
		app.getDbHelper().saveClosetItem(true, onServer(ann, tee), null);

		ItemActivity2 activity = open(tee);
		ListView history = activity.mCurrentFragment.getView().findViewById(android.R.id.list);
		// The history fills in the background; wait until at least one outfit row is in the list.
		TestApp.waitFor(() -> {
			for (int i = 0; i < history.getAdapter().getCount(); i++) {
				if (history.getAdapter().getItem(i) instanceof OutfitItem) {
					return true;
				}
			}
			return false;
		});
		TextView likes = activity.mCurrentFragment.getView().findViewById(R.id.action_like);
		assertEquals("1", likes.getText().toString());
		likes.performClick();
		Intent likers = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListPeopleActivity.class.getName(), likers.getComponent().getClassName());
		// The likers screen is told item_mode 1, and building it from the same intent checks that
		// it loads Bea as the only liker.
		assertEquals(1, likers.getIntExtra("item_mode", 0));

		ListPeopleActivity people = Robolectric.buildActivity(ListPeopleActivity.class, likers).setup().get();
		ListView list = people.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(bea.getId(), ((IComplexListItem) list.getAdapter().getItem(0)).getId());
	}

	@Test
	public void aDeletedItemLeavesTheClosetAndOneGoneElsewhereIsDropped() throws Exception {
		UserModel user = TestApp.signIn("Ann", "female");
		long jeans = item(user, "item[item_style]=Jeans&item[brand_name]=Bluecove");
		long tee = item(user, "item[item_style]=T-Shirt&item[brand_name]=Kestrel");

		ItemActivity2 activity = open(jeans);
		activity.mCurrentFragment.getView().findViewById(R.id.button_block_delete).performClick();
		// The delete confirmation has no text field, so null only presses OK.
		answer(null);
		TestApp.waitFor(activity::isFinishing);
		assertEquals("Item Deleted", ShadowToast.getTextOfLatestToast());
		// The item is gone locally, and the backend's GET now answers with an error field.
		assertNull(app.getDbHelper().selectClosetItem("_id= ?", new String[] { "" + jeans }));
		assertTrue(onServer(user, jeans).has("error"));

		// removed on another device (the backend answers a bare OK): the app's copy is dropped on 404
		try {
			// The backend answers this delete with a bare OK that is not JSON, so the parse
			// failure is expected and ignored.
			TestApp.call("DELETE", "/users/" + user.getId() + "/items/" + tee + "?auth_token=" + app.getUserToken(), null);
		} catch (JSONException ok) {
		}
		// Only the local copy is left, so the screen opens, then closes itself once the backend's
		// answer arrives.
		ItemActivity2 gone = open(tee);
		TestApp.waitFor(gone::isFinishing);
		assertEquals("Item not found", ShadowToast.getTextOfLatestToast());
		assertNull(app.getDbHelper().selectClosetItem("_id= ?", new String[] { "" + tee }));
	}
}
