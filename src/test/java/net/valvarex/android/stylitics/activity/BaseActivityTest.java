/*
 * Checks two behaviours of SettingsActivity. The first is its side menu: the title bar's back
 * button opens it, it lists one entry per screen in TOP_LEVEL_SCREENS order, and picking an entry
 * closes it and starts that screen. The second is processGeneralNetworkError, which returns true
 * only for the cases it handles itself. The tests read the activities the screen starts from
 * Robolectric's queue, and they simulate being offline by clearing the active network.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.MyLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/**
	 * The order must match the menu entries from top to bottom, because entry i is expected to
	 * start TOP_LEVEL_SCREENS[i].
	 */
	private static final Class<?>[] TOP_LEVEL_SCREENS = { RecommendationsActivity.class,
			ClosetItemsActivity2.class, ClosetOutfitsActivity2.class, CalendarActivity2.class,
			LookBookActivity.class, ListsActivity.class, WishlistedItemsActivity.class, StyleStatsActivity.class,
			ServicesActivity.class, NotificationsActivity.class, SettingsActivity.class };

	@Test
	public void menuOpensFromTheTitleBarAndReachesEveryTopLevelScreen() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = activity.findViewById(R.id.reside_menu);
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.reside_menu_entries);
		assertEquals(TOP_LEVEL_SCREENS.length, entries.getChildCount());

		for (int i = 0; i < TOP_LEVEL_SCREENS.length; i++) {
			// Picking an entry closes the menu, so each round opens it again through the title
			// bar's back button.
			activity.findViewById(R.id.titlebar_back).performClick();
			assertEquals(View.VISIBLE, menu.getVisibility());
			entries.getChildAt(i).performClick();
			assertEquals(View.GONE, menu.getVisibility());
			// getNextStartedActivity takes the intent off the queue, so each round sees only the
			// screen its own click started.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(TOP_LEVEL_SCREENS[i].getName(), started.getComponent().getClassName());
		}

		// Back closes an open menu and stays on the screen
		activity.toggleResideMenu();
		// Back is pressed while the menu is open: it only closes the menu and the activity does
		// not finish.
		activity.onBackPressed();
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void generalNetworkErrorIsHandledOnlyWhenOfflineOrTheTokenIsRefused() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		StyliticsApplication app = (StyliticsApplication) activity.getApplication();
		app.setLoginData(new MyLoginManager.LoginData("token", 42, "male"));

		// A 500 status with connectivity is not handled: the method returns false and starts
		// nothing, which leaves the error to its caller.
		assertFalse(activity.processGeneralNetworkError(new AsyncURLConnectionResult(null, 500, true), 1, null));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A 401 status is handled as a refused token: the user id in the login data drops to 0,
		// SignInActivity is started and this screen finishes.
		assertTrue(activity.processGeneralNetworkError(new AsyncURLConnectionResult(null, 401, true), 1, null));
		assertEquals(0, app.getLoginData().getUserId());
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline, so even a null result is handled, with the
		// connection_problem toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(activity.processGeneralNetworkError(null, 1, null));
		assertEquals(activity.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
	}
}
