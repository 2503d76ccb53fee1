/*
 * Drives the sync screen end to end under Robolectric. Each test signs a user in through TestApp
 * and builds SyncActivity. sync() then takes the service intent the activity queued, runs
 * LoaderService with it on the spot and waits for the activity to start its next screen. The first
 * test seeds two items and an outfit on the backend, then checks the local rows, the last sync
 * date and the fading-in step label. The second gives the app a token the backend refuses and
 * checks the sign-out path. Activity, service and assertions all share one application object, so
 * its login data and database hold what the code under test wrote.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.network.MyLoginManager;
import net.valvarex.android.stylitics.service.LoaderService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sync screen and the loader service it starts. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

	/**
	 * The running application, cast so the tests can reach its database helper and login data, the
	 * same state the activity and service read and write.
	 */
	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/** Opens the sync screen, runs the service it starts as Android would, and answers the next screen. */
	private static Intent sync(SyncActivity activity) {
		// getNextStartedService pops the intent the activity asked to start. Robolectric never
		// runs a service by itself, so without the next lines nothing would load.
		Intent load = shadowOf(activity).getNextStartedService();
		// Confirms the activity asked for the sync-screen load and not another load id.
		assertEquals(LoaderService.LOAD_ID_SYNC_SCREEN, load.getIntExtra(LoaderService.EXTRA_LOAD_WHAT, 0));
		// create() then startCommand(flags 0, startId 1) is the call order Android itself follows
		// for a started service.
		Robolectric.buildService(LoaderService.class, load).create().startCommand(0, 1);
		// The next screen can be started after background work finishes, so poll until one is
		// queued. peek leaves it in place for the get below.
		TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Counts one user's rows in a table. The table name has to be joined into the SQL because a
	 * bound parameter cannot name a table, while the id is bound. The cursor is closed by
	 * try-with-resources, and -1 comes back if it has no row.
	 */
	private int count(String table, long userId) {
		try (Cursor c = app.getDbHelper().getDb().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE user_id = ?",
				new String[] { "" + userId })) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void firstSyncStoresPlacementsItemsAndOutfitsThenOpensHome() throws Exception {
		// Creates and signs in a fresh user, so the row counts below see only this test's data.
		UserModel user = TestApp.signIn("Kai", "male");
		String owner = "/users/" + user.getId();
		// The token goes in the query string of the direct backend calls that seed data before the
		// sync.
		String token = "?auth_token=" + app.getLoginData().getToken();
		// Two items and one outfit holding the shirt, hence the expected counts of 2 and 1 after
		// the sync.
		JSONObject shirt = TestApp.call("POST", owner + "/items" + token, "item[name]=Linen+shirt");
		TestApp.call("POST", owner + "/items" + token, "item[name]=Chinos");
		TestApp.call("POST", owner + "/outfits" + token, "outfit[item_ids][]=" + shirt.getLong("id"));
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// Before any step is reached, the outfits label shows dimmed at 0.3 alpha.
		assertEquals(0.3f, activity.findViewById(R.id.loading_outfits).getAlpha(), 0.01f);

		Intent home = sync(activity);

		assertEquals(RecommendationsActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(2, count("closet_item", user.getId()));
		assertEquals(1, count("outfit", user.getId()));
		// The placement table is checked only for being non-empty, since the query filters by no
		// user.
		assertTrue(app.getDbHelper().getDb().query("placement", null, null, null, null, null, null).getCount() > 0);
		assertNotNull(new LoginStorageManager(app).getLastSyncDate());
		// each step's label is shown in full once reached
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second of main-looper time the label has faded up to full alpha.
		assertEquals(1f, activity.findViewById(R.id.loading_outfits).getAlpha(), 0.01f);
	}

	@Test
	public void aFailedStepSignsOutToSignIn() throws Exception {
		UserModel user = TestApp.signIn("Lia", "female");
		// Keeps the real user id but swaps in a token the backend turns down, so the first sync
		// request fails.
		app.setLoginData(new MyLoginManager.LoginData("a-token-the-backend-refuses", user.getId(), "female"));
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();

		Intent signIn = sync(activity);

		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		// A failed step shows the fail toast, clears the login and finishes the sync screen, so
		// back does not return to it.
		assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isLoggedIn());
		assertTrue(activity.isFinishing());
	}
}
