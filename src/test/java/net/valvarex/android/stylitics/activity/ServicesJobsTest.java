package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The partner picks (CS_PICKS), a pick's details, its discount code and the partner's page. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	private static Intent details(ServicesActivity services, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return shadowOf(services).getNextStartedActivity();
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
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.button_block_add).performClick();
		assertEquals("https://partner.example/clean", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
