/*
 * These tests drive the look-book screens against the backend replacement: the lookbook list with
 * its search and weather filter, the street-style and community-look detail screens, and the
 * saved-looks screen. Each test signs users in through TestApp and OtherUser and builds an
 * activity. It then waits with TestApp.waitFor until the asynchronous loads have settled, taps
 * views, and checks adapter counts, the next started intent, or the backend state read back with
 * the other user's token. Any OtherUser is signed up before the screen's own user, because the
 * latest sign-in is the login the screen runs for. Community counts are only checked for being
 * above zero, since outfits made by other tests share the backend.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The lookbook, a street-style look, a community look, the saved looks. */
@RunWith(RobolectricTestRunner.class)
public class LookBookJobsTest {

	/**
	 * Returns the row count of the RecyclerView with that id; the adapter must already be set, or
	 * the call fails.
	 */
	private static int count(android.app.Activity activity, int recyclerId) {
		return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
	}

	/**
	 * Advancing the main looper's clock by 800 ms lets any search that the field schedules with a
	 * delay of up to that long run before the caller asserts.
	 */
	private static void search(LookBookActivity activity, String text) {
		((TextView) activity.findViewById(R.id.search_field)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void lookbookShowsStreetStylesAndOthersOutfitsBySearchAndFilter() throws Exception {
		// The other user is signed up first, so the signIn on the next line makes the second user
		// the app's login for this screen.
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		TestApp.signIn("Bea", "female");
		LookBookActivity activity = Robolectric.buildActivity(LookBookActivity.class).setup().get();
		// the street styles of the data file for women, and others' outfits (of other tests, too)
		TestApp.waitFor(() -> count(activity, R.id.recycler_view_styles) == 5 && count(activity, R.id.recycler_view_community) > 0);

		// The title bar button is tapped before any text is typed, and the searches below rely on
		// the field being usable after that tap.
		activity.findViewById(R.id.titlebar_btn1).performClick();
		// A single letter still matches all five street styles, while the full word on the next
		// search narrows the list to one.
		search(activity, "t");
		assertEquals(5, count(activity, R.id.recycler_view_styles));
		search(activity, "trench");
		assertEquals(1, count(activity, R.id.recycler_view_styles));
		// A search that matches a street style but no community look hides the community list
		// entirely.
		assertEquals(View.GONE, activity.findViewById(R.id.recycler_view_community).getVisibility());
		search(activity, "sequins");
		// With no match in either list, the empty view shows the no_results string.
		assertEquals(activity.getString(R.string.no_results), text(activity, android.R.id.empty));
		// a brand of the look's items (the search field offers brand, style, color or name)
		search(activity, "northline");
		// The term is the blouse's brand set in OtherUser.withOutfit, so the match can only come
		// through the brands of a look's items.
		assertTrue(count(activity, R.id.recycler_view_community) > 0);
		// The outfit is named after its owner's user name, so this search finds only that outfit
		// and no street style: counts 0 and 1.
		search(activity, ann.user.getUserName());
		assertEquals(0, count(activity, R.id.recycler_view_styles));
		assertEquals(1, count(activity, R.id.recycler_view_community));

		RecyclerView community = (RecyclerView) activity.findViewById(R.id.recycler_view_community);
		// The RecyclerView makes no child views until it is measured and laid out, and without
		// this getChildAt(0) would return null.
		community.measure(1080, 1920);
		community.layout(0, 0, 1080, 1920);
		community.getChildAt(0).findViewById(R.id.collage_view_mask).performClick();
		// Tapping the collage mask of the first row starts the community-look screen with the
		// outfit's id as outfit_id.
		Intent look = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommunityLookDetailActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(ann.outfit, look.getLongExtra("outfit_id", 0));

		// the weather filter: cloudy leaves the autumn, evening and office looks
		search(activity, "");
		activity.findViewById(R.id.tab_1).performClick();
		ListView entries = (ListView) activity.findViewById(R.id.filter_bar_lv_events_container);
		// The adapter builds the row view for position 2 on demand, and the click is sent to that
		// fresh view.
		entries.getAdapter().getView(2, null, entries).performClick();
		activity.findViewById(R.id.filterbar_close).performClick();
		// Closing the filter bar applies the choice: five street styles become three.
		assertEquals(3, count(activity, R.id.recycler_view_styles));

		// The add button on the lookbook opens the saved-looks screen.
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals(MyLooksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void streetStyleIsFetchedLikedSavedAndOpensItsSource() throws Exception {
		// Signed up through OtherUser, this user is both the app's login and the holder of a token
		// for the direct backend calls below.
		OtherUser bea = OtherUser.signUp("Bea");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetStyleDetailActivity.class).putExtra("item_id", 3L);
		StreetStyleDetailActivity activity = Robolectric.buildActivity(StreetStyleDetailActivity.class, intent).setup().get();
		// the liked list too: its answer replaces the liked set
		TestApp.waitFor(() -> text(activity, R.id.text1).equals("Sidewalk Notes")
				&& ((StyliticsApplication) activity.getApplication()).getLikedStreetStylesUpdated() != 0);

		// Like and save are tapped together, and the wait below checks both effects: the button
		// label and the backend's liked list holding only id 3.
		activity.findViewById(R.id.action_like).performClick();
		activity.findViewById(R.id.button_block_add).performClick();
		TestApp.waitFor(() -> text(activity, R.id.button_block_add).equals("Saved") && liked(bea).equals("[3]"));
		// The first saved look points at street style 3 through its savable object.
		assertEquals(3, bea.call("GET", "/saved_looks", null).getJSONArray("data").getJSONObject(0)
				.getJSONObject("savable").getLong("id"));

		// Tapping the title opens the look's source page as an ACTION_VIEW intent.
		activity.findViewById(R.id.text1).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://streetstyle.example/looks/3", browser.getDataString());

		// Tapping both again undoes them: the label returns to "Save Look", the liked list is
		// empty and no saved looks remain.
		activity.findViewById(R.id.action_like).performClick();
		activity.findViewById(R.id.button_block_add).performClick();
		TestApp.waitFor(() -> text(activity, R.id.button_block_add).equals("Save Look") && liked(bea).equals("[]"));
		assertEquals(0, bea.call("GET", "/saved_looks", null).getJSONArray("data").length());
	}

	/** The street styles the backend has as liked by the user; the like goes out beside the save. */
	private static String liked(OtherUser user) {
		// Checked exceptions are rethrown as AssertionError so that this can be called inside a
		// waitFor condition.
		try {
			return user.call("GET", "/liked_streetstyles", null).getJSONArray("data").toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void missingStreetStyleSaysSoAndCloses() throws Exception {
		TestApp.signIn("Bea", "female");
		// Street style 99 does not exist, so the screen shows a toast and finishes itself.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetStyleDetailActivity.class).putExtra("item_id", 99L);
		StreetStyleDetailActivity activity = Robolectric.buildActivity(StreetStyleDetailActivity.class, intent).setup().get();
		TestApp.waitFor(activity::isFinishing);
		assertEquals("Oops! StreetStyle Not Found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommunityLookOpenedOverAnotherIsTheOneShownAfterARotation() throws Exception {
		// Two outfits by different owners, so the title text tells which one the screen is
		// showing.
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser cid = OtherUser.signUp("Cid").withOutfit();
		TestApp.signIn("Bea", "female");
		Intent first = new Intent(RuntimeEnvironment.getApplication(), CommunityLookDetailActivity.class).putExtra("outfit_id", ann.outfit);
		ActivityController<CommunityLookDetailActivity> screen = Robolectric.buildActivity(CommunityLookDetailActivity.class, first).setup();
		TestApp.waitFor(() -> text(screen.get(), R.id.text1).equals("Ann Tester"));
		// newIntent hands the second outfit to the same activity instance, and the title must
		// switch to its owner.
		screen.newIntent(new Intent(first).putExtra("outfit_id", cid.outfit));
		TestApp.waitFor(() -> text(screen.get(), R.id.text1).equals("Cid Tester"));

		// rotated, the platform makes the screen again from the intent it holds and the saved state
		Bundle state = new Bundle();
		// The state is saved and then the activity is paused, stopped and destroyed in that order,
		// to match the platform's teardown for a rotation.
		screen.saveInstanceState(state).pause().stop().destroy();
		// The new instance is built from the intent the old one holds, so the test passes only if
		// the second outfit is reflected in that intent or in the saved state.
		CommunityLookDetailActivity again = Robolectric.buildActivity(CommunityLookDetailActivity.class, screen.get().getIntent())
				.setup(state).get();
		TestApp.waitFor(() -> text(again, R.id.text1).equals("Cid Tester"));
	}

	@Test
	public void communityLookIsLikedAndSavedAndOpensItsOwnerAndItems() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		TestApp.signIn("Bea", "female");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityLookDetailActivity.class)
				.putExtra("outfit_id", ann.outfit);
		CommunityLookDetailActivity activity = Robolectric.buildActivity(CommunityLookDetailActivity.class, intent).setup().get();
		// The wait also covers the liked-outfits fetch, so the like tapped below is not
		// overwritten when that answer arrives.
		TestApp.waitFor(() -> text(activity, R.id.text1).equals("Ann Tester")
				&& ((StyliticsApplication) activity.getApplication()).getLikedOutfitsUpdated() != 0);

		activity.findViewById(R.id.action_like).performClick();
		activity.findViewById(R.id.button_block_add).performClick();
		// Success means the button reads "Saved" and the owner's newest notification is the like
		// sent by the app's user.
		TestApp.waitFor(() -> {
			try {
				return text(activity, R.id.button_block_add).equals("Saved")
						&& ann.notifications().startsWith("Bea Tester liked your outfit");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Tapping the owner's name opens the owner's public closet, keyed by user_id.
		activity.findViewById(R.id.text1).performClick();
		Intent closet = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicClosetItemsActivity2.class.getName(), closet.getComponent().getClassName());
		assertEquals(ann.user.getId(), closet.getLongExtra("user_id", 0));

		ViewGroup collage = (ViewGroup) activity.findViewById(R.id.collage_view);
		// The collage fills in asynchronously, so the test waits for its first child before
		// tapping it.
		TestApp.waitFor(() -> collage.getChildCount() > 0);
		collage.getChildAt(0).performClick();
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicItemActivity2.class.getName(), item.getComponent().getClassName());
		// Either item is accepted, because the collage's child order is not fixed by the test.
		assertTrue(item.getLongExtra("item_id", 0) == ann.jeans || item.getLongExtra("item_id", 0) == ann.blouse);

		// unliked, the notification is taken back
		activity.findViewById(R.id.action_like).performClick();
		TestApp.waitFor(() -> {
			try {
				return ann.notifications().isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void savedLooksShowBothKindsUntilUnsaved() throws Exception {
		OtherUser ann = OtherUser.signUp("Ann").withOutfit();
		OtherUser bea = OtherUser.signUp("Bea");
		// Both kinds are saved straight through the backend as the app's own user: street style 1
		// and the other user's outfit.
		bea.call("POST", "/saved_looks", "savable_type=Streetstyle&savable_id=1");
		bea.call("POST", "/saved_looks", "savable_type=Outfit&savable_id=" + ann.outfit);
		MyLooksActivity activity = Robolectric.buildActivity(MyLooksActivity.class).setup().get();
		TestApp.waitFor(() -> count(activity, R.id.recycler_view_styles) == 1 && count(activity, R.id.recycler_view_community) == 1);
		// The saved-looks screen hides the add button that the lookbook shows.
		assertEquals(View.GONE, activity.findViewById(R.id.button_block_add).getVisibility());

		// unsaved on another phone; pulled to refresh, the screen is empty
		bea.call("DELETE", "/saved_looks?savable_type=Streetstyle&savable_id=1", null);
		bea.call("DELETE", "/saved_looks?savable_type=Outfit&savable_id=" + ann.outfit, null);
		// onRefresh is called directly, in place of the pull gesture.
		activity.onRefresh();
		TestApp.waitFor(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		// With both saves gone, the empty view shows the no-saved-looks text.
		assertEquals("No saved looks yet.", text(activity, android.R.id.empty));
	}
}
