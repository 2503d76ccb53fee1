/*
 * Tests of SplashActivity's routing at launch. storedLogin leaves a login that exists only in
 * LoginStorageManager, with a chosen gender, and launch advances the clock past the splash timer
 * and polls until a screen is started. The offline test swaps the active network to null and back.
 * Deep links are checked by running only onCreate and reading the notification it leaves on the
 * application, which the home screen later consumes.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.NotificationModel.NotificationType;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch, the auto-login from a stored login, the offline retry view and the deep links. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/** A login kept from an earlier run of the app: stored, but not made in this process. */
	private UserModel storedLogin(String firstName, String gender, String storedGender) throws Exception {
		// The token is read before logoutUser ends the session, then written back with the id and
		// the given gender, which may differ from the account's.
		UserModel user = TestApp.signIn(firstName, gender);
		String token = new LoginStorageManager(app).getToken();
		app.logoutUser();
		new LoginStorageManager(app).setUser(token, user.getId(), storedGender);
		return user;
	}

	/** Launches the splash and lets its timer and requests run until it starts the next screen. */
	private static Intent launch(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// idleFor advances the looper clock by the timeout so the splash timer's delayed work
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIMEOUT));
		// The login requests finish off the main thread, so poll; peek leaves the intent in place.
		TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent that peek found.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void storedLoginLoadsTheUserThenSyncsFromPlacements() throws Exception {
		UserModel user = storedLogin("Ann", "female", "female");

		Intent sync = launch(new Intent());

		assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
		// The sync is told to start from the placements service.
		assertEquals(StyliticsCommon.Services.PLACEMENTS.id, sync.getIntExtra(SyncActivity.EXTRA_START_FROM_SERVICE_ID, 0));
		assertEquals(user.getId(), app.getLoggedUser().getId());
		// The stored login becomes a full session in this process.
		assertTrue(app.isLoggedInManual());
	}

	@Test
	public void withoutAStoredLoginOrWithAnotherGenderItOpensSignIn() throws Exception {
		// A fresh application has no stored login.
		assertEquals(SignInActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

		// the stored gender is not the account's: the login is refused
		storedLogin("Omar", "male", "female");
		// The account is male but the stored gender is female.
		assertEquals(SignInActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
		// The refused login leaves a logged user with id 0.
		assertEquals(0, app.getLoggedUser().getId());
	}

	@Test
	public void offlineItShowsTheRetryViewAndRetriesOnceOnline() throws Exception {
		storedLogin("Bea", "female", "female");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored for the retry.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIMEOUT));

		View retryView = splash.findViewById(R.id.container);
		assertEquals(View.VISIBLE, retryView.getVisibility());
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// Back online, the retry text hides the retry view and shows the progress until the sync
		// screen starts.
		shadowOf(cm).setActiveNetworkInfo(online);
		splash.findViewById(R.id.text1).performClick();
		assertEquals(View.GONE, retryView.getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_loading).getVisibility());
		TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(SyncActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** The links the matcher takes, with the notification each becomes. */
	private NotificationModel linked(String url) {
		// Cleared first, so a null result means this link set nothing.
		app.setNotificationToProcess(null);
		// create runs only onCreate, where the link is parsed, so no routing or timer follows.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create();
		return app.getNotificationToProcess();
	}

	@Test
	public void deepLinksBecomeTheNotificationProcessedAfterLogin() throws Exception {
		// Hosts with and without www and both schemes are accepted; the path picks the type and
		// the last number is the notable id.
		NotificationModel item = linked("http://www.closetspace.com/items/12");
		assertEquals(NotificationType.Item, item.getNotificationType());
		assertEquals(12, item.getNotableId());
		NotificationModel outfit = linked("https://closetspace.com/outfits/7");
		assertEquals(NotificationType.Outfit, outfit.getNotificationType());
		assertEquals(7, outfit.getNotableId());
		NotificationModel look = linked("http://closetspace.com/looks/streetstyle/3");
		assertEquals(NotificationType.Streetstyle, look.getNotificationType());
		assertEquals(3, look.getNotableId());
		NotificationModel community = linked("http://closetspace.com/looks/community/4");
		assertEquals(NotificationType.CommunityOutfit, community.getNotificationType());
		assertEquals(4, community.getNotableId());
		// the fixed words are no user names, an id must be a number, and other sites are not links
		assertNull(linked("http://closetspace.com/items"));
		assertNull(linked("http://closetspace.com/looks"));
		assertNull(linked("http://closetspace.com/items/shirt"));
		assertNull(linked("http://closetspace.com/looks/streetstyle"));
		assertNull(linked("http://example.org/annlee"));
		// Any other single path segment on the site is taken as a user name and kept as the text.
		NotificationModel user = linked("http://www.closetspace.com/annlee");
		assertEquals(NotificationType.Special_UserNameLink, user.getNotificationType());
		assertEquals("annlee", user.getText());

		// after the login the home screen opens the linked closet
		TestApp.signIn("Dan", "male");
		// The home screen handles the pending link on its first pass, opens the closet by user
		// name and clears it.
		RecommendationsActivity home = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(PublicClosetItemsActivity2.class.getName(), opened.getComponent().getClassName());
		assertEquals("annlee", opened.getStringExtra("user_name"));
		assertNull(app.getNotificationToProcess());
	}
}
