/*
 * Runs the closet screen against the backend replacement. Items are created through addItem, and
 * then ClosetItemsActivity2 is opened. The test reads the screen's mClosetItems and
 * mShelveItemsList fields directly, checking the shelves after a search and a sort. It then
 * follows the started intents into ShelveItemsActivity, building that screen from the intent.
 * Finally it opens ClosetItemsArchivedActivity, which lists the archived skirt from the local copy
 * the closet saved.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.ShelveRowItem;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing my closet: shelves from the server, search, sort, a shelf, an item, the archive. */
@RunWith(RobolectricTestRunner.class)
public class ClosetItemsActivity2Test {

	/** An item made on the backend, as another device of the user would. */
	static JSONObject addItem(UserModel user, String fields) throws Exception {
		// The token is the one signIn stored in the application.
		String token = ((StyliticsApplication) RuntimeEnvironment.getApplication()).getUserToken();
		// The fields are appended to the form body. The answer is the created item's JSON, whose
		// id callers read.
		return TestApp.call("POST", "/users/" + user.getId() + "/items", "auth_token=" + token + "&" + fields);
	}

	private static List<String> shelves(ClosetItemsActivity2 activity) {
		List<String> names = new ArrayList<String>();
		// Every row is cast to ShelveRowItem, so the list must hold only shelf rows whenever this
		// is called.
		for (IComplexListItem row : activity.mShelveItemsList) {
			names.add(((ShelveRowItem) row).getShelveModel().getName());
		}
		return names;
	}

	private static void search(ClosetItemsActivity2 activity, String text) {
		((EditText) activity.findViewById(R.id.search_field)).setText(text);
		// The screen acts on the search text after a delay, and 600 ms of looper time lets that
		// run; a plain idle would not advance the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Test
	public void theClosetComesFromTheServerIsSearchedSortedAndOpensAShelfAndItsItem() throws Exception {
		UserModel user = TestApp.signIn("Ann", "female");
		addItem(user, "item[item_style]=Jeans&item[brand_name]=Bluecove&item[color_id]=3");
		long tee = addItem(user, "item[item_style]=T-Shirt&item[brand_name]=Kestrel&item[color_id]=1").getLong("id");
		// The archived skirt is not among the 2 active items awaited below; it shows up only in
		// the archive.
		addItem(user, "item[item_style]=Skirt&item[brand_name]=Kestrel&item[archived]=2024-01-02 10:00:00");

		ClosetItemsActivity2 activity = Robolectric.buildActivity(ClosetItemsActivity2.class).setup().get();
		TestApp.waitFor(() -> activity.mClosetItems.size() == 2);
		// containsAll ignores order: by default the jeans fall on the Bottoms shelf and the
		// T-shirt on Tops.
		assertTrue(shelves(activity).containsAll(Arrays.asList("Bottoms", "Tops")));

		// The search ignores case: JEA matches Jeans, leaving only Bottoms.
		search(activity, "JEA");
		assertEquals(Arrays.asList("Bottoms"), shelves(activity));
		// No match shows the empty view with the no_results text; an empty search then restores
		// the shelves.
		search(activity, "zzz");
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
		assertEquals(activity.getString(R.string.no_results), ((TextView) activity.findViewById(android.R.id.empty)).getText());
		search(activity, "");

		// Sorting by brand regroups the two active items into Kestrel, holding the T-shirt (the
		// skirt is archived), and Bluecove.
		activity.onSortItemClick(activity.findViewById(R.id.sort_brand));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shelves(activity).size());
		assertTrue(shelves(activity).containsAll(Arrays.asList("Kestrel", "Bluecove")));

		ListView list = activity.findViewById(android.R.id.list);
		// The position is looked up by name because the shelf order is not fixed.
		int kestrel = shelves(activity).indexOf("Kestrel");
		list.performItemClick(null, kestrel, 0);
		Intent shelf = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShelveItemsActivity.class.getName(), shelf.getComponent().getClassName());
		// The Kestrel shelf passes only the T-shirt's id, since the skirt is archived.
		assertEquals(Arrays.asList(tee), shelf.getSerializableExtra("item_ids"));

		ShelveItemsActivity shelfScreen = Robolectric.buildActivity(ShelveItemsActivity.class, shelf).setup().get();
		GridView grid = shelfScreen.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		// The T-shirt's id is passed as the clicked row id, and it comes back as the item_id
		// extra.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, tee);
		Intent item = shadowOf(shelfScreen).getNextStartedActivity();
		assertEquals(ItemActivity2.class.getName(), item.getComponent().getClassName());
		assertEquals(tee, item.getLongExtra("item_id", 0));

		// the archive is read from the local copy the closet just saved: the skirt alone
		ClosetItemsArchivedActivity archive = Robolectric.buildActivity(ClosetItemsArchivedActivity.class).setup().get();
		TestApp.waitFor(() -> archive.mClosetItems.size() > 0);
		assertEquals(1, archive.mClosetItems.size());
		// The skirt was created without a placement field; the archive lists it under Bottoms.
		assertEquals("Bottoms", archive.mClosetItems.get(0).getPlacement());
	}
}
