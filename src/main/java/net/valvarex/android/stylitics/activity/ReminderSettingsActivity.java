/*
 * Lets the user edit the outfit and item reminders in two ReminderSettingsView controls, each
 * given the ReminderModel loaded through ReminderManager. Nothing is stored while editing. Back,
 * from the system or the title bar, moves past times to tomorrow, saves both models, reschedules
 * alarms and closes the screen. Toggle changes are only reported to Mixpanel.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.custom.ReminderSettingsView;
import net.valvarex.android.stylitics.data.model.ReminderModel;
import net.valvarex.android.stylitics.util.MixpanelTracker;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReminderSettingsActivity extends BaseActivity {
	private ReminderSettingsView mRemindControlOutfit;
	private ReminderModel mReminderOutfit;
	
	private ReminderSettingsView mRemindControlItem;
	private ReminderModel mReminderItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The custom enter transition here is paired with the exit transition set in onPause.
		overridePendingTransitionEnter();
		setContentView(R.layout.layout_main_push_content);
		initContent(R.layout.activity_reminder_settings);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransitionExit();
	}

	private void init(){
		showBackButton();
		mTitleBar.setTitle(getString(R.string.reminders));
		mTitleBar.showBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				processBackPress();
			}
		});

		//Creating 2 views for 2 types of reminders
		mReminderOutfit = ReminderManager.getReminder("reminder_outfit", getApplicationContext());
		mReminderItem = ReminderManager.getReminder("reminder_item", getApplicationContext());
		
		mRemindControlOutfit = (ReminderSettingsView) findViewById(R.id.remid_control_outfit);
		mRemindControlItem = (ReminderSettingsView) findViewById(R.id.remid_control_item);
				
		mRemindControlOutfit.setTitle("Remind me to check-in my outfits");
		// The views receive the same model objects that processBackPress later checks and saves.
		mRemindControlOutfit.setRemiderModel(mReminderOutfit);
		
		mRemindControlItem.setTitle("Remind me to add items");
		mRemindControlItem.setRemiderModel(mReminderItem);
		
		mRemindControlOutfit.setFragmentManager(getSupportFragmentManager());
		mRemindControlItem.setFragmentManager(getSupportFragmentManager());
		mRemindControlOutfit.setOnStateChangeListener(checkedListener);
		mRemindControlItem.setOnStateChangeListener(checkedListener);

		// Runs after the models and listeners are set, so the controls draw the loaded state.
		mRemindControlOutfit.updateViews();
		mRemindControlItem.updateViews();

	}
	
	@Override
	public void onBackPressed() {
		// System back goes through the save path and super is not called; goBack closes the screen
		// instead.
		processBackPress();
    }
	
	private void processBackPress(){
		// prevent saving of past time
		Date now = new Date();
		// A time in the past, such as 08:00 today checked at 09:00, is replaced by the value
		// getReminderTimeForTomorrow derives from it, so the alarm is not set for a moment already
		// gone.
		if(mReminderOutfit.getTime().getTime() < now.getTime()){
			mReminderOutfit.setTime(ReminderModel.getReminderTimeForTomorrow(mReminderOutfit.getTime()));
		}
		if(mReminderItem.getTime().getTime() < now.getTime()){
			mReminderItem.setTime(ReminderModel.getReminderTimeForTomorrow(mReminderItem.getTime()));
		}
		ReminderManager.saveReminder(mReminderOutfit, getApplicationContext());
		ReminderManager.saveReminder(mReminderItem, getApplicationContext());
		// Must come after both saves, since setLocalReminders reads the reminders back from
		// storage.
		ReminderManager.setLocalReminders(getApplicationContext());

		goBack();
	}

	
	private void goBack(){
		finish();
	}
	
	ReminderSettingsView.OnCheckedStateChanged checkedListener = new ReminderSettingsView.OnCheckedStateChanged() {
		
		@Override
		public void onStateChanged(boolean checked, String reminderType) {
			// for mixpanel
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The reminder type is the event property name and "true" or "false" is its value.
			nameValuePairs.add(new BasicNameValuePair(reminderType, String.valueOf(checked)));
			MixpanelTracker.setMixpanelTrackEvents(mMixPanel, "Mobile - Reminder", nameValuePairs);
		}
	};
}
