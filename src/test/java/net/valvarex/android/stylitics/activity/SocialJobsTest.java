/*
 * Robolectric tests that drive the social screens against the backend reached through
 * TestApp.call. A second user is signed up over HTTP and acts on the signed-in user's account by
 * liking an item or following. The tests then build the activity, poll its adapter with
 * TestApp.waitFor, click rows and buttons, and check the intents it starts and the backend state
 * read back over HTTP. The signed-in session lives on the application, so each test signs in
 * first. One test swaps the Facebook SDK's static executor and access token and restores both in a
 * finally block.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.PeopleItem;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** Notifications, followers and invites, find friends and sharing, with two users. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	/**
	 * The application under test, cast to the app's class so session getters such as getUserToken
	 * can be called.
	 */
	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/** As on a phone without Google Play services, which the Facebook SDK tries to bind. */
	@Before
	public void phone() {
		// The network code needs the INTERNET permission granted on the shadow application.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		// bindService for this action then fails instead of binding, which is what the Facebook
		// SDK gets on such a phone.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
	}

	/** Another user, signed up with the backend from their own phone: {token, user_id}. */
	private static JSONObject otherUser(String firstName, String extra) throws Exception {
		// The address includes System.nanoTime, so repeated sign-ups with the same first name get
		// distinct emails. extra is appended raw as further form fields and must begin with "&",
		// e.g. "&user[fb_id]=1001&user[fb_token]=fb".
		return TestApp.call("POST", "/signup", "user[first_name]=" + firstName + "&user[last_name]=Other&user[email]="
				+ URLEncoder.encode(firstName + "." + System.nanoTime() + "@example.org", "UTF-8")
				+ "&user[password]=secret12&user[password_confirmation]=secret12&user[birthday]=01-02-1991"
				+ "&user[country]=US&user[zip_code]=10001&user[gender]=female" + extra);
	}

	/**
	 * Length of the "data" array of the signed-in user's notifications, fetched with the app's
	 * current token; the first test expects it to drop from 2 to 1 once a row is opened.
	 */
	private int unread() throws Exception {
		return TestApp.call("GET", "/notifications?auth_token=" + app.getUserToken(), null).getJSONArray("data").length();
	}

	/**
	 * Works only for explicit intents, since getComponent is null for an implicit one.
	 */
	private static String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void anotherUsersLikeAndFollowAreListedOpenedMarkedReadAndCleared() throws Exception {
		// Ann's token is the one held by the app; Ben acts with the token from his own sign-up, so
		// both notifications land on Ann.
		UserModel ann = TestApp.signIn("Ann", "female");
		JSONObject ben = otherUser("Ben", "");
		long itemId = TestApp.call("POST", "/users/" + ann.getId() + "/items",
				"auth_token=" + app.getUserToken() + "&item[name]=Red+shirt").getLong("id");
		TestApp.call("POST", "/item_likes", "auth_token=" + ben.getString("token") + "&item_id=" + itemId);
		// Ben follows Ann by posting her id to his own following list.
		TestApp.call("POST", "/users/" + ben.getLong("user_id") + "/following",
				"auth_token=" + ben.getString("token") + "&id=" + ann.getId());

		NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// The notifications load asynchronously, so poll until both rows are there.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
		// The follow was made after the like and is expected first, at position 0.
		NotificationModel follow = (NotificationModel) list.getAdapter().getItem(0);
		assertEquals(NotificationModel.NotificationType.User, follow.getNotificationType());
		assertEquals(NotificationModel.NotificationType.Item,
				((NotificationModel) list.getAdapter().getItem(1)).getNotificationType());

		// the follow opens the follower's closet and is marked read
		shadowOf(list).performItemClick(0);
		// getNextStartedActivity removes the intent it returns, so each started screen is read
		// once.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicClosetItemsActivity2.class.getName(), startedClass(opened));
		// A missing extra would read as the default 0 and fail the comparison.
		assertEquals(ben.getLong("user_id"), opened.getLongExtra("user_id", 0));
		// Marking read is a backend request, so poll the count; the lambda cannot throw checked
		// exceptions, so failures are rethrown as AssertionError.
		TestApp.waitFor(() -> {
			try {
				return unread() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// clear all, confirmed
		activity.findViewById(R.id.text1).performClick();
		// Runs pending main-thread work so the confirmation dialog exists before getLatestDialog
		// looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button clears the list on screen and on the backend.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, unread());
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheAppAtIt() throws Exception {
		TestApp.signIn("Ann", "female");
		Robolectric.buildActivity(RecommendationsActivity.class).setup(); // the app runs, its home loaded
		// notable_id 55 and notable_user_id 99 reappear below as the item_id and user_id extras of
		// the opened screen.
		JSONObject push = new JSONObject().put("id", 7).put("notable_type", "item").put("notable_id", 55)
				.put("notable_user_id", 99).put("text", "Ben liked your item");

		// as Google's push service delivers it
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", push.toString()));
		// Lets the receiver handle the broadcast before the notification manager is inspected.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Ben liked your item", shadowOf(shown).getContentText());
		// getSavedIntent reads the intent wrapped by the PendingIntent, so the tap target is
		// checked without firing it.
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), startedClass(tapped));

		// The splash, started with the tapped intent, goes straight to the item instead of its
		// usual routing.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
		Intent opened = shadowOf(splash).getNextStartedActivity();
		assertEquals(PublicItemActivity2.class.getName(), startedClass(opened));
		assertEquals(55, opened.getLongExtra("item_id", 0));
		assertEquals(99, opened.getLongExtra("user_id", 0));
	}

	@Test
	public void followersAreListedFollowedBackAndInvitedThroughTheBar() throws Exception {
		UserModel ann = TestApp.signIn("Ann", "female");
		JSONObject ben = otherUser("Ben", "");
		TestApp.call("POST", "/users/" + ben.getLong("user_id") + "/following",
				"auth_token=" + ben.getString("token") + "&id=" + ann.getId());

		FollowersFollowingActivity activity = Robolectric.buildActivity(FollowersFollowingActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Two rows: row 0 is the invite stripe, row 1 is Ben.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
		// The toolbar counts followers in the singular for one.
		assertEquals("1 Follower", activity.<android.widget.TextView>findViewById(R.id.tb_menu_text1).getText().toString());

		// follow back from the row
		list.getAdapter().getView(1, null, list).findViewById(R.id.follow).performClick();
		// The row's model is set to following as soon as it is clicked; the backend follow is then
		// confirmed by polling Ann's following list.
		assertTrue(((PeopleItem) list.getAdapter().getItem(1)).isFollowing());
		TestApp.waitFor(() -> {
			try {
				return TestApp.call("GET", "/users/" + ann.getId() + "/following?auth_token=" + app.getUserToken(), null)
						.getJSONArray("data").length() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the invite bar opens from the stripe: email and text message choosers
		list.getAdapter().getView(0, null, list).findViewById(R.id.text1).performClick();
		// The stripe click opens the option bar.
		View bar = activity.findViewById(R.id.container_options);
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(R.id.dlg_email).performClick();
		// The started intent is a chooser; the real send intent is carried in EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// Choosing an option hides the bar again.
		assertEquals(View.GONE, bar.getVisibility());
		activity.findViewById(R.id.dlg_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The SMS intent names no recipient.
		assertEquals("smsto:", sms.getDataString());
		// the Facebook and Twitter entries, which the bar keeps hidden, lead to the share screens
		activity.findViewById(R.id.dlg_facebook).performClick();
		assertEquals(ShareFacebookActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
		activity.findViewById(R.id.dlg_twitter).performClick();
		assertEquals(ShareTwitterActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void facebookFriendsWhoSignedUpAreFollowedAndTheOthersInvited() throws Exception {
		// Fay's fb_id 1001 matches the friend id in the Graph answer below, so she is listed as a
		// member.
		JSONObject fay = otherUser("Fay", "&user[fb_id]=1001&user[fb_token]=fb");
		TestApp.signIn("Ann", "female");
		// The SDK executor is static, so it is saved here and restored in finally to keep other
		// tests unaffected.
		Executor executor = FacebookSdk.getExecutor();
		try {
			// without a Facebook login the screen asks Facebook for one
			AccessToken.setCurrentAccessToken(null);
			FindFriendsActivity first = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
			IntentForResult login = shadowOf(first).getNextStartedActivityForResult();
			assertEquals("com.facebook.FacebookActivity", startedClass(login.intent));

			// with a login that may read friends, the Graph friends request goes out (held here:
			// Facebook can't be reached) and its answer is handed back as the SDK would
			FacebookSdk.setExecutor(command -> { });
			// The token carries the user_friends permission that the screen needs before it asks
			// for friends.
			AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "5005",
					Arrays.asList("user_friends"), null, null, null, null));
			FindFriendsActivity activity = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
			// The friends callback is invoked directly; Fay is marked installed, Zed is not.
			activity.onCompleted(new JSONArray("[{'id':'1001','name':'Fay Other','installed':true},"
					+ "{'id':'2002','name':'Zed Nouser'}]"), null);
			ListView list = activity.findViewById(android.R.id.list);
			// bar, invite button, heading, Fay, heading, Zed
			TestApp.waitFor(() -> list.getAdapter().getCount() == 6);
			ListAdapter adapter = list.getAdapter();
			PeopleItem fayRow = (PeopleItem) adapter.getItem(3);
			// The row carries Fay's backend user id, not her Facebook id.
			assertEquals(fay.getLong("user_id"), fayRow.getId());
			adapter.getView(3, null, list).findViewById(R.id.follow).performClick();
			// The follow is a backend request, so poll Fay's followers until Ann appears.
			TestApp.waitFor(() -> {
				try {
					return TestApp.call("GET", "/users/" + fay.getLong("user_id") + "/followers?auth_token="
							+ app.getUserToken(), null).getJSONArray("data").length() == 1;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});

			// Zed has no account: his row invites him through Facebook's request dialog
			assertNull(ShadowDialog.getLatestDialog());
			adapter.getView(5, null, list).findViewById(R.id.follow).performClick();
			assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		} finally {
			// Restore the SDK's static state even when an assertion fails.
			FacebookSdk.setExecutor(executor);
			AccessToken.setCurrentAccessToken(null);
		}
	}

	@Test
	public void facebookShareOpensTheSdkDialogAndItsCancelClosesTheScreen() throws Exception {
		TestApp.signIn("Ann", "female");
		// The settings screen only serves as the host activity for the share helper.
		SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		net.valvarex.android.stylitics.util.Share.shareAppFacebook(host);
		Intent share = shadowOf(host).getNextStartedActivity();

		// Built with the share helper's intent so it has its share data.
		ShareFacebookActivity activity = Robolectric.buildActivity(ShareFacebookActivity.class, share).setup().get();
		IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", startedClass(dialog.intent));
		// A cancelled result from the Facebook dialog finishes the share screen.
		shadowOf(activity).receiveResult(dialog.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twitterShareOpenedWithoutShareDataCloses() throws Exception {
		TestApp.signIn("Ann", "female");
		// Without the share helper's extras the screen finishes during setup.
		ShareTwitterActivity activity = Robolectric.buildActivity(ShareTwitterActivity.class).setup().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twitterAsksForARequestTokenAndTheCallbackUrlHandsBackTheVerifier() throws Exception {
		TestApp.signIn("Ann", "female");
		SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		net.valvarex.android.stylitics.util.Share.shareAppTwitter(host);
		Intent share = shadowOf(host).getNextStartedActivity();

		// Twitter can't be reached: its request-token call goes to the backend replacement, which has no such service
		System.setProperty("twitter4j.oauth.requestTokenURL", System.getProperty("stylitics.api.url") + "/oauth/request_token");
		ShareTwitterActivity activity = Robolectric.buildActivity(ShareTwitterActivity.class, share).setup().get();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the sign-in page's redirect to the callback URL ends the web view with the verifier
		Intent page = new Intent(app, TwitterWebviewActivity.class).putExtra("URL", "https://example.org/authenticate");
		TwitterWebviewActivity web = Robolectric.buildActivity(TwitterWebviewActivity.class, page).setup().get();
		// The WebView is the first child of the content view.
		android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// true means the app takes over the callback-scheme redirect instead of loading it; the
		// verifier is read from its query.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "twitterapp://stylitics?oauth_verifier=v42"));
		assertEquals("v42", shadowOf(web).getResultIntent().getStringExtra("oauth_verifier"));
		assertTrue(web.isFinishing());

		// handed to the share screen, the verifier is exchanged for a token; with no request token it closes
		shadowOf(activity).callOnActivityResult(ShareTwitterActivity.TWITTER_AUTH_REQUEST, android.app.Activity.RESULT_OK,
				shadowOf(web).getResultIntent());
		assertTrue(activity.isFinishing());
	}
}
