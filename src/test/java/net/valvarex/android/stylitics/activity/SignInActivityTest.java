/*
 * Tests the sign-in screen for email sign-in, refused or empty input, and Facebook sign-in. Each
 * test first makes a backend user, through TestApp.signIn or a direct signup call. The email tests
 * then log out, so the screen starts signed out. signIn fills the form and taps the button;
 * nextScreen waits for a started activity and takes it off the queue. The checks look at the sync
 * screen's start extra, the stored login and the app's login state.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in with email and password, and with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/**
	 * The activity is returned right after the click without waiting. Callers wait themselves for
	 * a dialog or a started screen.
	 */
	private static SignInActivity signIn(String email, String password) {
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.button_signin).performClick();
		return activity;
	}

	private static Intent nextScreen(Activity activity) {
		// peek leaves the intent queued, so the following get returns that same intent.
		TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void signInWithEmailAndPasswordStoresTheLoginThenSyncsInFull() throws Exception {
		UserModel user = TestApp.signIn("Eve", "female");
		// Logging out keeps the backend user, with a known password, while the app holds no login.
		app.logoutUser();

		SignInActivity activity = signIn(user.getEmail(), "secret12");

		Intent sync = nextScreen(activity);
		assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
		// 0 is also the default passed to getIntExtra, so a missing extra reads the same as a sync
		// from the start.
		assertEquals(0, sync.getIntExtra(SyncActivity.EXTRA_START_FROM_SERVICE_ID, 0));
		LoginStorageManager stored = new LoginStorageManager(app);
		assertEquals(user.getId(), stored.getUserId());
		assertEquals("female", stored.getGender());
		assertTrue(app.isLoggedInManual());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyFieldSendsNothingRefusedCredentialsShowTheDialogAndTheStoredUserSyncsFromPlacements()
			throws Exception {
		UserModel user = TestApp.signIn("Finn", "male");
		// The token is read before logout and stored back with the same id and gender. Storage
		// then matches the user who signs in again at the end.
		String token = new LoginStorageManager(app).getToken();
		app.logoutUser();
		new LoginStorageManager(app).setUser(token, user.getId(), "male");

		SignInActivity empty = signIn(user.getEmail(), "");
		// No loading text appears after the click with an empty password.
		assertNull(empty.findViewById(R.id.loading_text));

		signIn(user.getEmail(), "secret13");
		// Wrong password: the test waits for an alert dialog, whose message must be the invalid
		// credentials text, and the app stays logged out.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_invalid_credentials), shadowOf(dialog).getMessage().toString());
		assertFalse(app.isLoggedIn());

		// the login stored for this user and gender: the sync goes on from placements
		Intent sync = nextScreen(signIn(user.getEmail(), "secret12"));
		// Because storage already held this user and gender, the sync starts from the PLACEMENTS
		// service id instead of 0.
		assertEquals(StyliticsCommon.Services.PLACEMENTS.id, sync.getIntExtra(SyncActivity.EXTRA_START_FROM_SERVICE_ID, 0));
	}

	@Test
	public void facebookLoginResultSignsInWithTheFacebookIdAndToken() throws Exception {
		// no Google Play services here (the SDK asks them for the advertising id)
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// a user who signed up with Facebook
		long gus = TestApp.call("POST", "/signup", "user[first_name]=Gus&user[last_name]=Tester&user[email]=gus."
				+ System.nanoTime() + "@example.org&user[password]=secret12&user[gender]=male&user[fb_id]=fb-770"
				+ "&user[fb_token]=fb-token-770").getLong("user_id");
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

		activity.findViewById(R.id.button_fconnect).performClick();
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		// The screen started for result also sits in the started queue. Draining it here means
		// nextScreen later sees only the sync screen.
		shadowOf(activity).getNextStartedActivity();

		// Facebook answers as its login screen does: a token for the user
		AccessToken token = new AccessToken("fb-token-770", FacebookSdk.getApplicationId(), "fb-770",
				Arrays.asList("email", "public_profile"), null, AccessTokenSource.WEB_VIEW, null, null);
		// The SDK's LoginClient Request and Result classes are reached by name, and
		// createTokenResult is made accessible and called. This builds the Parcelable the SDK's
		// login screen would return for the original request.
		Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
				.getDeclaredMethod("createTokenResult", request, AccessToken.class);
		tokenResult.setAccessible(true);
		// The result goes under the extra key the SDK's login fragment reads.
		Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result",
				(android.os.Parcelable) tokenResult.invoke(null, login.intent.getParcelableExtra("request"), token));
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, answer);

		assertEquals(SyncActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
		// The logged-in id must be the one that signup returned for the user with this fb_id.
		assertEquals(gus, app.getLoggedUser().getId());
	}
}
