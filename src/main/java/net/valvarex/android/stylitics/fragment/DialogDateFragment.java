/*
 * Wraps the platform date picker dialog. It opens on a given date, or on today when none is set,
 * and on OK hands the picked date and an opaque caller tag to a delegate.
 */
package net.valvarex.android.stylitics.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DialogDateFragment extends DialogFragment {

	private Date mDefaultDate;
	/**
	 * Returned unchanged with the date, so one delegate can tell several date fields apart.
	 */
	private Object mTag;
	private DialogDateCallbacks mDelegate;

	public static DialogDateFragment newInstance(Date date, Object tag) {
		DialogDateFragment f = new DialogDateFragment();
		f.mTag = tag;
		f.setDefaultDate(date);
		return f;
	}

	public void setDefaultDate(Date date) {
		mDefaultDate = date;
	}

	public void setDelegate(DialogDateCallbacks delegate) {
		mDelegate = delegate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Calendar c = Calendar.getInstance();
		if (mDefaultDate != null) {
			c.setTime(mDefaultDate);
		}
		// Calendar.MONTH is zero-based, the same base that DatePickerDialog and GregorianCalendar
		// use, so it passes through unchanged.
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// The null listener leaves the picker's own set callback unused; the date is read in the
		// OK handler below instead.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, year, month, day);
		final DatePicker dataPicker = dialog.getDatePicker();

		dialog.setCancelable(true);

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getText(android.R.string.cancel), (OnClickListener) null);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getText(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing focus commits a value still being typed into a picker field before it
				// is read.
				dataPicker.clearFocus();
				if (mDelegate != null) {
					// Built at local midnight, so the time of day of the default date is not kept.
					GregorianCalendar gc = new GregorianCalendar(dataPicker.getYear(), dataPicker.getMonth(),
							dataPicker.getDayOfMonth());
					mDelegate.onDateSet(gc.getTime(), mTag);
				}
			}
		});

		return dialog;
	}

	public interface DialogDateCallbacks {
		public void onDateSet(Date date, Object tag);
	}
}
