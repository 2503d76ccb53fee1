/*
 * Tests of the style stats screen's sections and the lock rows that replace them, and of pricing
 * unpriced items in bulk. Items are created on the backend and also saved to the local database,
 * because pricing counts come from local data. Stats answers are fed straight into onJSONReceived
 * to probe the unlock thresholds. Helper methods flatten the adapter into rows, count rows by
 * class, list lock types in order and tap a lock's link.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.adapter.StatBigImageItem;
import net.valvarex.android.stylitics.adapter.StatColorsItem;
import net.valvarex.android.stylitics.adapter.StatLockItem;
import net.valvarex.android.stylitics.adapter.StatLockItem.StatLockType;
import net.valvarex.android.stylitics.adapter.StatStackImageItem;
import net.valvarex.android.stylitics.adapter.StatTableRowItem;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Style stats with their lock sections, and pricing the unpriced items in bulk. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

	/**
	 * Ten styles, cycled by index when items are created.
	 */
	private static final String[] STYLES = { "Blouse", "Jeans", "T-Shirt", "Skirt", "Sweater", "Coat", "Jacket",
			"Sneakers", "Boots", "Day Dress" };

	private static StyliticsApplication app() {
		return (StyliticsApplication) RuntimeEnvironment.getApplication();
	}

	/** Items of the signed-in user made on the backend (colour ids 1 to 3 in turn) and synced. */
	private static List<JSONObject> items(UserModel user, int count, String price) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < count; i++) {
			// Item i gets STYLES[i % 10] and colour id 1 + i % 3; e.g. i = 4 gives Sweater with
			// colour 2. With a null price the field is left out and the item stays unpriced.
			JSONObject item = TestApp.call("POST", "/users/" + user.getId() + "/items", "auth_token=" + app().getUserToken()
					+ "&item[item_style]=" + STYLES[i % STYLES.length] + "&item[color_id]=" + (1 + i % 3)
					+ (price == null ? "" : "&item[price]=" + price));
			// Saved locally as well, so local counts such as priced items include it.
			app().getDbHelper().saveClosetItem(false, item, new Date());
			items.add(item);
		}
		return items;
	}

	/**
	 * Every adapter row in order; the cast fails if the adapter holds an object that is not an
	 * IComplexListItem.
	 */
	private static List<IComplexListItem> rows(ListView list) {
		List<IComplexListItem> rows = new ArrayList<IComplexListItem>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((IComplexListItem) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/**
	 * isInstance also counts subclasses of the given type.
	 */
	private static <T> int count(List<IComplexListItem> rows, Class<T> type) {
		int count = 0;
		for (IComplexListItem row : rows) {
			count += type.isInstance(row) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Lock types in list order, so the assertions also check the order of the sections.
	 */
	private static List<StatLockType> locks(List<IComplexListItem> rows) {
		List<StatLockType> locks = new ArrayList<StatLockType>();
		for (IComplexListItem row : rows) {
			if (row instanceof StatLockItem) {
				locks.add(((StatLockItem) row).getType());
			}
		}
		return locks;
	}

	/** Taps the link of the lock row of that type and answers the screen it starts. */
	private static Intent tapLock(StyleStatsActivity activity, ListView list, StatLockType type) {
		// Every lock row of that type has its text2 link clicked; with no match nothing is clicked
		// and the returned intent is null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			IComplexListItem row = (IComplexListItem) list.getAdapter().getItem(i);
			if (row instanceof StatLockItem && ((StatLockItem) row).getType() == type) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.text2).performClick();
			}
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tooFewItemsLockEverySectionAndTheLocksLeadToAddingItems() throws Exception {
		TestApp.signIn("Ann", "female");
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Three rows means the screen shows only its three lock rows.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(List.of(StatLockType.Style, StatLockType.Wearing, StatLockType.Pricing), locks(rows(list)));

		assertEquals(ItemAddActivity.class.getName(), tapLock(activity, list, StatLockType.Style).getComponent().getClassName());
		// with no items at all, wearing and pricing send the user to the closet first
		assertEquals(ClosetItemsActivity2.class.getName(), tapLock(activity, list, StatLockType.Wearing).getComponent().getClassName());
		assertEquals(ClosetItemsActivity2.class.getName(), tapLock(activity, list, StatLockType.Pricing).getComponent().getClassName());
	}

	@Test
	public void tenItemsShowTheirColoursAndTrendsWhileWearingAndPricingStayLocked() throws Exception {
		UserModel user = TestApp.signIn("Bea", "female");
		items(user, 10, null);
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Items are synced and stats arrive asynchronously, so wait for the first colour row.
		TestApp.waitFor(() -> count(rows(list), StatColorsItem.class) > 0);
		List<IComplexListItem> rows = rows(list);
		// all items, then the three fullest shelves
		assertEquals(4, count(rows, StatColorsItem.class));
		assertTrue(count(rows, StatTableRowItem.class) > 0);
		assertEquals(List.of(StatLockType.Wearing, StatLockType.Pricing), locks(rows));

		Intent outfit = tapLock(activity, list, StatLockType.Wearing);
		assertEquals(ChooseClosetItemsActivity.class.getName(), outfit.getComponent().getClassName());
		// The wearing lock opens item choosing in outfit-creation mode.
		assertEquals(ChooseClosetItemsActivity.MODE_OUTFIT_CREATE, outfit.getIntExtra("mode", 0));
		assertEquals(PricingItemsActivity.class.getName(), tapLock(activity, list, StatLockType.Pricing).getComponent().getClassName());
	}

	private static JSONObject stats(int items, int outings, String more) throws Exception {
		// org.json accepts the unquoted keys and single quotes. user_items_with_price_count is 25,
		// above twenty, to show the backend's count is ignored. more is inserted before the
		// closing brace and must start with a comma.
		return new JSONObject("{user_items_count: " + items + ", user_outings_count: " + outings
				+ ", top_colors: [{category: 'all items', colors: [{hex: '000000', percent: 1, name: 'Black'}]}]"
				+ ", trending_styles: [{Sweater: 10}], trending_colors: [{Red: {increase: 100, hex: 'C62828'}}]"
				+ ", most_worn_items: [{id: 1, wearings_count: 6}], least_worn_items: []"
				+ ", user_items_with_price_count: 25, price_per_shelf: [{Tops: {image_url: '', price: 30}}]" + more + "}");
	}

	private static List<IComplexListItem> shown(StyleStatsActivity activity, JSONObject stats) {
		// The service id tells the handler which answer this is, as the network callback would;
		// the rows are read right after, with no waiting.
		activity.onJSONReceived(stats, StyliticsCommon.Services.STYLE_STATS.id, null);
		return rows((ListView) activity.findViewById(android.R.id.list));
	}

	@Test
	public void sectionsUnlockAtTenItemsFiveCheckInsAndTwentyLocallyPricedItems() throws Exception {
		UserModel user = TestApp.signIn("Cleo", "female");
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();

		// Nine items and four check-ins sit one below each threshold.
		List<IComplexListItem> rows = shown(activity, stats(9, 4, ""));
		assertEquals(List.of(StatLockType.Style, StatLockType.Wearing, StatLockType.Pricing), locks(rows));

		rows = shown(activity, stats(10, 5, ""));
		// One colour row for the one colour category, two trend table rows and one big image for
		// the one most-worn item.
		assertEquals(1, count(rows, StatColorsItem.class));
		assertEquals(2, count(rows, StatTableRowItem.class));
		assertEquals(1, count(rows, StatBigImageItem.class));
		// the backend's count of priced items does not unlock pricing: the app's own count does
		assertEquals(List.of(StatLockType.Pricing), locks(rows));

		// ten items whose every list is empty still lock the style section
		rows = shown(activity, new JSONObject("{user_items_count: 10, top_colors: [], most_liked_items: [],"
				+ " trending_styles: [], trending_colors: []}"));
		// Ten items whose lists are all empty still lock every section.
		assertEquals(List.of(StatLockType.Style, StatLockType.Wearing, StatLockType.Pricing), locks(rows));

		items(user, 20, "30");
		// A new screen, so it reads the twenty items priced at 30 locally.
		activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		rows = shown(activity, stats(10, 5, ""));
		// The pricing section appears as a stack image row and no locks remain.
		assertEquals(1, count(rows, StatStackImageItem.class));
		assertEquals(0, locks(rows).size());
	}

	@Test
	public void anItemWornTodayShowsItsOutfitsAndLastWear() throws Exception {
		TestApp.signIn("Flo", "female");
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// The serialized stats are edited as text, so this relies on toString writing
		// "wearings_count":6 without spaces.
		assertEquals(1, count(shown(activity, new JSONObject(stats(10, 5, "").toString().replace("\"wearings_count\":6",
				"\"wearings_count\":2,\"outfits_count\":1,\"days_since_last_worn\":0,\"days_since_bought\":9"))),
				StatBigImageItem.class));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof StatBigImageItem) {
				// The text shows the wear count, the outfit count and days since last worn;
				// days_since_bought is not shown.
				assertEquals("Worn 2 times\nIn 1 outfit\nLast worn 0 days ago",
						((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text2)).getText().toString());
			}
		}
	}

	@Test
	public void statsCachedUnderAMinuteAgoShowPricingForTwentyLocallyPricedItems() throws Exception {
		UserModel user = TestApp.signIn("Gia", "female");
		items(user, 20, "30");
		// Saved under the stats cache key just before the screen opens, so setup shows the cached
		// stats and rows are read without waiting.
		GeneralCacheModel.saveCache(app().getDbHelper(), user.getId(), "key_style_stats", stats(10, 5, "").toString());
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		List<IComplexListItem> rows = rows((ListView) activity.findViewById(android.R.id.list));
		assertEquals(1, count(rows, StatStackImageItem.class));
		assertEquals(0, locks(rows).size());
	}

	@Test
	public void trendsAreHiddenFromMen() throws Exception {
		TestApp.signIn("Dan", "male");
		StyleStatsActivity activity = Robolectric.buildActivity(StyleStatsActivity.class).setup().get();
		// Dan has ten items but no check-ins.
		List<IComplexListItem> rows = shown(activity, stats(10, 0, ""));
		assertEquals(1, count(rows, StatColorsItem.class));
		assertEquals(0, count(rows, StatTableRowItem.class));
	}

	@Test
	public void aPricingDialogOpenWhenTheScreenIsRotatedClosesAndOpensAgainOnATap() throws Exception {
		UserModel user = TestApp.signIn("Eve", "female");
		items(user, 2, null);
		// The controller is kept so the screen can be recreated.
		ActivityController<PricingItemsActivity> screen = Robolectric.buildActivity(PricingItemsActivity.class).setup();
		ListView list = screen.get().findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The ListsJobsTest helper returns the row's price dialog.
		ListsJobsTest.dialog();

		// recreate rebuilds the activity as on rotation.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// No fragment comes back after recreation, so the dialog is gone.
		assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
		ListView again = screen.get().findViewById(android.R.id.list);
		// Tapping another row opens a new dialog.
		again.performItemClick(again.getAdapter().getView(1, null, again), 1, 0);
		assertTrue(ListsJobsTest.dialog().isShowing());
	}

	@Test
	public void pricesTypedForUnpricedItemsAreSavedTogetherOnTheBackendAndLocally() throws Exception {
		UserModel user = TestApp.signIn("Eve", "female");
		items(user, 1, "25");
		List<JSONObject> unpriced = items(user, 3, null);
		PricingItemsActivity activity = Robolectric.buildActivity(PricingItemsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Only the three unpriced items are listed; the footer views are left out of the count.
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());

		// the dialog of the first row; the keyboard's Next moves it on to the next item
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ListsJobsTest.dialog();
		EditText price = ShadowDialog.getLatestDialog().findViewById(R.id.edit1);
		price.setText("40");
		// Next keeps 40 for the first row and clears the field for the next item.
		price.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("", price.getText().toString());
		// The second item gets 0, which is kept out of the request.
		price.setText("0");
		ListsJobsTest.confirm();
		assertEquals("$40.00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ptvPrice)).getText());

		// only prices above 0 are sent, in one request
		activity.findViewById(R.id.button_block_add).performClick();
		// Only the first row had a price above 0, so it leaves the list and two remain.
		ListsJobsTest.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		assertEquals(40.0, TestApp.call("GET", "/items/" + unpriced.get(0).getLong("id") + "?auth_token=" + app().getUserToken(),
				null).getDouble("price"), 0.001);
		// The local database is updated as well as the backend.
		assertEquals(2, app().getDbHelper().selectUnpricedClosetItems(user.getId(), null).size());

		// The two remaining rows are priced at 12.5 each.
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			ListsJobsTest.dialog();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit1)).setText("12.5");
			ListsJobsTest.confirm();
		}
		activity.findViewById(R.id.button_block_add).performClick();
		// With every item priced, the screen shows the no-more-unpriced-items toast.
		ListsJobsTest.waitFor(() -> activity.getString(R.string.no_more_unpriced_items).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, app().getDbHelper().selectUnpricedClosetItems(user.getId(), null).size());
		assertEquals(12.5, TestApp.call("GET", "/items/" + unpriced.get(2).getLong("id") + "?auth_token=" + app().getUserToken(),
				null).getDouble("price"), 0.001);
	}
}
