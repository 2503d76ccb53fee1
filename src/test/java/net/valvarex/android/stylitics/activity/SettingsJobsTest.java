/*
 * Exercises the settings list and the screens it opens, checking results on screen and through
 * backend GET calls. Shared helpers cover the common steps. waitForBackend turns a throwing
 * backend check into a polled condition. me and profile fetch the signed-in user's JSON. confirm
 * presses the latest alert's positive button between main-looper idles, and started names the next
 * launched activity. Most tests follow one order: sign in, set up the screen, wait for its data,
 * change controls, press back, then poll the backend until the change shows. The reminder test
 * also fires the alarm by hand and replays the boot broadcast.
 */
package net.valvarex.android.stylitics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.CountryList;
import net.valvarex.android.stylitics.StyliticsApplication;
import net.valvarex.android.stylitics.TestApp;
import net.valvarex.android.stylitics.custom.ReminderSettingsView;
import net.valvarex.android.stylitics.data.LoginStorageManager;
import net.valvarex.android.stylitics.data.model.NotificationModel;
import net.valvarex.android.stylitics.data.model.ReminderModel;
import net.valvarex.android.stylitics.data.model.UserModel;
import net.valvarex.android.stylitics.receiver.BootReceiver;
import net.valvarex.android.stylitics.util.NotificationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Settings, notification settings, reminders, the profile and contact us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Gives the helpers the current user token.
	 */
	private final StyliticsApplication app = (StyliticsApplication) RuntimeEnvironment.getApplication();

	/** Waits until the backend answers what was asked. */
	private static void waitForBackend(Callable<Boolean> done) {
		// The call runs inside the lambda, so each poll fetches fresh data. A checked exception,
		// such as a failed request, is rethrown as an AssertionError and surfaces as a test
		// failure.
		TestApp.waitFor(() -> {
			try {
				return done.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * The token travels as a query parameter, and the GET sends no body.
	 */
	private JSONObject me() throws Exception {
		return TestApp.call("GET", "/me?auth_token=" + app.getUserToken(), null);
	}

	private JSONObject profile(UserModel user) throws Exception {
		return TestApp.call("GET", "/users/" + user.getId() + "/profile?auth_token=" + app.getUserToken(), null);
	}

	/**
	 * The first idle lets the dialog the click queued be shown, so getLatestDialog finds it. The
	 * second idle runs what the positive button posted, such as the toast or logout checked next.
	 */
	private static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call consumes the next started intent, so successive calls check successive launches.
	 * It throws if nothing was started or the intent has no component.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsToggleSaveTheUserOpenTheScreensAndLogOut() throws Exception {
		TestApp.signIn("Sam", "female");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);

		// Rows 0 and 1 are toggles saved on the backend, and each is polled until its flag reads
		// false. Re-checking row 0's flag afterwards shows that toggling row 1 left it alone.
		shadowOf(list).performItemClick(0);
		waitForBackend(() -> !me().getBoolean("receives_outfit_email"));
		shadowOf(list).performItemClick(1);
		waitForBackend(() -> !me().getBoolean("public_closet"));
		assertFalse(me().getBoolean("receives_outfit_email"));

		Class<?>[] screens = { NotificationSettingsActivity.class, ReminderSettingsActivity.class, ProfileActivity.class };
		// Rows 2 to 4 map in order to the three screens. For example, i = 1 clicks row 3 and
		// expects ReminderSettingsActivity.
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(2 + i);
			assertEquals(screens[i].getName(), started(activity));
		}
		// Rows 5 and 9 open addresses rather than screens, so their data string is compared
		// instead of a component.
		shadowOf(list).performItemClick(5);
		assertEquals("http://blog.wardrobe-journal.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(list).performItemClick(6);
		assertEquals(FollowersFollowingActivity.class.getName(), started(activity));
		shadowOf(list).performItemClick(7);
		assertEquals(FindFriendsActivity.class.getName(), started(activity));
		shadowOf(list).performItemClick(8);
		assertEquals(ContactUsActivity.class.getName(), started(activity));
		shadowOf(list).performItemClick(9);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

		// Row 10 asks before clearing caches, and the toast exists only after confirm has pressed
		// the positive button.
		shadowOf(list).performItemClick(10);
		confirm();
		assertEquals("Caches have been cleared", ShadowToast.getTextOfLatestToast());

		// Row 11 logs out after confirmation. The flag check masks out only the CLEAR_TASK bit, so
		// other flags on the intent do not matter.
		shadowOf(list).performItemClick(11);
		confirm();
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(new LoginStorageManager(app).getToken());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationSettingsLoadAndAreSavedOnBack() throws Exception {
		UserModel user = TestApp.signIn("Sam", "female");
		NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		Checkable followers = activity.findViewById(R.id.notif_new_followers);
		// Waiting until the box is checked means the loaded value is on screen before the click
		// flips it off.
		TestApp.waitFor(() -> followers.isChecked());

		activity.findViewById(R.id.notif_new_followers).performClick();
		// The change is saved only on back, so the screen must finish and the backend's
		// new_followers flag must then read false.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		waitForBackend(() -> !TestApp.call("GET", "/users/" + user.getId() + "/notification_settings?auth_token="
				+ app.getUserToken(), null).getBoolean("new_followers"));
	}

	@Test
	public void aReminderIsArmedFiresANotificationAndIsArmedAgainAfterBoot() throws Exception {
		// For example, at second 55, sleeping ten seconds moves the clock to second 5 of the next
		// minute, leaving almost a full minute before the reminder time is read below.
		if (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			Thread.sleep(10000); // so that this minute and day are still the current ones when the alarm fires
		}
		TestApp.signIn("Rita", "female");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
		ReminderSettingsView outfit = activity.findViewById(R.id.remid_control_outfit);
		ReminderSettingsView item = activity.findViewById(R.id.remid_control_item);

		// the item reminder off; the outfit reminder on today's weekday, at this minute
		item.findViewById(R.id.cb_enabled).performClick();
		ReminderModel.Weekday today = ReminderModel.getWeekday(new java.util.Date());
		ViewGroup days = outfit.findViewById(R.id.container_when);
		// Day toggles are matched to today's weekday by their tag. Today's toggle is clicked only
		// when it is unchecked, so a day already on is not switched off, and other days keep their
		// state.
		for (int i = 0; i < days.getChildCount(); i++) {
			Checkable day = (Checkable) days.getChildAt(i);
			if (days.getChildAt(i).getTag() == today && !day.isChecked()) {
				days.getChildAt(i).performClick();
			}
		}
		Calendar now = Calendar.getInstance();
		outfit.findViewById(R.id.time).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker gets the current hour and minute. For example, at 14:07:30 it is set to
		// 14:07, a time already begun today, so saving moves the reminder to tomorrow at 14:07.
		picker.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();

		// back saves: the time, already past today, moves to tomorrow; one alarm, the boot receiver on
		activity.onBackPressed();
		ReminderModel saved = ReminderManager.getReminder("reminder_outfit", app);
		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		Calendar at = Calendar.getInstance();
		at.setTime(saved.getTime());
		// tomorrow comes from a clone of now moved by Calendar.add, so month ends are handled. At
		// year end both sides read day 1 of the next year.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(now.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm must trigger at the exact saved millisecond, tying the scheduled alarm to the
		// stored reminder.
		assertEquals(saved.getTime().getTime(), alarm.triggerAtTime);
		ComponentName boot = new ComponentName(app, BootReceiver.class);
		// The test requires that saving an enabled reminder has also enabled the boot receiver
		// component.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		// the alarm fires as on the phone: it is gone and its broadcast is delivered
		alarms.cancel(alarm.operation);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = shadowOf(manager).getNotification(101);
		assertEquals(app.getString(R.string.reminder_add_outfit), shadowOf(reminder).getContentText());
		assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, reminder.getChannelId());
		// The tap intent carries a NotificationModel parcel whose type tells what the notification
		// opens.
		NotificationModel opens = shadowOf(reminder.contentIntent).getSavedIntent().getParcelableExtra("notification_to_process");
		assertEquals(NotificationModel.NotificationType.Special_AddOutfit, opens.getNotificationType());
		// The count is one again after firing, so handling the broadcast armed the next reminder.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// a reboot loses the alarms; the boot broadcast arms them again
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(boot));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void thePasswordDialogOpenWhenTheProfileIsRotatedLeavesTheProfileRunning() throws Exception {
		TestApp.signIn("Pat", "female");
		// The password dialog is opened first, so that recreate, which runs the destroy and create
		// cycle of a rotation, happens while the dialog is showing.
		ActivityController<ProfileBasicActivity> screen = Robolectric.buildActivity(ProfileBasicActivity.class).setup();
		screen.get().findViewById(R.id.password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void basicProfileRefusesAnEmptyNameChecksThePasswordAndSavesWithAvatar() throws Exception {
		UserModel user = TestApp.signIn("Pat", "female");
		ProfileBasicActivity activity = Robolectric.buildActivity(ProfileBasicActivity.class).setup().get();
		EditText firstName = activity.findViewById(R.id.first_name);
		// Waiting for the loaded first name ensures the edits below are made after the form holds
		// the backend's data.
		TestApp.waitFor(() -> "Pat".equals(firstName.getText().toString()));

		firstName.setText("");
		// Back both checks and saves. With an empty first name it shows the toast and the screen
		// stays open.
		activity.onBackPressed();
		assertEquals("Enter first, last name, email and gender", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		firstName.setText("Patricia");

		// a country picked from the list is sent as its code, as sign-up sends it
		activity.findViewById(R.id.country).performClick();
		// The dialog's rows are clicked by index, and countryIndex turns a code into that index
		// using CountryList.getCountries order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(countryIndex("CA"));

		activity.findViewById(R.id.password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog passwords = ShadowDialog.getLatestDialog();
		((TextView) passwords.findViewById(R.id.password)).setText("newpass1");
		((TextView) passwords.findViewById(R.id.password_confirm)).setText("newpass2");
		// text1 is the dialog's confirm control. With mismatched entries the dialog stays open,
		// and with matching ones it closes.
		passwords.findViewById(R.id.text1).performClick();
		assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
		((TextView) passwords.findViewById(R.id.password_confirm)).setText("newpass1");
		passwords.findViewById(R.id.text1).performClick();
		assertFalse(passwords.isShowing());

		// a new avatar from the gallery is uploaded at once
		activity.findViewById(R.id.change_picture).performClick();
		activity.findViewById(R.id.dlg_choose_from_gallery).performClick();
		// The gallery request is answered with a file URI to a test image, delivered as the result
		// of that request.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("src/test/resources/start/shirt.png").getAbsoluteFile())));
		waitForBackend(() -> !me().getString("avatar_image_url").isEmpty());

		activity.onBackPressed();
		// The toast confirms the password change after back. The backend's first name and country,
		// and a new login with the new password returning a token, show that every change was
		// sent.
		TestApp.waitFor(() -> app.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Patricia", me().getString("first_name"));
		assertEquals("CA", me().getString("country"));
		assertTrue(TestApp.call("POST", "/login", "email=" + Uri.encode(user.getEmail()) + "&password=newpass1").has("token"));
	}

	@Test
	public void lifestyleTogglesAreSavedOnBack() throws Exception {
		UserModel user = TestApp.signIn("Lia", "female");
		ProfileLifestyleActivity activity = Robolectric.buildActivity(ProfileLifestyleActivity.class).setup().get();
		View loading = activity.findViewById(R.id.progress_loading);
		// Toggles are clicked only after the spinner is gone, so they start from the loaded
		// values.
		TestApp.waitFor(() -> loading.getVisibility() == View.GONE);

		activity.findViewById(R.id.lifestyle_busy).performClick();
		activity.findViewById(R.id.lifestyle_has_kids).performClick();
		activity.onBackPressed();
		// busy and has_kids flip to true, while small_closet, untouched, must stay false.
		waitForBackend(() -> profile(user).getBoolean("busy") && profile(user).getBoolean("has_kids"));
		assertFalse(profile(user).getBoolean("small_closet"));
	}

	@Test
	public void sizesAreSavedOnBackAndShownAgain() throws Exception {
		UserModel user = TestApp.signIn("Siz", "female");
		ProfileSizingActivity activity = Robolectric.buildActivity(ProfileSizingActivity.class).setup().get();
		View loading = activity.findViewById(R.id.progress_loading);
		TestApp.waitFor(() -> loading.getVisibility() == View.GONE);

		((EditText) activity.findViewById(R.id.sizing_dress_size)).setText("8");
		((EditText) activity.findViewById(R.id.sizing_shoe_size)).setText("39");
		activity.onBackPressed();
		// The test polls only shoe_size, then reads dress_size once, relying on both being saved
		// by the same back press.
		waitForBackend(() -> "39".equals(profile(user).getString("shoe_size")));
		assertEquals("8", profile(user).getString("dress_size"));

		// A fresh screen instance has to show 39 again, so the saved size round-trips through the
		// backend.
		EditText shoe = Robolectric.buildActivity(ProfileSizingActivity.class).setup().get().findViewById(R.id.sizing_shoe_size);
		TestApp.waitFor(() -> "39".equals(shoe.getText().toString()));
	}

	@Test
	public void contactUsMailsTheTappedAddress() {
		ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		TextView brands = activity.findViewById(R.id.ptvBrandsMail);
		brands.performClick();
		// The mail intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
		// Its data is decoded before comparing, because the address may be encoded inside the
		// mailto URI.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + brands.getText(), Uri.decode(mail.getDataString()));
	}

	/**
	 * A linear search by code. A code not in the list fails the test with the code as the message.
	 */
	private static int countryIndex(String code) {
		List<CountryList.Country> countries = CountryList.getCountries();
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).getCode().equals(code)) {
				return i;
			}
		}
		throw new AssertionError(code);
	}

}
