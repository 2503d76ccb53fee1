/*
 * These tests cover outfits: building one from closet items and saving it or putting it on the
 * calendar, the outfit list with its weather filter, favorites and never-worn ideas, and the
 * detail screen with renaming, privacy, cover photo, sharing, wearing and deletion. Fixtures are
 * posted straight to the backend replacement with the app's own token, as another device would.
 * Results are read back as outfit JSON inside TestApp.waitFor conditions, and those helpers wrap
 * checked exceptions so they work in lambdas. The view helpers walk only visible views from the
 * window's decor view and tap the nearest clickable view. The package-visible helpers (dialog,
 * confirm, find, tapText, rowWith, tapRow, rowId, item, outfit) are static so other tests can use
 * them.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.custom.ShelvePhoto;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Outfits: making one (and checking one in), browsing them, and viewing and editing one. */
@RunWith(RobolectricTestRunner.class)
public class OutfitJobsTest {

	@Test
	public void outfitFromTwoClosetItemsIsSavedAndAnotherIsCheckedInOnThePickedDate() throws Exception {
		UserModel user = TestApp.signIn("Cora", "female");
		long blouse = item(user, "Blouse");
		long jeans = item(user, "Jeans");
		ChooseClosetItemsActivity chooser = Robolectric.buildActivity(ChooseClosetItemsActivity.class,
				new Intent().putExtra("mode", ChooseClosetItemsActivity.MODE_OUTFIT_CREATE)).setup().get();
		// The shelves load asynchronously, so the test waits until the photo tagged with the
		// jeans' id is shown.
		TestApp.waitFor(() -> find(chooser, ShelvePhoto.class, jeans) != null);

		// one item is not an outfit
		tapItem(chooser, blouse);
		// With one item picked, confirming only shows the choose_closet_items toast and starts
		// nothing.
		chooser.findViewById(R.id.button_block_add).performClick();
		assertEquals(chooser.getString(R.string.choose_closet_items), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chooser).getNextStartedActivity());
		tapItem(chooser, jeans);
		chooser.findViewById(R.id.button_block_add).performClick();
		// With two items picked, confirming starts the editor, and this intent is reused for both
		// editors below.
		Intent preview = shadowOf(chooser).getNextStartedActivity();

		OutfitCreate_EditActivity editor = Robolectric.buildActivity(OutfitCreate_EditActivity.class, preview).setup().get();
		// Taps the weather tag labelled Sunny, or its nearest clickable parent.
		tapText(editor, "Sunny");
		// Saving finishes the editor, opens the outfit list, and stores both item ids and the tag
		// exactly as labelled.
		editor.findViewById(R.id.button_block_confirm).performClick();
		TestApp.waitFor(editor::isFinishing);
		assertEquals(ClosetOutfitsActivity2.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		JSONObject saved = outfits(user).getJSONObject(0);
		assertEquals(2, saved.getJSONArray("item_ids").length());
		assertEquals("[\"Sunny\"]", saved.getJSONObject("tags").getJSONArray("weather_tags").toString());

		// the same items again, put on the calendar on a day picked there
		OutfitCreate_EditActivity planner = Robolectric.buildActivity(OutfitCreate_EditActivity.class, preview).setup().get();
		// The calendar button starts the calendar in picker mode, and the picked day comes back as
		// a Date extra named date.
		planner.findViewById(R.id.btn_add_to_calendar).performClick();
		Intent picker = shadowOf(planner).getNextStartedActivity();
		assertEquals(CalendarActivity2.MODE_PICKER, picker.getIntExtra("mode", 0));
		Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-03-14");
		shadowOf(planner).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("date", day));
		// The button label switches to the picked day, written with the weekday in upper case and
		// an ordinal suffix.
		assertEquals("SATURDAY, MARCH 14th", ((TextView) planner.findViewById(R.id.btn_add_to_calendar)).getText().toString());
		// Confirming with a day set goes to the calendar at that day. It adds a second outfit, one
		// outing on that day at the backend, and one local event.
		planner.findViewById(R.id.button_block_confirm).performClick();
		TestApp.waitFor(planner::isFinishing);
		Intent calendar = shadowOf(planner).getNextStartedActivity();
		assertEquals(CalendarActivity2.class.getName(), calendar.getComponent().getClassName());
		assertEquals(day, calendar.getSerializableExtra("date"));
		assertEquals(2, outfits(user).length());
		assertEquals(1, TestApp.call("GET", "/outings?auth_token=" + token() + "&date=2026-03-14", null).getJSONArray("data").length());
		assertEquals(1, app().getDbHelper().selectEvents(day).size());
	}

	@Test
	public void myOutfitsAreFilteredFavoritedAndTheNeverWornOnesAreTheIdeas() throws Exception {
		UserModel user = TestApp.signIn("Maya", "female");
		long top = item(user, "Blouse");
		long skirt = item(user, "Skirt");
		long sunny = outfit(user, "outfit[name]=Picnic&outfit[item_ids][]=" + top + "&outfit[item_ids][]=" + skirt
				+ "&outfit[tags][weather_tags][]=sunny");
		long rainy = outfit(user, "outfit[name]=Office&outfit[item_ids][]=" + top + "&outfit[tags][weather_tags][]=rain");
		// Only the rainy outfit is checked in, so the sunny one is the sole never-worn outfit and
		// the only idea expected below.
		TestApp.call("POST", "/checkins", "auth_token=" + token() + "&date=2020-01-02&outfit[id]=" + rainy);

		ClosetOutfitsActivity2 outfits = Robolectric.buildActivity(ClosetOutfitsActivity2.class).setup().get();
		ListView list = (ListView) outfits.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 2);

		// Entry 1 of the weather tab is Sunny and entry 0 is all weather; one row, then two.
		pickFilter(outfits, R.id.tab_1, 1); // Sunny
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(sunny, rowId(list, 0));
		pickFilter(outfits, R.id.tab_1, 0); // all weather
		assertEquals(2, list.getAdapter().getCount());

		// find returns the first visible favorite button in tree order, which the test takes to be
		// the one on row 0.
		find(outfits, null, R.id.action_favorite).performClick();
		long favorite = rowId(list, 0);
		TestApp.waitFor(() -> outfit(user, favorite).optBoolean("favorite"));

		// The first visible collage opens the detail screen for the same outfit that was
		// favorited.
		find(outfits, null, R.id.collage_view_mask).performClick();
		Intent opened = shadowOf(outfits).getNextStartedActivity();
		assertEquals(OutfitActivity2.class.getName(), opened.getComponent().getClassName());
		assertEquals(favorite, opened.getLongExtra("outfit_id", 0));

		TextView ideasButton = (TextView) outfits.findViewById(R.id.button_block_add);
		assertEquals(View.VISIBLE, ideasButton.getVisibility());
		ideasButton.performClick();
		Intent ideasIntent = shadowOf(outfits).getNextStartedActivity();
		assertEquals(ClosetOutfitIdeasActivity.class.getName(), ideasIntent.getComponent().getClassName());
		ClosetOutfitIdeasActivity ideas = Robolectric.buildActivity(ClosetOutfitIdeasActivity.class, ideasIntent).setup().get();
		ListView ideasList = (ListView) ideas.findViewById(android.R.id.list);
		// The ideas screen lists only the outfit that was never checked in.
		TestApp.waitFor(() -> ideasList.getAdapter().getCount() == 1);
		assertEquals(sunny, rowId(ideasList, 0));
	}

	@Test
	public void anOutfitIsRenamedMadePrivateGivenACoverSharedAndDeleted() throws Exception {
		UserModel user = TestApp.signIn("Iris", "female");
		long id = outfit(user, "outfit[name]=Brunch&outfit[item_ids][]=" + item(user, "Blouse") + "&outfit[item_ids][]="
				+ item(user, "Jeans"));
		OutfitActivity2 screen = Robolectric.buildActivity(OutfitActivity2.class, new Intent().putExtra("outfit_id", id))
				.setup().get();
		TextView title = (TextView) screen.findViewById(android.R.id.title);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		TestApp.waitFor(() -> "Brunch".equals(title.getText().toString()));

		// Tapping the title opens a rename dialog, and button1 is its positive button.
		title.performClick();
		Dialog rename = dialog();
		((EditText) rename.findViewById(R.id.text1)).setText("Sunday brunch");
		rename.findViewById(android.R.id.button1).performClick();
		// The title changes at once, while the backend name is only checked after a wait.
		assertEquals("Sunday brunch", title.getText().toString());
		TestApp.waitFor(() -> "Sunday brunch".equals(outfit(user, id).optString("name")));
		// tapRow returns false if no row shows the text, which makes the assertion fail.
		assertTrue(tapRow(list, "MAKE OUTFIT PRIVATE"));
		TestApp.waitFor(() -> !outfit(user, id).optBoolean("public"));

		// a cover photo from the gallery
		assertTrue(tapRow(list, "ADD COVER PHOTO"));
		// The gallery option of the photo dialog starts a picker, and the result hands back the
		// copied file's Uri.
		screen.findViewById(R.id.dlg_choose_from_gallery).performClick();
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo()));
		TestApp.waitFor(() -> !outfit(user, id).optString("cover_image_url").isEmpty());
		// Once the cover is stored, the row's label turns to the remove action.
		TestApp.waitFor(() -> rowWith(list, "REMOVE COVER PHOTO") != null);

		// sharing a private outfit asks to make it public first
		screen.findViewById(R.id.titlebar_btn1).performClick();
		// After the confirmation the outfit becomes public, its share count reaches 1, and the
		// system chooser is started.
		confirm();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		TestApp.waitFor(() -> outfit(user, id).optBoolean("public")
				&& outfit(user, id).optInt("shares_count") == 1);

		// The add button here starts the calendar with the outfit's id, to mark it worn.
		screen.findViewById(R.id.button_block_add).performClick();
		Intent wear = shadowOf(screen).getNextStartedActivity();
		assertEquals(CalendarActivity2.class.getName(), wear.getComponent().getClassName());
		assertEquals(id, wear.getLongExtra("outfit_id", 0));

		screen.findViewById(R.id.button_block_delete).performClick();
		confirm();
		TestApp.waitFor(screen::isFinishing);
		// After deletion the backend answer for that outfit has no name field, and the local row
		// is gone.
		assertFalse(TestApp.call("GET", "/users/" + user.getId() + "/outfits/" + id + "?auth_token=" + token(), null).has("name"));
		assertNull(app().getDbHelper().selectOutfit("_id= ?", new String[] { "" + id }));
	}

	@Test
	public void anOutfitDeletedOnAnotherDeviceIsDroppedWhenOpened() throws Exception {
		UserModel user = TestApp.signIn("Edith", "female");
		long id = outfit(user, "outfit[item_ids][]=" + item(user, "Blouse"));
		// The outfit is stored locally before the backend deletes it, so the screen finds a local
		// copy that the server no longer has.
		app().getDbHelper().saveOutfit(false, outfit(user, id), new Date());
		TestApp.call("DELETE", "/users/" + user.getId() + "/outfits/" + id + "?auth_token=" + token(), null);

		OutfitActivity2 screen = Robolectric.buildActivity(OutfitActivity2.class, new Intent().putExtra("outfit_id", id))
				.setup().get();
		TestApp.waitFor(screen::isFinishing);
		// On opening, the screen shows the not-in-closet toast, finishes and drops the local row.
		assertEquals("Outfit No Longer In Closet", ShadowToast.getTextOfLatestToast());
		assertNull(app().getDbHelper().selectOutfit("_id= ?", new String[] { "" + id }));
	}

	/** The dialog that the app shows (a dialog fragment shows on the next turn of the loop). */
	static Dialog dialog() {
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Answers yes to the app's question (an alert's button answers on the next turn of the loop). */
	static void confirm() {
		dialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static StyliticsApplication app() {
		return (StyliticsApplication) RuntimeEnvironment.getApplication();
	}

	static String token() {
		return app().getLoginData().getToken();
	}

	/** A closet item of the user, made as another device would. */
	static long item(UserModel user, String style) throws Exception {
		// Every item gets the same brand, and only the style changes; returns the new item's id.
		return TestApp.call("POST", "/users/" + user.getId() + "/items", "auth_token=" + token() + "&item[item_style]=" + style
				+ "&item[brand_name]=Kestrel").getLong("id");
	}

	static long outfit(UserModel user, String form) throws Exception {
		// The caller's form fields are appended after the token, so they must be already
		// URL-encoded key=value pairs joined by &.
		return TestApp.call("POST", "/users/" + user.getId() + "/outfits", "auth_token=" + token() + "&" + form).getLong("id");
	}

	static JSONObject outfit(UserModel user, long id) {
		try {
			// Checked exceptions become AssertionError so this can run inside waitFor conditions.
			return TestApp.call("GET", "/users/" + user.getId() + "/outfits/" + id + "?auth_token=" + token(), null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static JSONArray outfits(UserModel user) throws Exception {
		// The list answer carries its entries under outfits, not data.
		return TestApp.call("GET", "/users/" + user.getId() + "/outfits?auth_token=" + token(), null).getJSONArray("outfits");
	}

	/** A photo file as the gallery hands one back. */
	private static Uri photo() throws Exception {
		// Copies a bundled image into the app's cache dir and returns a file Uri for it, since the
		// activity result carries only a Uri.
		File file = new File(app().getCacheDir(), "gallery.png");
		try (InputStream in = OutfitJobsTest.class.getResourceAsStream("/start/shirt.png");
				FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		return Uri.fromFile(file);
	}

	/** The shown view of the type (any if null) whose tag, text or id is the key. */
	static View find(Activity activity, Class<?> type, Object key) {
		// Matching is by equals, so the key's boxed type matters. An int id boxes to Integer and
		// matches getId(), a long item id boxes to Long and matches only a Long tag, and a String
		// matches a TextView's text. The first match in pre-order is returned, or null if none.
		List<View> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), views);
		for (View view : views) {
			if ((type == null || type.isInstance(view)) && (key.equals(view.getTag()) || key.equals(view.getId())
					|| view instanceof TextView && key.equals(((TextView) view).getText().toString()))) {
				return view;
			}
		}
		return null;
	}

	private static void collect(View view, List<View> views) {
		// A view that is not VISIBLE is skipped together with all its children, so INVISIBLE and
		// GONE subtrees never match.
		if (view.getVisibility() == View.VISIBLE) {
			views.add(view);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					collect(((ViewGroup) view).getChildAt(i), views);
				}
			}
		}
	}

	/** Taps the view showing the text, or its clickable parent. */
	static void tapText(Activity activity, String text) {
		// If no such text is shown, find returns null and click does nothing.
		click(find(activity, TextView.class, text));
	}

	private static void click(View view) {
		// The walk climbs parents while they are Views and stops at the root, so it taps nothing
		// if no ancestor is clickable.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}

	/** The view that the list's adapter makes for a row showing the text (also a row scrolled away). */
	static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<View> views = new ArrayList<>();
			// Each row is made fresh by the adapter with no convertView, so rows off screen are
			// searched too. The returned view belongs to that fresh row, not to the list's own
			// child.
			collect(list.getAdapter().getView(i, null, list), views);
			for (View view : views) {
				if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
					return view;
				}
			}
		}
		return null;
	}

	static boolean tapRow(ListView list, String text) {
		View view = rowWith(list, text);
		click(view);
		return view != null;
	}

	/**
	 * The adapter's items must implement IComplexListItem, or the cast fails.
	 */
	static long rowId(ListView list, int position) {
		return ((IComplexListItem) list.getAdapter().getItem(position)).getId();
	}

	/** Taps a closet item's photo on its shelf. */
	private static void tapItem(Activity activity, long itemId) {
		View photo = find(activity, ShelvePhoto.class, itemId);
		View v = photo;
		// Climbs to the shelf's direct child, because performItemClick needs that child and its
		// position. The photo must be shown inside an AdapterView.
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> shelf = (AdapterView<?>) v.getParent();
		int position = shelf.getPositionForView(v);
		// The shelf reacts to item clicks, so the click goes through the AdapterView with the
		// row's position and id rather than to the photo.
		shelf.performItemClick(v, position, shelf.getItemIdAtPosition(position));
	}

	/** Opens a filter tab, taps the entry at the position and closes the tab. */
	private static void pickFilter(Activity activity, int tab, int position) {
		activity.findViewById(tab).performClick();
		ListView entries = (ListView) activity.findViewById(R.id.filter_bar_lv_events_container);
		// The entry is tapped through its text1 view. A second tap on the same tab closes it,
		// where the lookbook used a separate close button.
		entries.getAdapter().getView(position, null, entries).findViewById(android.R.id.text1).performClick();
		activity.findViewById(tab).performClick();
	}
}
