/*
 * This test covers NotificationsActivity.processNotification, checking which screen each
 * notification type opens and whether the call reports the notification as handled. A plain
 * Activity hosts the calls, and the app is given login data for user 42 so that the routing can
 * tell the user's own items and profile from other users'. route builds one notification, asserts
 * the return value, and returns the intent the host was asked to start. The checks run in sequence
 * in one test, because each route takes the next started intent off the same host.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.data.model.ClosetItemModel;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.NotificationModel.NotificationType;
import net.valvarex.android.stylitics.network.MyLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rule of NotificationsActivity.processNotification: which screen each type of notification opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRoutingTest {

	/**
	 * The id of the signed-in user, also used as the owner of the locally saved item.
	 */
	private static final long ME = 42;

	private Activity host;
	private StyliticsApplication app;

	/**
	 * The text "ann" is set on every notification, and the user-name link type reads it as a
	 * user_name extra.
	 */
	private Intent route(NotificationType type, long notableId, long notableUserId, boolean handled) {
		NotificationModel notification = new NotificationModel();
		notification.setNotificationType(type);
		notification.setNotableId(notableId);
		notification.setNotableUserId(notableUserId);
		notification.setText("ann");
		assertEquals(handled, NotificationsActivity.processNotification(host, notification, app));
		// Takes the next started intent off the host, or null if the call started none.
		return shadowOf(host).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void eachTypeOpensItsScreenOwnThingsTheOwnerScreens() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		app = (StyliticsApplication) host.getApplication();
		// Login data with ME marks ids equal to 42 as the user's own in the checks below.
		app.setLoginData(new MyLoginManager.LoginData("token", ME, "female"));
		ClosetItemModel mine = new ClosetItemModel();
		mine.setId(500);
		mine.setUserId(ME);
		// Item 500 is saved in the local database as owned by ME, so it routes to the owner's item
		// screen, while item 501 of user 7 routes to the public one.
		app.getDbHelper().saveClosetItem(mine);

		assertOpens(ItemActivity2.class, route(NotificationType.Item, 500, ME, true));
		Intent item = route(NotificationType.Item, 501, 7, true);
		assertOpens(PublicItemActivity2.class, item);
		assertEquals(7, item.getLongExtra("user_id", 0));
		Intent outfit = route(NotificationType.Outfit, 600, 7, true);
		assertOpens(PublicOutfitActivity2.class, outfit);
		assertEquals(600, outfit.getLongExtra("outfit_id", 0));
		// A User notification about ME opens the own profile, while the next one, about user 7,
		// opens that user's public closet.
		assertOpens(ProfileBasicActivity.class, route(NotificationType.User, ME, 0, true));
		Intent user = route(NotificationType.User, 7, 0, true);
		assertOpens(PublicClosetItemsActivity2.class, user);
		assertEquals(7, user.getLongExtra("user_id", 0));
		// Street-style and community-outfit routes are checked with a notable user of -1, so the
		// target screen does not depend on it.
		assertOpens(StreetStyleDetailActivity.class, route(NotificationType.Streetstyle, 3, -1, true));
		assertOpens(CommunityLookDetailActivity.class, route(NotificationType.CommunityOutfit, 4, -1, true));
		Intent byName = route(NotificationType.Special_UserNameLink, 0, 0, true);
		assertOpens(PublicClosetItemsActivity2.class, byName);
		assertEquals("ann", byName.getStringExtra("user_name"));
		assertOpens(ClosetItemsActivity2.class, route(NotificationType.Special_ClosetItems, 0, 0, true));
		assertOpens(ItemAddActivity.class, route(NotificationType.Special_AddClosetItem, 0, 0, true));
		Intent create = route(NotificationType.Special_AddOutfit, 0, 0, true);
		assertOpens(ChooseClosetItemsActivity.class, create);
		// The outfit shortcut opens the closet-item chooser in outfit-create mode; -1 is returned
		// only if the extra is missing.
		assertEquals(ChooseClosetItemsActivity.MODE_OUTFIT_CREATE, create.getIntExtra(ChooseClosetItemsActivity.EXTRA_MODE, -1));
		// an unknown type counts as handled and shows the inbox; no notification shows it too, unhandled
		assertOpens(NotificationsActivity.class, route(NotificationType.Comment, 1, 1, true));
		// A null notification returns false but still starts the inbox.
		assertFalse(NotificationsActivity.processNotification(host, null, app));
		assertOpens(NotificationsActivity.class, shadowOf(host).getNextStartedActivity());
		// The public item intent carries FLAG_ACTIVITY_SINGLE_TOP.
		assertTrue((item.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}
}
