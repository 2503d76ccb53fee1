/*
 * A linear layout that edits a ReminderModel through an enable toggle, a row of weekday toggles
 * and a time label that opens a time-picker dialog. Each interaction writes into mReminderModel
 * and then calls updateViews, which redraws every child view from the model. Time taps do nothing
 * until setFragmentManager has been called. setRemiderModel and setTitle do not redraw, so
 * updateViews must follow them. Enabling a reminder that has no weekdays fills in the default
 * weekdays for its key, and unchecking the last weekday disables it.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.ReminderModel;
import net.valvarex.android.stylitics.fragment.DialogTimeFragment;

public class ReminderSettingsView extends LinearLayout implements DialogTimeFragment.DialogTimeCallbacks {

    /**
     * Used both as the dialog's own tag and as the fragment transaction tag. onTimeSet ignores the
     * tag it gets back.
     */
    private static final String TAG_DATE = "date_dialog";

    private FragmentManager mFragmentManager;
    private ReminderModel mReminderModel;
    private PlushCheckedTextView mCbEnabled;
    private TextView mTvTime;
    private LinearLayout mContainerWhen;
    private SimpleDateFormat dateFormatter;
    private OnCheckedStateChanged mCallback;
    private String mTitle = "";

    public ReminderSettingsView(Context context) {
        super(context);
        init();
    }

    public ReminderSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        mReminderModel = new ReminderModel();
        // With a fixed US locale the AM/PM marker does not depend on the device language. Because
        // hh is a 12-hour field, 14:05 shows as "02:05 PM".
        dateFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
        // The default model gets a time before the first updateViews formats it.
        checkAndSetDefaultDate(mReminderModel);

        LinearLayout rootView = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.view_reminder_settings, this, true);

        mCbEnabled = (PlushCheckedTextView) rootView.findViewById(R.id.cb_enabled);
        mContainerWhen = (LinearLayout) rootView.findViewById(R.id.container_when);
        mTvTime = (TextView) rootView.findViewById(R.id.time);

        mTvTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentManager != null) {
                    // The picker opens at the model's current time.
                    DialogTimeFragment timeDialog = DialogTimeFragment.newInstance(mReminderModel.getTime(), TAG_DATE);
                    timeDialog.setIs24TimeFormat(false);
                    timeDialog.setTitle("Set time");
                    timeDialog.setDelegate(ReminderSettingsView.this);
                    timeDialog.show(mFragmentManager, TAG_DATE);
                }
            }
        });

        mCbEnabled.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view flips its checked state here, before it is read, so both the callback
                // and the model see the new value.
                mCbEnabled.setChecked(!mCbEnabled.isChecked());
                if (mCallback != null) {
                    // The listener runs before the model is updated, so reading getReminderModel
                    // inside it still gives the old enabled flag and weekdays.
                    mCallback.onStateChanged(mCbEnabled.isChecked(), mReminderModel.getKey());
                }
                mReminderModel.setEnabled(mCbEnabled.isChecked());
                if (mReminderModel.isEnabled() && mReminderModel.getWeekDays().isEmpty()) {
                    mReminderModel.setWeekDays(ReminderModel.getDefaultWeekday(mReminderModel.getKey()));
                }
                updateViews();
            }
        });

        updateViews();
    }

    /*
    * Check and set default time according to model key
    * */
    private static void checkAndSetDefaultDate(ReminderModel reminderModel) {
        if (reminderModel.getTime() == null) {
            reminderModel.setTime(ReminderModel.getDefaultTime(reminderModel.getKey()));
        }
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * A null argument is ignored and the current model is kept.
     */
    public void setRemiderModel(ReminderModel reminderModel) {
        if (reminderModel != null) {
            mReminderModel = reminderModel;
            checkAndSetDefaultDate(mReminderModel);
        }
    }

    public ReminderModel getReminderModel() {
        return mReminderModel;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /*Update states of views*/
    public void updateViews() {
        mCbEnabled.setChecked(mReminderModel.isEnabled());
        mCbEnabled.setText(mTitle);
        updateWhenContainer(mContainerWhen);
        mTvTime.setText(dateFormatter.format(mReminderModel.getTime()));
    }

    /*Update Weekdays view*/
    private void updateWhenContainer(LinearLayout viewContainer) {
        // All weekday views and their listeners are rebuilt on each redraw.
        viewContainer.removeAllViews();
        final String[] strWeekDays = getResources().getStringArray(R.array.week_days_short);

        // The iteration order of EVERYDAY decides each day's position in the row.
        for (ReminderModel.Weekday weekDay : ReminderModel.Weekday.EVERYDAY) {

            boolean checked = false;
            if ((mReminderModel.getWeekDays() != null)
                    && mReminderModel.getWeekDays().contains(weekDay))
                checked = true;

            String title;
            // The label is taken by ordinal, and an array shorter than the weekday set gives an
            // empty label instead of an index error.
            if (strWeekDays.length > weekDay.ordinal())
                title = strWeekDays[weekDay.ordinal()];
            else
                title = "";

            createCheckableText(title, checked, viewContainer, weekDay);
        }
    }

    /*Create view for weekday entry*/
    private PlushCheckedTextView createCheckableText(String text, boolean checked, LinearLayout container,
                                                     ReminderModel.Weekday weekDay) {
        PlushCheckedTextView ctv = new PlushCheckedTextView(getContext());
        ctv.setText(text);
        ctv.setChecked(checked);
        ctv.setTextColor(getResources().getColorStateList(R.color.checked_text_selector));
        ctv.setTypeface(null, Typeface.BOLD);
        ctv.setUnderline(true);
        // The tag carries the weekday to the click listener below.
        ctv.setTag(weekDay);

        ctv.setTextSize(16f);

        ctv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlushCheckedTextView checkableDay = (PlushCheckedTextView) v;
                ReminderModel.Weekday weekDay = (ReminderModel.Weekday) v.getTag();
                // This assumes getWeekDays() returns a non-null, mutable collection.
                // updateWhenContainer checks it for null, but this code does not.
                checkableDay.toggle();
                if (checkableDay.isChecked()) {
                    mReminderModel.getWeekDays().add(weekDay);
                } else {
                    mReminderModel.getWeekDays().remove(weekDay);
                }
                // Disabling here does not notify mCallback, so the listener only hears about
                // changes made through the enable toggle.
                if (mReminderModel.getWeekDays().isEmpty())
                    mReminderModel.setEnabled(false);

                // The redraw removes this view and builds a new one for the same day, so v is
                // detached afterwards.
                updateViews();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
                WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With wrap_content and equal weights, the days share the spare width of the row equally.
        lp.weight = 1f;

        container.addView(ctv, lp);
        return ctv;
    }

    @Override
    public void onTimeSet(Date date, String tag) {
        // The chosen time replaces the old one whatever the tag is.
        mReminderModel.setTime(date);
        updateViews();
    }

    /**
     * Set callback for handling Enabled state of current view
     *
     * @param listener - OnCheckedStateChanged interface implementation
     */
    public void setOnStateChangeListener(OnCheckedStateChanged listener) {
        mCallback = listener;
    }

    /*Interface for handling Enabled state of current view*/
    public interface OnCheckedStateChanged {
        void onStateChanged(boolean enabled, String key);
    }

}
