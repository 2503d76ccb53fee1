/*
 * Drives the forgotten-password screen against the test backend: an address with nothing after the
 * at sign is refused by a toast before any request, and a signed-in user's own address finishes
 * the screen with the reset message.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.data.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Asking for a new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordActivityTest {

	@Test
	public void aBadAddressIsRefusedAtOnceAndAKnownOneGetsTheResetText() throws Exception {
		// Signing in creates the user on the backend, so its address is one the reset request
		// knows.
		UserModel user = TestApp.signIn("Jon", "male");
		ForgottenPasswordActivity activity = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();

		activity.mEmail.setText("jon@");
		activity.mButton.performClick();
		// refused before any request: the toast is there at once
		assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.mEmail.setText(user.getEmail());
		activity.mButton.performClick();
		// The request runs in the background, so the test polls until the activity finishes before
		// it reads the toast.
		TestApp.waitFor(activity::isFinishing);
		assertEquals("Instructions to reset your password were sent to " + user.getEmail(), ShadowToast.getTextOfLatestToast());
	}
}
