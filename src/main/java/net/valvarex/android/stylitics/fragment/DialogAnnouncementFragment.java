/*
 * Shows an announcement in an alert dialog. Its OK button records a Mixpanel event and then opens
 * the app screen the announcement names. newInstance sets the dialog style and the announcement.
 * onAttach keeps the host as a BaseActivity and gets the Mixpanel instance, which onDestroy
 * flushes. Dismiss and cancel events are passed on to an optional DialogInterface delegate.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Date;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.activity.BaseActivity;
import net.valvarex.android.stylitics.activity.CalendarActivity2;
import net.valvarex.android.stylitics.activity.ClosetItemsActivity2;
import net.valvarex.android.stylitics.activity.ClosetOutfitsActivity2;
import net.valvarex.android.stylitics.activity.ItemAddActivity;
import net.valvarex.android.stylitics.activity.ListsActivity;
import net.valvarex.android.stylitics.activity.LookBookActivity;
import net.valvarex.android.stylitics.activity.NotificationsActivity;
import net.valvarex.android.stylitics.activity.ProfileBasicActivity;
import net.valvarex.android.stylitics.activity.RecommendationsActivity;
import net.valvarex.android.stylitics.activity.SettingsActivity;
import net.valvarex.android.stylitics.activity.StyleStatsActivity;
import net.valvarex.android.stylitics.data.model.AnnouncementModel;
import net.valvarex.android.stylitics.util.MixpanelTracker;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DialogAnnouncementFragment extends DialogFragment {

	private AnnouncementModel mAnnouncement;
	/**
	 * Optional listener; onDismiss and onCancel forward to it when it is set.
	 */
	private DialogInterface mDelegate;
	private BaseActivity mActivity;
	private MixpanelAPI mMixpanel;
	
	public static DialogAnnouncementFragment newInstance(AnnouncementModel announcement) {
		DialogAnnouncementFragment f = new DialogAnnouncementFragment();
		// Frameless style with the app's floating dialog theme around the AlertDialog built in
		// onCreateDialog.
		f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogFloating);
		f.setAnnouncement(announcement);
		return f;
	}
	
	public void setAnnouncement(AnnouncementModel announcement) {
		this.mAnnouncement = announcement;
	}

	public AnnouncementModel getAnnouncement() {
		return mAnnouncement;
	}
	
	public DialogInterface getDelegate() {
		return mDelegate;
	}
	
	public void setDelegate(DialogInterface delegate) {
		this.mDelegate = delegate;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that is not a BaseActivity fails here with ClassCastException;
		// processAnnouncementBtn starts most targets through this reference.
		this.mActivity = (BaseActivity)activity;
		// MixpanelAPI keeps one instance per token, so this is the host BaseActivity's own.
		this.mMixpanel = MixpanelAPI.getInstance(activity, activity.getString(R.string.mixpanel_token));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the framework (a rotation), the fragment has no announcement: it closes
		// instead of showing one.
		if (mAnnouncement == null) {
			// Turning off showsDialog before dismissing stops the fragment from building a dialog
			// from the null announcement in onCreateDialog.
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(mAnnouncement.getText())
				.setTitle(mAnnouncement.getTitle())
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								
								// Tracking failures are printed and swallowed, so the navigation
								// below still runs.
								try {
									ArrayList <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair(
											"platform", "Android"));
									// Records which target screen the accepted announcement
									// pointed to.
									nameValuePairs.add(new BasicNameValuePair(
											"screen", mAnnouncement
													.getScreenString()));

									MixpanelTracker
											.setMixpanelTrackEvents(mMixpanel,
													"Announcement tap",
													nameValuePairs);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Runs after tracking; the AlertDialog button then dismisses the
								// dialog as usual.
								processAnnouncementBtn();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Does nothing beyond the dialog's own dismissal, which still reaches
							// onDismiss and the delegate.
							public void onClick(DialogInterface dialog,
									int which) {
								// User cancelled the dialog
							}
						});
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if( mMixpanel != null ) {
			// Sends queued events, including any tap event recorded by the OK button, before the
			// fragment is gone.
			mMixpanel.flush();
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if(mDelegate != null) {
			// Lets the delegate's owner react however the dialog closed: by button, back key or
			// code.
			mDelegate.dismiss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if(mDelegate != null) {
			mDelegate.cancel();
		}
	}
	
	private void processAnnouncementBtn() {
		
		// Maps the announcement's screen value to an activity. Profile and Account share one
		// target, as do Settings and InviteFriends, and any value not listed does nothing.
		switch (mAnnouncement.getAnnouncmentScreen()) {
			case PlanOutfit:
				// PlanOutfit passes the current date and time to the outfit screen, while
				// CreateOutfit below passes null.
				BaseActivity.startCreateOutfitActivity(getActivity(), new Date());
				break;
			case CreateOutfit:
				BaseActivity.startCreateOutfitActivity(getActivity(), null);
				break;
			case AddItem:
				mActivity.startSingleActivity(ItemAddActivity.class);
				break;
			case Calendar:
				mActivity.startSingleActivity(CalendarActivity2.class);
				break;
			case Lists:
				mActivity.startSingleActivity(ListsActivity.class);
				break;
			case Items:
				mActivity.startSingleActivity(ClosetItemsActivity2.class);
				break;
			case Outfits:
				mActivity.startSingleActivity(ClosetOutfitsActivity2.class);
				break;
			case Notifications:
				mActivity.startSingleActivity(NotificationsActivity.class);
				break;
			case Activity:
				mActivity.startSingleActivity(LookBookActivity.class);
				break;
			case Profile:
				mActivity.startSingleActivity(ProfileBasicActivity.class);
				break;
			case Account:
				mActivity.startSingleActivity(ProfileBasicActivity.class);
				break;
			case Settings:
				mActivity.startSingleActivity(SettingsActivity.class);
				break;
			case InviteFriends:
				mActivity.startSingleActivity(SettingsActivity.class);
				break;
			case Stats:
				mActivity.startSingleActivity(StyleStatsActivity.class);
				break;
			case Shop:
				mActivity.startSingleActivity(RecommendationsActivity.class);
				break;
			default:
				break;
		}
	}
}
