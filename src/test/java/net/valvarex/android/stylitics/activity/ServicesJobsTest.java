/*
 * Drives the partner picks list and a pick's detail screen against the backend. The first test
 * makes a load fail by going offline with a refused token. It waits for the refresh spinner to
 * stop and a toast to appear, then restores the network and login and fires the pull-to-refresh
 * listener by hand to see the list fill with three picks. The second test opens the info dialog
 * from the title bar, then opens two picks' detail screens through the list. For a pick with a
 * code, a dialog comes first and its confirmation starts the browser; for one without a code, the
 * link starts directly and no new dialog is shown.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.network.MyLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The partner picks (CS_PICKS), a pick's details, its discount code and the partner's page. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	/**
	 * Rendering the row with getView gives performItemClick a real view to click. The click starts
	 * the details screen from ServicesActivity, and the intent it started is taken off the
	 * shadow's queue and returned so the caller can build that screen.
	 */
	private static Intent details(ServicesActivity services, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(services).getNextStartedActivity();
	}

	@Test
	public void aFetchThatFailedOfflineLeavesThePullToRefreshFree() throws Exception {
		TestApp.signIn("Ann", "female");
		StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();
		MyLoginManager.LoginData signedIn = app.getLoginData();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be put back once the offline part is over.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// offline, a fetch the backend refuses is taken by the general handler, which tells the user
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// This login has a token the backend refuses, while keeping the real user id and gender,
		// so only authorisation fails.
		app.setLoginData(new MyLoginManager.LoginData("expired", signedIn.getUserId(), "female"));
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		SwipeRefreshLayout refresh = services.findViewById(R.id.refresh_layout);
		// Both conditions are needed: the spinner must be released and the error must have reached
		// the user.
		TestApp.waitFor(() -> !refresh.isRefreshing() && ShadowToast.shownToastCount() >= 1);

		// back online, pulling the list down fetches the picks
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.setLoginData(signedIn);
		// The listener is read from the layout's private mListener field and called, as a pull
		// gesture would. This depends on the screen having set a listener there.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		ListView list = services.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void picksOpenTheirDetailsAndThePartnersPageAfterTheDiscountCode() throws Exception {
		TestApp.signIn("Ann", "female");
		ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		ListView list = services.findViewById(android.R.id.list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 3);

		services.findViewById(R.id.titlebar_btn1).performClick();
		Dialog info = ListsJobsTest.dialog();
		assertTrue(shadowOf(info.getWindow().getDecorView()).innerText().contains(services.getString(R.string.services_dialog_content)));

		// a pick with a discount code shows the code; Continue opens the link in the browser
		Intent closetEdit = details(services, list, 0);
		ServicesDetailsActivity activity = Robolectric.buildActivity(ServicesDetailsActivity.class, closetEdit).setup().get();
		assertEquals("Closet Edit", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
		activity.findViewById(R.id.button_block_add).performClick();
		Dialog code = ListsJobsTest.dialog();
		assertTrue(shadowOf(code.getWindow().getDecorView()).innerText().contains("EDIT15"));
		ListsJobsTest.confirm();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://partner.example/closet-edit", browser.getDataString());

		// one without a code opens the link at once
		activity = Robolectric.buildActivity(ServicesDetailsActivity.class, details(services, list, 2)).setup().get();
		// Counting the dialogs shown so far lets the last assertion prove that the click opened
		// none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals("https://partner.example/clean", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
