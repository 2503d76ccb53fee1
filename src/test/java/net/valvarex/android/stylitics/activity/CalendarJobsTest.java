/*
 * Runs the calendar screen against the backend replacement. Check-ins are created through
 * TestApp.call as another device would make them. The test then opens CalendarActivity2 and waits
 * on its list or its month fragment until the data arrive. The helpers item, outfit, token,
 * confirm and find are taken from OutfitJobsTest. The @Config annotation registers
 * ShadowGoogleAuthUtil and instruments the Play services auth package, so the app's token calls
 * reach the shadow. Each test signs in a new user before it opens the screen.
 */
package net.valvarex.android.stylitics.activity;

import static net.valvarex.android.stylitics.activity.OutfitJobsTest.app;
import static net.valvarex.android.stylitics.activity.OutfitJobsTest.confirm;
import static net.valvarex.android.stylitics.activity.OutfitJobsTest.find;
import static net.valvarex.android.stylitics.activity.OutfitJobsTest.item;
import static net.valvarex.android.stylitics.activity.OutfitJobsTest.outfit;
import static net.valvarex.android.stylitics.activity.OutfitJobsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.adapter.CalendarPagerAdapter;
import net.valvarex.android.stylitics.data.model.CalendarDay2;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.fragment.CalendarFragment;
import net.valvarex.android.stylitics.service.ForecastService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The calendar: the month's check-ins by day, deleting one, the day's weather, and Google Calendar sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarJobsTest.ShadowGoogleAuthUtil.class, instrumentedPackages = "com.google.android.gms.auth")
public class CalendarJobsTest {

	@Test
	public void aCheckinOfTheDayIsListedFavoritedOpenedAndDeleted() throws Exception {
		UserModel user = TestApp.signIn("Nora", "female");
		// Today's date in the backend's yyyy-MM-dd form; the outings query after the delete uses
		// it too.
		String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		long outfitId = checkin(user, today);
		app().getDbHelper().saveOutfit(false, outfit(user, outfitId), new Date()); // the app's own copy, as its sync keeps it
		CalendarActivity2 calendar = open(new Intent());
		ListView list = (ListView) calendar.findViewById(android.R.id.list);
		// A count of 2 means the month header plus the day's check-in; after the delete only the
		// header remains, giving 1.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 2); // the month header and the day's check-in
		assertEquals("ADD ANOTHER OUTFIT", ((TextView) calendar.findViewById(R.id.button_block_add)).getText().toString());

		View event = list.getAdapter().getView(1, null, list);
		event.findViewById(R.id.action_favorite).performClick();
		// The favorite flag is read back from the backend, so this waits for the app's request to
		// land there.
		TestApp.waitFor(() -> outfit(user, outfitId).optBoolean("favorite"));
		event.findViewById(R.id.collage_view_mask).performClick();
		// The collage opens the outfit, passing its id as outfit_id.
		assertEquals(outfitId, shadowOf(calendar).getNextStartedActivity().getLongExtra("outfit_id", 0));

		// text2 deletes the check-in; confirm accepts the dialog that asks first.
		event.findViewById(R.id.text2).performClick();
		confirm();
		TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
		// The delete must clear both the backend's outings for today and the local events saved
		// for today.
		assertEquals(0, TestApp.call("GET", "/outings?auth_token=" + token() + "&date=" + today, null).getJSONArray("data").length());
		assertTrue(app().getDbHelper().selectEvents(new Date()).isEmpty());
	}

	@Test
	public void onlyTheDaysOfTheShownMonthWithCheckinsAreMarked() throws Exception {
		UserModel user = TestApp.signIn("Vera", "female");
		// Two check-ins fall on 03-03 and one on 03-20. The local April event lies outside the
		// shown month. So 03-03 is marked once, because a day is marked rather than counted, and
		// April 1 is not marked.
		checkin(user, "2026-03-03");
		checkin(user, "2026-03-03");
		checkin(user, "2026-03-20");
		app().getDbHelper().saveEvent(new JSONObject("{\"id\": 99999, \"date\": \"2026-04-01\", \"outfit_id\": 1}"));
		Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-03-10");
		// The date extra chooses the month shown, here March 2026.
		CalendarActivity2 calendar = open(new Intent().putExtra("date", day));
		ViewPager pager = (ViewPager) calendar.findViewById(R.id.pager);
		// The adapter may not have created the current fragment yet, so null is checked before
		// hasEvents.
		TestApp.waitFor(() -> month(pager) != null && month(pager).hasEvents());

		List<String> marked = new ArrayList<>();
		for (CalendarDay2 calendarDay : month(pager).getCalendarDays()) {
			if (calendarDay.hasEvent()) {
				marked.add(DateFormat.format("yyyy-MM-dd", calendarDay.getDay()).toString());
			}
		}
		assertEquals(List.of("2026-03-03", "2026-03-20"), marked);
		// The local store still holds both check-ins of 03-03, even though the day is marked once.
		assertEquals(2, app().getDbHelper().selectEvents(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-03-03")).size());
	}

	@Test
	public void aDayWithoutCheckinsShowsItsStoredForecast() throws Exception {
		TestApp.signIn("Lena", "female");
		Location place = new Location("gps");
		place.setLatitude(40.7);
		place.setLongitude(-74.0);
		// The service is started directly with a fixed location, and the test waits until the
		// application's forecast list is filled.
		Robolectric.buildService(ForecastService.class, new Intent().putExtra(ForecastService.EXTRA_LOCATION, place))
				.create().startCommand(0, 1);
		TestApp.waitFor(() -> !app().getForecasts().isEmpty());

		CalendarActivity2 calendar = open(new Intent());
		TextView weather = (TextView) calendar.findViewById(R.id.tv_weather);
		TestApp.waitFor(() -> weather.getVisibility() == View.VISIBLE);
		// The label is two whole numbers, each possibly negative, for example 12°/-3°.
		assertTrue(weather.getText().toString().matches("-?\\d+°/-?\\d+°"));
	}

	@Test
	public void calendarSyncStartsWithTheAccountPickAndAGoogleCodeAndStops() throws Exception {
		TestApp.signIn("Anya", "female");
		CalendarActivity2 calendar = open(new Intent());
		TextView sync = (TextView) find(calendar, TextView.class, "SYNC");

		// The first click asks for an account through the Play services chooser action.
		sync.performClick();
		Intent pick = shadowOf(calendar).getNextStartedActivity();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", pick.getAction());
		// Google's account pick and consent answer as they would on a phone
		shadowOf(calendar).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anya@example.org"));
		// The label STOP means syncing is on; the backend's syncing_calendar flag must agree.
		TestApp.waitFor(() -> "STOP".equals(sync.getText().toString()));
		assertTrue(TestApp.call("GET", "/me?auth_token=" + token(), null).getBoolean("syncing_calendar"));
		assertEquals("SYNCED", ((TextView) find(calendar, TextView.class, "SYNCED")).getText().toString());

		// A second click ends syncing: the label returns to SYNC and the backend flag to false.
		sync.performClick();
		TestApp.waitFor(() -> "SYNC".equals(sync.getText().toString()));
		assertEquals(false, TestApp.call("GET", "/me?auth_token=" + token(), null).getBoolean("syncing_calendar"));
	}

	/** Google's one-time code for the account, as Play services hands it to the app. */
	@Implements(GoogleAuthUtil.class)
	public static class ShadowGoogleAuthUtil {
		@Implementation
		protected static String getToken(Context context, String accountName, String scope) {
			// Only a scope ending in /auth/calendar gets a code; any other scope gets null.
			return scope.endsWith("/auth/calendar") ? "code-for-" + accountName : null;
		}

		@Implementation
		protected static void invalidateToken(Context context, String token) {
		}
	}

	/** The calendar, after the moment it waits before showing the month. */
	private static CalendarActivity2 open(Intent intent) {
		CalendarActivity2 calendar = Robolectric.buildActivity(CalendarActivity2.class, intent).setup().get();
		// Advancing the main looper's clock by 100 ms runs the calendar's delayed work, which idle
		// alone would not do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return calendar;
	}

	private static CalendarFragment month(ViewPager pager) {
		// The fragment of the page now shown, taken from the pager's adapter.
		return ((CalendarPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
	}

	/** A check-in of a new outfit of two new items on the date, made as another device would; its outfit. */
	private static long checkin(UserModel user, String date) throws Exception {
		// Each call creates two new items, Blouse and Jeans. The outfit's id is read from the
		// outfit object in the backend's answer.
		return TestApp.call("POST", "/checkins", "auth_token=" + token() + "&date=" + date + "&item_ids[]="
				+ item(user, "Blouse") + "&item_ids[]=" + item(user, "Jeans")).getJSONObject("outfit").getLong("id");
	}
}
