/*
 * Robolectric tests for the home screen of recommended outfits, the outfit detail screen, and the
 * services and timed dialogs that home starts on its own. Users sign in through TestApp.signIn,
 * which makes each the app's current user in turn, so data made by an earlier user is seen by the
 * next. Lists are read through their adapters and rows are built fresh by row, then searched for
 * text with withText. Backend results are checked with TestApp.call, and local results are checked
 * through the app's database cache, all polled with TestApp.waitFor.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.IComplexListItem;
import net.valvarex.android.stylitics.data.model.ForecastModel;
import net.valvarex.android.stylitics.data.model.GeneralCacheModel;
import net.valvarex.android.stylitics.data.model.GeneralSettingsModel;
import net.valvarex.android.stylitics.service.ForecastService;
import net.valvarex.android.stylitics.service.LoaderService;
import net.valvarex.android.stylitics.util.GCMHelper;
import net.valvarex.android.stylitics.util.UnitLocale;
import net.valvarex.android.stylitics.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The home screen, a recommended outfit and what home starts by itself. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsJobsTest {

	/**
	 * The application under test, whose database and login data the helpers read.
	 */
	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/**
	 * Ann's work and dinner outfits both show for Bea; refining by the "work" tag drops the dinner
	 * one, the Dinner filter then drops the work one, and toggling "work" off brings dinner back
	 * with the filter still on.
	 */
	@Test
	public void homeListsOthersPublicOutfitsNarrowedByRefineTagsAndTheFilter() throws Exception {
		long[] ann = annWithOutfits();
		TestApp.signIn("Bea", "female");
		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
		ListView list = home.findViewById(android.R.id.list);
		TestApp.waitFor(() -> listed(list).contains(ann[0]) && listed(list).contains(ann[1]));

		refine(home, "work");
		TestApp.waitFor(() -> !listed(list).contains(ann[1]));
		assertTrue(listed(list).contains(ann[0]));

		// the filter bar, Occasion: Dinner, applied to what is loaded
		home.findViewById(R.id.tab_3).performClick();
		row(home.findViewById(R.id.filter_bar_lv_events_container), 3).findViewById(android.R.id.text1).performClick();
		home.findViewById(R.id.filterbar_close).performClick();
		// Not waited for: the filter acts on rows already loaded, so it has taken effect when the
		// close click returns.
		assertFalse(listed(list).contains(ann[0]));

		// an empty refine search brings the dinner outfit back, the filter still on
		refine(home, "work");
		TestApp.waitFor(() -> listed(list).contains(ann[1]));
		assertFalse(listed(list).contains(ann[0]));
	}

	/**
	 * Bob's account first has a female tag on the backend; saving a refine tag as a male user must
	 * send it under male tags and send the female tags empty, so the old tag is gone.
	 */
	@Test
	public void refineTagsGoUnderTheUsersGenderAndTheOtherGenderIsSentEmpty() throws Exception {
		TestApp.signIn("Bob", "male");
		String bob = app.getLoginData().getToken();
		TestApp.call("POST", "/refinement", "auth_token=" + bob + "&female_refinement_tags[]=boho");
		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();

		refine(home, "gym");
		TestApp.waitFor(() -> cache("key_user_refinement").contains("gym"));
		JSONObject refinement = TestApp.call("GET", "/refinement?auth_token=" + bob, null);
		assertEquals("[\"gym\"]", refinement.getJSONArray("male_refinement_tags").toString());
		assertEquals(0, refinement.getJSONArray("female_refinement_tags").length());
	}

	/**
	 * Ann's token is kept before Bea signs in, so the wishlist toggle can be checked on both
	 * accounts: only Bea's changes.
	 */
	@Test
	public void recommendedOutfitShowsItsItemsToWishlistShopAndShare() throws Exception {
		long[] ann = annWithOutfits();
		String annToken = app.getLoginData().getToken();
		TestApp.signIn("Bea", "female");
		String bea = app.getLoginData().getToken();
		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
		ListView list = home.findViewById(android.R.id.list);
		TestApp.waitFor(() -> listed(list).contains(ann[0]));
		row(list, listed(list).indexOf(ann[0])).findViewById(R.id.image).performClick();
		RecommendationDetailsActivity details = Robolectric
				.buildActivity(RecommendationDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		ListView rows = details.findViewById(android.R.id.list);
		// Row 1 is the item header, whose count covers the blouse and the jeans; row 2 is the
		// first item.
		assertNotNull(withText(row(rows, 1), "ITEMS (2)"));
		row(rows, 2).findViewById(R.id.wishlist).performClick();
		TestApp.waitFor(() -> wishlist(bea) == 1);
		assertEquals(0, wishlist(annToken));
		row(rows, 2).findViewById(R.id.wishlist).performClick();
		TestApp.waitFor(() -> wishlist(bea) == 0);

		row(rows, 2).findViewById(R.id.shop).performClick();
		Intent shop = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The shop button opens a web view of the product rather than a screen of the app.
		assertTrue(shop.getDataString().startsWith("https://shop.example/products/"));
		details.findViewById(R.id.titlebar_btn1).performClick();
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/outfits/" + ann[0]));
	}

	/**
	 * Home starts the sync service and push registration; after three seconds an announcement
	 * shows and its button opens the item picker; a location handed to the listener lets the
	 * forecast service store a forecast for today.
	 */
	@Test
	public void homeStartsTheSyncPushAnnouncementsAndTheForecastOfALocation() throws Exception {
		TestApp.signIn("Cleo", "female");
		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();

		// started finds the intent home queued for the service; startCommand takes flags 0 and
		// start id 1.
		Robolectric.buildService(LoaderService.class, started(LoaderService.class)).create().startCommand(0, 1);
		TestApp.waitFor(() -> app.getDbHelper().selectStyles(null, null).size() > 0);
		TestApp.waitFor(() -> app.getSharedPreferences(GCMHelper.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(GCMHelper.PROPERTY_REG_ID, null) != null);

		// the first announcement (data file) three seconds after; its button opens its screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestApp.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_announcement") != null);
		DialogFragment announcement = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_announcement");
		((AlertDialog) announcement.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ChooseClosetItemsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Play services are absent: the listener gets a location as they would hand it
		Location newYork = new Location("fused");
		newYork.setLatitude(40.7);
		newYork.setLongitude(-74.0);
		// The listener is called directly with a location built here.
		home.locationListener.onLocationChanged(newYork);
		Robolectric.buildService(ForecastService.class, started(ForecastService.class)).create().startCommand(0, 2);
		TestApp.waitFor(() -> !cache("key_forecasts").isEmpty());
		assertTrue(app.getForecasts().containsKey(ForecastModel.dateToHashKeyString(new Date())));
		// The assertion expects Imperial units once the New York location is known.
		assertEquals(UnitLocale.Units.Imperial, app.getUnits());
	}

	/**
	 * Recreating the screen must dismiss the open announcement rather than restore it, and the new
	 * screen must offer one again after three more seconds.
	 */
	@Test
	public void anAnnouncementOpenWhenTheScreenIsRotatedClosesAndOneIsOfferedAgain() throws Exception {
		TestApp.signIn("Cleo", "female");
		ActivityController<RecommendationsActivity> screen = Robolectric.buildActivity(RecommendationsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestApp.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("dialog_announcement") != null);

		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("dialog_announcement"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestApp.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("dialog_announcement") != null);
	}

	/**
	 * The first home screen records the first login without an avatar; its time is set back two
	 * hours, so the next home screen shows the reminder, whose text opens the profile screen to
	 * take a photo and marks the setting as shown.
	 */
	@Test
	public void avatarReminderComesOnceAnHourAfterTheFirstLoginWithoutAvatar() throws Exception {
		TestApp.signIn("Dee", "female");
		Robolectric.buildActivity(RecommendationsActivity.class).setup();
		// The first build writes the setting row, which this update then dates two hours back,
		// past the hour the reminder waits.
		app.getDbHelper().getDb().execSQL("UPDATE general_settings SET update_date = ? WHERE key = ?",
				new Object[] { Utils.dateToSqlDateTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000)),
						"key_first_login_no_profile_picture" });

		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
		// Fifteen seconds covers the delay before the reminder is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		DialogFragment reminder = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_avatar_reminder");
		reminder.getView().findViewById(R.id.text1).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileBasicActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("photo_take", false));
		assertEquals("isShown", GeneralSettingsModel.selectSetting(app.getDbHelper(), app.getLoginData().getUserId(),
				"key_first_login_no_profile_picture").getValue());
	}

	/** Ann (female) with a blouse and jeans in two public outfits: for work and for dinner. */
	private static long[] annWithOutfits() throws Exception {
		// Signs in Ann, creates her two items, then two public outfits that both hold them, tagged
		// work and dinner; returns their ids in that order, work at 0 and dinner at 1.
		long id = TestApp.signIn("Ann", "female").getId();
		String ann = "auth_token=" + ((StyliticsApplication) RuntimeEnvironment.getApplication()).getLoginData().getToken();
		String items = "";
		for (String style : new String[] { "Blouse", "Jeans" }) {
			// Each new item id is appended as another outfit[item_ids][] field, so both outfits
			// get both items.
			items += "&outfit[item_ids][]=" + TestApp.call("POST", "/users/" + id + "/items", ann + "&item[item_style]=" + style).getLong("id");
		}
		long[] outfits = new long[2];
		String[] occasions = { "work", "dinner" };
		for (int i = 0; i < 2; i++) {
			outfits[i] = TestApp.call("POST", "/users/" + id + "/outfits", ann + items + "&outfit[public]=true"
					+ "&outfit[tags][occasion_tags][]=" + occasions[i]).getLong("id");
		}
		return outfits;
	}

	/** Opens the refine bar once its options are in, toggles the tag and saves. */
	private void refine(RecommendationsActivity home, String tag) {
		// Waits until the refine options are cached, because the bar has no entries to click
		// before then; clicking a tag toggles it, so refining twice with one tag removes it.
		TestApp.waitFor(() -> !cache("key_user_refinement_options").isEmpty());
		home.findViewById(R.id.titlebar_action1).performClick();
		// Only row 0 of the entries container is searched for the tag.
		withText(row(home.findViewById(R.id.refine_bar_lv_entries_container), 0), tag).performClick();
		home.findViewById(R.id.refine_bar_save).performClick();
	}

	private String cache(String key) {
		// Forecasts are cached under user id 0 and every other key under the signed-in user's id;
		// a missing value reads as "".
		String value = GeneralCacheModel.selectCache(app.getDbHelper(), key.equals("key_forecasts") ? 0 : app.getLoginData().getUserId(), key).getValue();
		return value == null ? "" : value;
	}

	private static int wishlist(String token) {
		try {
			// Any failure becomes an AssertionError, so the count can be polled inside a lambda.
			return TestApp.call("GET", "/wishlist?auth_token=" + token, null).getJSONArray("data").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private Intent started(Class<?> service) {
		// Drains the application's queue of started services until one matches; intents for other
		// services are taken off the queue on the way, and an empty queue fails the test.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** The ids of the recommendations the list shows. */
	private static List<Long> listed(ListView list) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is read as an IComplexListItem, header rows included.
			ids.add(((IComplexListItem) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/** A list's row as its adapter makes it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row rather than return the one on
		// screen, so clicks go through the listeners the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}

	private static View withText(View view, String text) {
		// Searches depth first and returns the first view whose whole text matches, or null if
		// none does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
