/*
 * Wraps the platform TimePickerDialog in a DialogFragment that starts at the hour and minute of a
 * given date, or at the current time when no date is set. The picked time comes back as a Date on
 * today's date, together with the caller's tag. The clock format follows the device setting unless
 * setIs24TimeFormat forces one. Set everything before the dialog is created.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DialogTimeFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private Date mDefaultDate;
        private String mTitle;
        private DialogTimeCallbacks mDelegate;
        /**
         * This fallback tag applies only when the fragment is built without newInstance.
         */
        private String mTag = "dialogTag";
        private boolean mIs24TimeFormat = false;
        private boolean mIsAutoTimeFormat = true;

        public static DialogTimeFragment newInstance(Date date, String tag) {
                DialogTimeFragment f = new DialogTimeFragment();
                f.mTag = tag;
                f.setDefaultDate(date);
                return f;
        }

        public void setDefaultDate(Date date) {
                mDefaultDate = date;
        }

        public void setTitle(String title) {
                mTitle = title;
        }

        public void setDelegate(DialogTimeCallbacks delegate) {
                mDelegate = delegate;
        }
        
        /**
         * Choosing a format explicitly switches off the device-based detection for good.
         */
        public void setIs24TimeFormat(boolean is24TimeFormat) {
                mIs24TimeFormat = is24TimeFormat;
                mIsAutoTimeFormat = false;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                Calendar c = Calendar.getInstance();
                if (mDefaultDate != null) {
                        c.setTime(mDefaultDate);
                }

                // HOUR_OF_DAY is 0–23 whatever the display format, so 3 PM gives 15.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // The third argument picks the source of the format: the device setting while
                // mIsAutoTimeFormat is true, otherwise the stored flag.
                TimePickerDialog timePicker = new TimePickerDialog(getActivity(), this, hour, minute,
                		mIsAutoTimeFormat 
                			? DateFormat.is24HourFormat(getActivity())
                			: mIs24TimeFormat);
                
                if (mTitle != null) {
                        timePicker.setTitle(mTitle);
                }

                return timePicker;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // With no delegate set, the chosen time is dropped.
                if (mDelegate != null) {
                        Calendar c = Calendar.getInstance();
                        // The year, month and day come from today, not from mDefaultDate, and
                        // seconds and milliseconds are zero. For example, a default date of
                        // yesterday at 08:00 with 09:30 picked yields today at 09:30:00.
                        GregorianCalendar gc = new GregorianCalendar(
                                        c.get(Calendar.YEAR),
                                        c.get(Calendar.MONTH),
                                        c.get(Calendar.DATE),
                                        hourOfDay, minute);

                        mDelegate.onTimeSet(gc.getTime(), mTag);
                }

        }

        public interface DialogTimeCallbacks {
                public void onTimeSet(Date date, final String tag);
        }

}
