/*
 * Tests the sign-up screen through its public fields and dialogs. form builds the screen and fills
 * the four text fields; signUpToast taps sign-up and returns the latest toast. The first test
 * completes every field through the date, country and gender dialogs. It then checks that the sync
 * screen starts and that the backend stores the values in its own formats. The second test walks
 * the validation order: each tap shows the toast for the first field still wrong, and the test
 * then corrects that field. Finally the backend's error for a taken email appears and no screen is
 * started.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.custom.CountryList;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.util.Typefaces;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up, and the checks of the sign-up form. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/**
	 * The fields are set directly on the screen's public members, so no dialog or typing is
	 * involved.
	 */
	private static SignUpActivity form(String first, String last, String email, String password) {
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		activity.first_name.setText(first);
		activity.last_name.setText(last);
		activity.email.setText(email);
		activity.password.setText(password);
		return activity;
	}

	@Test
	public void signUpRegistersLoadsTheUserThenSyncs() throws Exception {
		// nanoTime makes it unlikely that the address clashes with one left by an earlier run.
		String email = "hana." + System.nanoTime() + "@example.org";
		SignUpActivity activity = form("Hana", "Ito", email, "maple123");
		// the fields' font comes from the layout's customFont attribute, loaded from the assets
		assertEquals(Typefaces.get(app, "FTN45.otf"), activity.first_name.getTypeface());

		activity.date_of_birth.performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months in DatePickerDialog are zero-based, so month 2 with day 15 shows as 03/15 on
		// screen. The backend later returns the same day with dashes, as 03-15.
		date.updateDate(1990, 2, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("03/15/1990", activity.date_of_birth.getText().toString());

		activity.country.performClick();
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = countries.getListView().getAdapter();
		// Rows are matched by their display text, and the backend later returns the chosen country
		// as its code, US.
		for (int i = 0; i < rows.getCount(); i++) {
			if ("United States".equals(rows.getItem(i).toString())) {
				shadowOf(countries).clickOnItem(i);
			}
		}
		activity.zip_code.setText("94110");

		activity.mGenderTv.performClick();
		// The idle lets the gender dialog be shown before it is looked up. The idle after the
		// positive button runs the choice, so the text reads Female.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
		gender.findViewById(R.id.female).performClick();
		gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Female", activity.mGenderTv.getText().toString());

		activity.findViewById(R.id.agreementTextLink).performClick();
		assertEquals(SignUpActivity.TERMS_OF_USE_URL, shadowOf(activity).getNextStartedActivity().getData().toString());

		activity.mSignupBtn.performClick();
		TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.isLoggedInManual());
		LoginStorageManager stored = new LoginStorageManager(app);
		JSONObject me = TestApp.call("GET", "/me?auth_token=" + stored.getToken(), null);
		assertEquals(email, me.getString("email"));
		assertEquals("03-15-1990", me.getString("birthday"));
		assertEquals("US", me.getString("country"));
		assertEquals("94110", me.getString("zip_code"));
		assertEquals("female", stored.getGender());
	}

	/**
	 * The toast is read at once after the click. If the click shows no toast, the latest earlier
	 * toast is returned instead.
	 */
	private static String signUpToast(SignUpActivity activity) {
		activity.mSignupBtn.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachFieldCheckToastsInOrderThenTheBackendsErrorsShow() throws Exception {
		SignUpActivity activity = form("", "", "", "");
		// Each missing-field message is please_enter, a space, then that field's label string.
		String please = activity.getString(R.string.please_enter) + " ";

		assertEquals(please + activity.getString(R.string.first_name), signUpToast(activity));
		activity.first_name.setText("Ivo");
		assertEquals(please + activity.getString(R.string.last_name), signUpToast(activity));
		activity.last_name.setText("Novak");
		// An address ending in @ still counts as missing, so the email_address toast follows.
		activity.email.setText("ivo.novak@");
		assertEquals(please + activity.getString(R.string.email_address), signUpToast(activity));
		// An existing user's email passes every form check and is refused only by the backend at
		// the end.
		UserModel taken = TestApp.signIn("Taken", "male");
		activity.email.setText(taken.getEmail());
		assertEquals(please + activity.getString(R.string.password), signUpToast(activity));
		// abc12, five characters, gets its own password_incorrect message rather than the
		// please_enter form, while birch456 passes.
		activity.password.setText("abc12");
		assertEquals(activity.getString(R.string.password_incorrect), signUpToast(activity));
		activity.password.setText("birch456");
		assertEquals(please + activity.getString(R.string.date_of_birth), signUpToast(activity));
		activity.date_of_birth.setText("07/04/1988");
		// the zip code is asked for only in the United States
		activity.selectedCountry = new CountryList.Country("US", "United States");
		assertEquals(please + activity.getString(R.string.zip_code_lc), signUpToast(activity));
		activity.selectedCountry = null;
		assertEquals(please + activity.getString(R.string.country), signUpToast(activity));
		activity.selectedCountry = new CountryList.Country("CZ", "Czech Republic");
		assertEquals(please + activity.getString(R.string.gender), signUpToast(activity));
		// The gender is set by calling onGenderSelect directly, without the dialog used in the
		// other test.
		activity.onGenderSelect(UserModel.Gender.Male);

		// the form is complete: the backend refuses the email another user has
		activity.mSignupBtn.performClick();
		// processingRegistration turning false marks the backend's answer as handled, after which
		// the error toast is read.
		TestApp.waitFor(() -> !activity.processingRegistration);
		assertEquals("Email has already been taken", ShadowToast.getTextOfLatestToast());
		// The refused signup leaves the form open and starts no screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
